// Stand-in for the app's XMPP server (xmpp.messenger.example:5222), run on this machine: STARTTLS, SASL
// PLAIN/ANONYMOUS, binding, roster and subscriptions, presence, vcard-temp, ping, last activity, offline
// storage, message routing and the app's urn:xmpp:auth IQ (at 101 a code per number, kept as the phone's
// text message; 103 accepts only that code). Users are login@chat.example to each other and
// login@xmpp.messenger.example to their own session; both domains are this one server.
package stubs.server;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public final class XmppServer {
    public static final String DOMAIN = "xmpp.messenger.example", USER_DOMAIN = "chat.example";
    public static final int PORT = 5222;
    static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl", STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas",
            AUTH = "urn:xmpp:auth", ROSTER = "jabber:iq:roster";

    /** Hooks for the group protocol and offline-send copies; each returns true when it took the stanza. */
    public interface Hooks {
        /** A message to the server domain, or to a local address that is no account (e.g. a group). */
        default boolean message(XmppServer server, String from, Xml message) {
            return false;
        }

        /** A copy marked {@code <offline xmlns='urn:xmpp:auth'/>} (marker removed); if not taken it is kept
         *  for the peer's next offline request (IQ 107) unless a copy with the same id is already kept. */
        default boolean offlineCopy(XmppServer server, String from, String to, Xml message) {
            return false;
        }
    }

    static final class Item {
        final String jid;
        String name, sub = "none";
        boolean ask;
        List<Xml> groups = new ArrayList<>();

        Item(String jid) {
            this.jid = jid;
        }

        Xml xml() {
            Xml x = new Xml("item", ROSTER).attr("jid", jid).attr("name", name).attr("subscription", sub);
            if (ask) x.attr("ask", "subscribe");
            for (Xml g : groups) x.add(g.copy());
            return x;
        }
    }

    private final Accounts accounts;
    private volatile Hooks hooks = new Hooks() {};
    private final SSLContext tls;
    private final XMLInputFactory xmlFactory = XMLInputFactory.newInstance();
    private ServerSocket listener;
    private final List<Session> sessions = new ArrayList<>();
    private final Map<String, Map<String, Item>> rosters = new HashMap<>();
    private final Map<String, Xml> vcards = new HashMap<>();
    private final Map<String, List<Xml>> offline = new HashMap<>();
    private final Map<String, Long> lastSeen = new HashMap<>();
    private final Map<String, String> lastStatus = new HashMap<>();
    /** The code texted to each phone number (by its digits) at request 101: the phone's text messages. */
    private final Map<String, String> texts = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final long started = System.currentTimeMillis();

    public XmppServer(Accounts accounts, SSLContext tls) {
        this.accounts = accounts;
        this.tls = tls;
        xmlFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    }

    public void setHooks(Hooks hooks) {
        this.hooks = hooks;
    }

    /** The last code texted to this phone number, or null: what the phone's owner reads. */
    public String textMessage(String phone) {
        return texts.get(Accounts.digits(phone));
    }

    /** True while the user has a bound session. */
    public synchronized boolean isOnline(String login) {
        return !online(login).isEmpty();
    }

    /** The addresses on a user's roster, each with its subscription (e.g. "2@chat.example both"). */
    public synchronized List<String> rosterOf(String login) {
        List<String> l = new ArrayList<>();
        for (Item i : roster(login).values()) l.add(i.jid + " " + i.sub);
        return l;
    }

    public synchronized void start() throws IOException {
        if (listener != null) return;
        listener = new ServerSocket();
        listener.setReuseAddress(true); // before bind, so a restart binds while old sessions are in TIME_WAIT
        // Binds only to the loopback address, so only clients on this machine can connect, unlike
        // the app's server at xmpp.messenger.example, which clients reach over the network.
        listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 50);
        ServerSocket l = listener;
        Thread t = new Thread(() -> {
            while (!l.isClosed()) {
                try {
                    Socket s = l.accept();
                    new Thread(new Session(s), "xmpp-session").start();
                } catch (IOException e) {
                    if (!l.isClosed()) e.printStackTrace();
                }
            }
        }, "xmpp-accept");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        List<Session> open;
        synchronized (this) {
            if (listener == null) return;
            listener.close();
            listener = null;
            open = new ArrayList<>(sessions);
        }
        for (Session s : open) s.close();
    }

    public static void main(String[] args) throws Exception {
        new XmppServer(Servers.ACCOUNTS, Servers.setupTls()).start();
        System.out.println("XMPP stand-in on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    // ---- addresses ----

    static String bare(String jid) {
        int i = jid.indexOf('/');
        return i < 0 ? jid : jid.substring(0, i);
    }

    static String resource(String jid) {
        int i = jid.indexOf('/');
        return i < 0 ? null : jid.substring(i + 1);
    }

    static boolean localDomain(String jid) {
        String b = bare(jid);
        String d = b.substring(b.indexOf('@') + 1);
        return d.equals(DOMAIN) || d.equals(USER_DOMAIN);
    }

    /** Login of a local user address, or null for the server itself and other domains. */
    static String login(String jid) {
        String b = bare(jid);
        int at = b.indexOf('@');
        return at < 0 || !localDomain(jid) ? null : b.substring(0, at);
    }

    /** The address other users know a login by. */
    public static String ext(String login) {
        return login + "@" + USER_DOMAIN;
    }

    static String canon(String jid) {
        String l = login(jid);
        return l == null ? bare(jid) : ext(l);
    }

    private boolean exists(String login) {
        return accounts.get(login) != null || !online(login).isEmpty();
    }

    private List<Session> online(String login) {
        List<Session> l = new ArrayList<>();
        for (Session s : sessions) if (s.login.equals(login)) l.add(s);
        return l;
    }

    // ---- sessions ----

    final class Session implements Runnable {
        Socket sock;
        Writer out;
        String login, resource;
        boolean anon, available, closed;
        Xml presence;

        Session(Socket sock) {
            this.sock = sock;
        }

        String fullJid() {
            return login + "@" + DOMAIN + "/" + resource;
        }

        String extJid() {
            return ext(login) + "/" + resource;
        }

        void send(Object stanza) {
            try {
                synchronized (this) {
                    out.write(stanza.toString());
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                sock.close();
            } catch (IOException ignored) {
            }
        }

        private XMLStreamReader open(InputStream in, int stage) throws Exception {
            XMLStreamReader r = xmlFactory.createXMLStreamReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            while (r.next() != XMLStreamConstants.START_ELEMENT) ;
            String features = stage == 0
                    ? "<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'><required/></starttls>"
                    : stage == 1 ? "<mechanisms xmlns='" + SASL + "'><mechanism>PLAIN</mechanism><mechanism>ANONYMOUS</mechanism></mechanisms>"
                    : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>";
            send("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='" + DOMAIN
                    + "' id='" + UUID.randomUUID() + "' version='1.0' xml:lang='en'><stream:features>" + features + "</stream:features>");
            return r;
        }

        private void writer() throws IOException {
            out = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8));
        }

        @Override
        public void run() {
            try {
                InputStream in = sock.getInputStream();
                writer();
                XMLStreamReader r = open(in, 0);
                while (true) {
                    int ev = r.next();
                    if (ev == XMLStreamConstants.END_ELEMENT || ev == XMLStreamConstants.END_DOCUMENT) {
                        send("</stream:stream>");
                        break;
                    }
                    if (ev != XMLStreamConstants.START_ELEMENT) continue;
                    Xml x = Xml.read(r);
                    if (x.name.equals("starttls")) {
                        send("<proceed xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
                        SSLSocket t = (SSLSocket) tls.getSocketFactory().createSocket(sock, sock.getInetAddress().getHostAddress(), sock.getPort(), true);
                        t.setUseClientMode(false);
                        t.startHandshake();
                        sock = t;
                        in = t.getInputStream();
                        writer();
                        r = open(in, 1);
                    } else if (x.name.equals("auth")) {
                        if (sasl(x)) {
                            send("<success xmlns='" + SASL + "'/>");
                            r = open(in, 2);
                        }
                    } else if (login == null) {
                        send("<stream:error><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                        break;
                    } else {
                        handle(this, x);
                    }
                }
            } catch (Exception e) {
                if (!sock.isClosed() && !closed) System.err.println("xmpp session ended: " + e);
            } finally {
                close();
                ended(this);
            }
        }

        private boolean sasl(Xml x) {
            String mech = x.attr("mechanism");
            if (!(sock instanceof SSLSocket)) {
                send("<failure xmlns='" + SASL + "'><encryption-required/></failure>");
                return false;
            }
            if ("ANONYMOUS".equals(mech)) {
                login = "anon-" + UUID.randomUUID().toString().substring(0, 8);
                anon = true;
                return true;
            }
            if ("PLAIN".equals(mech)) {
                // Text that is not valid Base64 throws here and ends the whole session; the XMPP
                // standard answers it with an incorrect-encoding failure instead. The
                // authorization identity in the first field is ignored, and anything from '@' on
                // is cut from the user name, so any domain logs in as the same local user.
                String[] p = new String(Base64.getDecoder().decode(x.text().trim()), StandardCharsets.UTF_8).split("\0", -1);
                String user = p.length == 3 ? p[1].replaceAll("@.*", "") : null;
                if (user != null && accounts.check(user, p[2])) {
                    login = user;
                    return true;
                }
                // The app looks for "bad-auth" in Smack's error text to send the user back to registration.
                send("<failure xmlns='" + SASL + "'><bad-auth/></failure>");
                return false;
            }
            send("<failure xmlns='" + SASL + "'><invalid-mechanism/></failure>");
            return false;
        }
    }

    private synchronized void ended(Session s) {
        s.closed = true;
        if (!sessions.remove(s)) return;
        if (s.available) {
            Xml p = new Xml("presence", "jabber:client").attr("type", "unavailable");
            String status = s.presence == null || s.presence.child("status", null) == null ? null : s.presence.child("status", null).text();
            if (status != null) p.el("status", null).add(status);
            unavailable(s, p);
        }
    }

    private synchronized void handle(Session s, Xml x) {
        // Before a resource is bound, messages and presences are dropped with no reply; the XMPP
        // standard has the server close the stream with a not-authorized error instead.
        if (s.resource == null && !x.name.equals("iq")) return;
        switch (x.name) {
            case "iq":
                iq(s, x);
                break;
            case "message":
                message(s, x);
                break;
            case "presence":
                presence(s, x);
                break;
        }
    }

    // ---- iq ----

    private void iq(Session s, Xml x) {
        String type = x.attr("type"), to = x.attr("to");
        Xml q = x.child(null, null);
        boolean request = "get".equals(type) || "set".equals(type);
        if (q != null && q.name.equals("bind")) {
            bind(s, x, q);
            return;
        }
        if (s.resource == null) return;
        if (to != null && !localDomain(to)) {
            if (request) s.send(error(x, s, "cancel", "remote-server-not-found"));
            return;
        }
        String target = to == null ? s.login : login(to);
        if (to != null && target != null && resource(to) != null) {
            for (Session t : online(target))
                if (t.resource.equals(resource(to))) {
                    t.send(x.attr("from", s.extJid()));
                    return;
                }
            if (request) s.send(error(x, s, "cancel", "service-unavailable"));
            return;
        }
        // A get or set with no child element gets no reply here, and neither does a result or
        // error sent to the server or to a bare address; the XMPP standard has a server answer
        // every get or set.
        if (!request || q == null) return;
        boolean self = s.login.equals(target);
        Xml reply = result(x, s);
        switch (q.ns) {
            case "urn:ietf:params:xml:ns:xmpp-session":
            case "urn:xmpp:ping":
                break;
            case ROSTER:
                if (!self) {
                    s.send(error(x, s, "auth", "forbidden"));
                    return;
                }
                if (type.equals("set")) {
                    rosterSet(s, q);
                } else {
                    Xml rq = reply.el("query", ROSTER);
                    for (Item i : roster(s.login).values()) rq.add(i.xml());
                }
                break;
            case "vcard-temp":
                String key = to == null ? ext(s.login) : canon(to);
                if (type.equals("set")) {
                    if (!self) {
                        s.send(error(x, s, "auth", "forbidden"));
                        return;
                    }
                    vcards.put(key, q.copy());
                } else {
                    reply.add(vcards.containsKey(key) ? vcards.get(key).copy() : new Xml("vCard", "vcard-temp"));
                }
                break;
            case "jabber:iq:last":
                long seconds;
                String status = null;
                if (target == null) seconds = (System.currentTimeMillis() - started) / 1000;
                else if (!online(target).isEmpty()) seconds = 0;
                else if (lastSeen.containsKey(target)) {
                    seconds = (System.currentTimeMillis() - lastSeen.get(target)) / 1000;
                    status = lastStatus.get(target);
                } else {
                    s.send(error(x, s, "cancel", "item-not-found"));
                    return;
                }
                Xml lq = reply.el("query", "jabber:iq:last").attr("seconds", String.valueOf(seconds));
                if (status != null) lq.add(status);
                break;
            case AUTH:
                if (to != null && target != null) {
                    s.send(error(x, s, "cancel", "service-unavailable"));
                    return;
                }
                reply.el("query", AUTH).add(compress(Json.write(authRequest(s, q))));
                break;
            default:
                s.send(error(x, s, "cancel", "service-unavailable"));
                return;
        }
        s.send(reply);
    }

    private Xml result(Xml iq, Session s) {
        return new Xml("iq", "jabber:client").attr("type", "result").attr("id", iq.attr("id"))
                .attr("from", iq.attr("to")).attr("to", s.fullJid());
    }

    private Xml error(Xml iq, Session s, String type, String condition) {
        Xml e = result(iq, s).attr("type", "error");
        for (Xml c : iq.children()) e.add(c.copy());
        e.el("error", null).attr("type", type).el(condition, STANZAS);
        return e;
    }

    private void bind(Session s, Xml x, Xml q) {
        Xml res = q.child("resource", null);
        String resource = res == null || res.text().isBlank() ? UUID.randomUUID().toString().substring(0, 8) : res.text().trim();
        for (Session old : online(s.login))
            if (old.resource.equals(resource)) {
                old.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                old.close();
                ended(old);
            }
        s.resource = resource;
        sessions.add(s);
        Xml reply = new Xml("iq", "jabber:client").attr("type", "result").attr("id", x.attr("id"));
        reply.el("bind", q.ns).el("jid", null).add(s.fullJid());
        s.send(reply);
    }

    // ---- urn:xmpp:auth ----

    static String compress(String text) {
        Deflater d = new Deflater();
        d.setInput(text.getBytes(StandardCharsets.UTF_8));
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        d.end();
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** The JSON request of an auth query: its text Base64-decoded and inflated (Utils.compressIq), or the
     *  text itself when it is not compressed. */
    private static String decompress(Xml q) {
        String text = q.text().trim();
        Inflater inf = new Inflater();
        try {
            inf.setInput(Base64.getDecoder().decode(text));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            while (!inf.finished()) {
                int n = inf.inflate(buf);
                if (n == 0 && inf.needsInput()) break;
                out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8);
        } catch (DataFormatException | IllegalArgumentException e) {
            return text;
        } finally {
            inf.end();
        }
    }

    private Map<String, Object> authRequest(Session s, Xml q) {
        Map<String, Object> req;
        int type;
        try {
            req = Json.object(decompress(q));
            type = ((Number) req.get("type")).intValue();
        } catch (Exception e) {
            return Json.of("type", 5, "requestType", 0, "errorStr", "Bad request");
        }
        String tel = req.get("tel") instanceof String ? (String) req.get("tel") : "";
        switch (type) {
            case 101:
                if (Accounts.digits(tel).isEmpty()) return Json.of("type", 5, "requestType", 101, "errorStr", "Invalid phone number");
                texts.put(Accounts.digits(tel), String.format("%04d", random.nextInt(10000)));
                return Json.of("type", 102);
            case 103:
                Object secret = req.get("secret");
                if (secret == null || !secret.toString().equals(texts.get(Accounts.digits(tel))))
                    return Json.of("type", 5, "requestType", 103, "errorStr", "Invalid phone number or code");
                Accounts.Account a = accounts.forPhone(tel);
                return Json.of("type", 104, "xmppLogin", a.login(), "pass", a.password());
            case 105:
                if (s.anon) return Json.of("type", 5, "requestType", 106, "errorStr", "Not registered");
                List<Object> found = new ArrayList<>();
                if (req.get("data") instanceof List)
                    for (Object n : (List<?>) req.get("data")) {
                        String login = n == null ? null : accounts.byPhone(n.toString());
                        if (login != null) found.add(Json.of("searchData", n.toString(), "xmppLogin", login));
                    }
                return Json.of("type", 106, "data", found);
            case 107:
                flushOffline(s);
                return Json.of("type", 108);
            default:
                return Json.of("type", 5, "requestType", type, "errorStr", "Unknown request");
        }
    }

    // ---- roster and presence ----

    private Map<String, Item> roster(String login) {
        return rosters.computeIfAbsent(login, k -> new LinkedHashMap<>());
    }

    private Item item(String login, String jid) {
        return roster(login).computeIfAbsent(jid, Item::new);
    }

    private static boolean has(String sub, String part) {
        return sub.equals("both") || sub.equals(part);
    }

    private static String with(String sub, String part, boolean on) {
        boolean to = has(sub, "to"), from = has(sub, "from");
        if (part.equals("to")) to = on;
        else from = on;
        return to && from ? "both" : to ? "to" : from ? "from" : "none";
    }

    private void push(String login, Xml item) {
        for (Session s : online(login)) {
            Xml iq = new Xml("iq", "jabber:client").attr("type", "set").attr("id", "push" + UUID.randomUUID().toString().substring(0, 8))
                    .attr("to", s.fullJid());
            iq.el("query", ROSTER).add(item.copy());
            s.send(iq);
        }
    }

    private void rosterSet(Session s, Xml q) {
        Xml in = q.child("item", null);
        if (in == null || in.attr("jid") == null) return;
        String jid = canon(in.attr("jid")), contact = login(jid);
        if ("remove".equals(in.attr("subscription"))) {
            Item old = roster(s.login).get(jid);
            if (old == null) return;
            if (contact != null && has(old.sub, "to")) subscription(s.login, contact, "unsubscribe");
            if (contact != null && has(old.sub, "from")) subscription(s.login, contact, "unsubscribed");
            roster(s.login).remove(jid);
            push(s.login, new Xml("item", ROSTER).attr("jid", jid).attr("subscription", "remove"));
            return;
        }
        Item i = item(s.login, jid);
        i.name = in.attr("name");
        i.groups = new ArrayList<>();
        for (Xml g : in.children()) if (g.name.equals("group")) i.groups.add(g.copy());
        push(s.login, i.xml());
    }

    private void presence(Session s, Xml x) {
        String type = x.attr("type"), to = x.attr("to");
        x.attr("from", s.extJid());
        if (to == null) {
            if (type == null) {
                boolean initial = !s.available;
                s.available = true;
                s.presence = x.copy();
                broadcast(s, x);
                if (initial) {
                    for (Item i : roster(s.login).values())
                        if (has(i.sub, "to") && login(i.jid) != null) sendPresences(login(i.jid), s.login);
                    flushOffline(s);
                }
            } else if (type.equals("unavailable")) {
                unavailable(s, x);
            }
            return;
        }
        String target = login(to);
        if (target == null || !exists(target)) return;
        if (type != null && type.matches("subscribe|subscribed|unsubscribe|unsubscribed")) subscription(s.login, target, type);
        else if ("probe".equals(type)) {
            Item i = roster(s.login).get(ext(target));
            if (i != null && has(i.sub, "to")) sendPresences(target, s.login);
        } else deliver(target, resource(to), x);
    }

    private void broadcast(Session s, Xml p) {
        for (Item i : roster(s.login).values())
            if (has(i.sub, "from") && login(i.jid) != null)
                for (Session t : online(login(i.jid))) t.send(p.copy().attr("to", t.fullJid()));
        for (Session t : online(s.login)) if (t != s) t.send(p.copy().attr("to", t.fullJid()));
    }

    private void unavailable(Session s, Xml p) {
        p.attr("from", s.extJid());
        boolean was = s.available;
        s.available = false;
        s.presence = p.copy();
        if (was) broadcast(s, p);
        boolean other = false;
        for (Session t : online(s.login)) other |= t.available && t != s;
        if (!other) {
            lastSeen.put(s.login, System.currentTimeMillis());
            Xml st = p.child("status", null);
            lastStatus.put(s.login, st == null ? null : st.text());
        }
    }

    /** Sends the current presence of each available session of {@code of} to the sessions of {@code to}. */
    private void sendPresences(String of, String to) {
        for (Session o : online(of))
            if (o.available && o.presence != null)
                for (Session t : online(to)) t.send(o.presence.copy().attr("to", t.fullJid()));
    }

    /** Applies a subscription presence from user {@code from} to user {@code to} (RFC 6121 §3). */
    private void subscription(String from, String to, String type) {
        Item mine = item(from, ext(to)), theirs;
        Xml p = new Xml("presence", "jabber:client").attr("type", type).attr("from", ext(from)).attr("to", ext(to));
        switch (type) {
            case "subscribe":
                theirs = roster(to).get(ext(from));
                if (theirs != null && has(theirs.sub, "from")) {
                    subscription(to, from, "subscribed");
                    return;
                }
                if (!has(mine.sub, "to") && !mine.ask) {
                    mine.ask = true;
                    push(from, mine.xml());
                }
                break;
            case "subscribed":
                mine.sub = with(mine.sub, "from", true);
                push(from, mine.xml());
                theirs = item(to, ext(from));
                theirs.sub = with(theirs.sub, "to", true);
                theirs.ask = false;
                push(to, theirs.xml());
                deliver(to, null, p);
                sendPresences(from, to);
                return;
            case "unsubscribe":
                mine.sub = with(mine.sub, "to", false);
                mine.ask = false;
                push(from, mine.xml());
                theirs = item(to, ext(from));
                theirs.sub = with(theirs.sub, "from", false);
                push(to, theirs.xml());
                break;
            default:
                mine.sub = with(mine.sub, "from", false);
                push(from, mine.xml());
                theirs = item(to, ext(from));
                theirs.sub = with(theirs.sub, "to", false);
                theirs.ask = false;
                push(to, theirs.xml());
                deliver(to, null, p);
                for (Session o : online(from))
                    for (Session t : online(to))
                        t.send(new Xml("presence", "jabber:client").attr("type", "unavailable").attr("from", o.extJid()).attr("to", t.fullJid()));
                return;
        }
        deliver(to, null, p);
    }

    // ---- messages ----

    private void message(Session s, Xml x) {
        String to = x.attr("to"), type = x.attr("type");
        x.attr("from", s.extJid());
        if (to == null) return;
        String target = login(to);
        if (!localDomain(to) || target == null || !exists(target)) {
            if (localDomain(to) && hooks.message(this, s.extJid(), x)) return;
            if (!"error".equals(type)) s.send(bounce(x, s, localDomain(to) ? "service-unavailable" : "remote-server-not-found"));
            return;
        }
        if (accounts.banned(target, s.login)) return;
        Xml mark = x.child("offline", AUTH);
        if (mark != null) {
            x.kids.remove(mark);
            if (!hooks.offlineCopy(this, s.extJid(), ext(target), x)) store(target, x);
            return;
        }
        deliver(target, resource(to), x);
    }

    private Xml bounce(Xml x, Session s, String condition) {
        Xml e = x.copy().attr("type", "error").attr("from", x.attr("to")).attr("to", s.fullJid());
        e.el("error", null).attr("type", "cancel").el(condition, STANZAS);
        return e;
    }

    /** Delivers a stanza to a user: to the named resource if it is online, else to all online resources;
     *  with none online, messages and subscription requests are kept for later. */
    public synchronized void deliver(String login, String resource, Xml x) {
        List<Session> targets = online(login);
        for (Session t : targets)
            if (t.resource.equals(resource)) {
                targets = List.of(t);
                break;
            }
        String type = x.attr("type");
        if (targets.isEmpty()) {
            boolean keep = x.name.equals("presence") ? type != null && type.startsWith("subscri")
                    : !"error".equals(type) && !"groupchat".equals(type) && !"headline".equals(type) && hasContent(x);
            if (keep) store(login, x);
            return;
        }
        for (Session t : targets) t.send(x);
    }

    private static boolean hasContent(Xml m) {
        for (Xml c : m.children()) if (!"http://jabber.org/protocol/chatstates".equals(c.ns)) return true;
        return false;
    }

    /** Keeps a stanza for a user until the next initial presence or offline request, with delay stamps. */
    public synchronized void store(String login, Xml x) {
        List<Xml> q = offline.computeIfAbsent(login, k -> new ArrayList<>());
        String id = x.attr("id");
        for (Xml o : q)
            if (id != null && id.equals(o.attr("id")) && x.name.equals(o.name) && bare(String.valueOf(x.attr("from"))).equals(bare(String.valueOf(o.attr("from")))))
                return;
        Xml c = x.copy();
        if (c.name.equals("message")) {
            long now = System.currentTimeMillis();
            c.el("delay", "urn:xmpp:delay").attr("from", DOMAIN).attr("stamp", Instant.ofEpochMilli(now).toString());
            c.el("delay", AUTH).attr("stamp", String.valueOf(now));
        }
        q.add(c);
    }

    private void flushOffline(Session s) {
        List<Xml> q = offline.remove(s.login);
        if (q != null) for (Xml x : q) s.send(x.attr("to", s.fullJid()));
    }

    /** The stored vCard of a bare address (login@chat.example, or a group's address), for hooks. */
    public synchronized Xml vCard(String jid) {
        return vcards.get(canon(jid));
    }

    public synchronized void setVCard(String jid, Xml vCard) {
        vcards.put(canon(jid), vCard);
    }
}
