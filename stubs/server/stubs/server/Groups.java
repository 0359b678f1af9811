// Stand-in for the app's servers, run on this machine: the app's group protocol (GroupExt) through the XMPP
// stand-in's message hook. Keeps groups and broadcast lists (members, admins, vCard), answers each request in
// urn:xmpp:group:resp and fans group messages out to the members; a broadcast list goes to each member as a
// one-to-one message from its owner. Requests come in urn:xmpp:group, to the server domain (groupCreate,
// groupGetAll) or to the group's address (everything else).
package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Groups implements XmppServer.Hooks {
    static final String NS = "urn:xmpp:group", RESP = "urn:xmpp:group:resp";

    static final class Group {
        final boolean broadcast;
        final Map<String, Boolean> members = new LinkedHashMap<>(); // login -> admin

        Group(boolean broadcast) {
            this.broadcast = broadcast;
        }
    }

    private final Accounts accounts;
    private final Map<String, Group> groups = new HashMap<>();
    private int next = 1;

    public Groups(Accounts accounts) {
        this.accounts = accounts;
    }

    @Override
    public synchronized boolean message(XmppServer server, String from, Xml message) {
        Xml op = message.child(null, NS);
        if (op == null) return false;
        String user = XmppServer.login(from), id = XmppServer.login(message.attr("to"));
        if (id == null) {
            if (op.name.equals("groupCreate")) create(server, from, user, op);
            else if (op.name.equals("groupGetAll")) getAll(server, from, user, op);
            else return false;
            return true;
        }
        String jid = XmppServer.ext(id);
        Group g = groups.get(id);
        boolean admin = g != null && Boolean.TRUE.equals(g.members.get(user));
        // Only its owner uses a broadcast list; the other members just receive its messages.
        boolean member = g != null && g.members.containsKey(user) && (!g.broadcast || admin);
        boolean needsAdmin = !op.name.matches("groupChat|getUsersFrGroup|delSelfFrGroup");
        if (!member || needsAdmin && !admin) {
            send(server, jid, from, resp(op.name, op).attr("error", "true"));
            return true;
        }
        List<String> listed = listed(op), changed = new ArrayList<>();
        switch (op.name) {
            case "groupChat":
                for (String m : g.members.keySet()) {
                    if (m.equals(user)) continue;
                    Xml copy = message.copy().attr("to", XmppServer.ext(m));
                    copy.kids.remove(copy.child(null, NS));
                    if (!g.broadcast) {
                        copy.attr("from", jid);
                        copy.add(resp("groupChat", op).add(new Xml("xmppLogin", RESP).add(user)));
                    }
                    server.deliver(m, null, copy);
                }
                return true;
            case "addUserToGroup":
                for (String l : listed)
                    if (accounts.get(l) != null && !g.members.containsKey(l)) {
                        g.members.put(l, false);
                        changed.add(l);
                    }
                break;
            case "delUserFrGroup":
                for (String l : listed)
                    if (!l.equals(user) && g.members.containsKey(l)) changed.add(l);
                break;
            case "setGroupAdmin":
            case "unsetGroupAdmin":
                for (String l : listed)
                    if (g.members.containsKey(l)) {
                        g.members.put(l, op.name.equals("setGroupAdmin"));
                        changed.add(l);
                    }
                break;
            case "delSelfFrGroup":
                g.members.remove(user);
                if (g.members.isEmpty()) groups.remove(id);
                changed.add(user);
                break;
            case "groupDelete":
                groups.remove(id);
                break;
            case "getUsersFrGroup":
                Xml reply = resp(op.name, op);
                users(reply, g.members.keySet(), g.members, false);
                send(server, jid, from, reply);
                return true;
            case "groupModify":
                Xml vCard = op.child("vCard", "vcard-temp");
                if (vCard != null) server.setVCard(jid, vCard.copy());
                break;
        }
        // The requester gets a reply without users; the other members a notice naming the users concerned.
        send(server, jid, from, resp(op.name, op));
        if (g.broadcast || op.name.equals("groupDelete")) return true;
        List<String> told = new ArrayList<>(g.members.keySet());
        if (op.name.equals("delUserFrGroup")) for (String l : changed) g.members.remove(l);
        if (op.name.equals("groupModify")) changed = null;
        else if (changed.isEmpty()) return true;
        for (String m : told) {
            if (m.equals(user)) continue;
            Xml notice = resp(op.name, op);
            if (changed != null) users(notice, changed, g.members, false);
            send(server, jid, XmppServer.ext(m), notice);
        }
        return true;
    }

    private void create(XmppServer server, String from, String user, Xml op) {
        Xml reply = resp("groupCreate", op), vCard = op.child("vCard", "vcard-temp");
        if (vCard != null) {
            String id;
            boolean broadcast = "true".equals(op.attr("broadcast"));
            do id = (broadcast ? "broadcast" : "group") + next++;
            while (groups.containsKey(id) || accounts.get(id) != null);
            Group g = new Group(broadcast);
            g.members.put(user, true);
            groups.put(id, g);
            server.setVCard(XmppServer.ext(id), vCard.copy());
            reply.el("xmppLogin", null).add(id);
        }
        send(server, XmppServer.DOMAIN, from, reply);
    }

    /** The user's groups, or with broadcast='true' the broadcast lists the user owns. */
    private void getAll(XmppServer server, String from, String user, Xml op) {
        boolean broadcast = "true".equals(op.attr("broadcast"));
        Xml reply = resp("groupGetAll", op);
        List<String> ids = new ArrayList<>();
        Map<String, Boolean> admin = new HashMap<>();
        for (Map.Entry<String, Group> e : groups.entrySet()) {
            Group g = e.getValue();
            Boolean a = g.members.get(user);
            if (g.broadcast == broadcast && a != null && (!broadcast || a)) {
                ids.add(e.getKey());
                admin.put(e.getKey(), a);
            }
        }
        users(reply, ids, admin, broadcast);
        send(server, XmppServer.DOMAIN, from, reply);
    }

    private static List<String> listed(Xml op) {
        List<String> l = new ArrayList<>();
        Xml users = op.child("users", null);
        if (users != null) for (Xml u : users.children()) l.add(u.text().trim());
        return l;
    }

    /** A reply or notice element for the request's operation, keeping its broadcast flag. */
    private static Xml resp(String name, Xml op) {
        return new Xml(name, RESP).attr("broadcast", op.attr("broadcast"));
    }

    private static void users(Xml op, Iterable<String> logins, Map<String, Boolean> admin, boolean broadcast) {
        Xml users = op.el("users", null);
        for (String l : logins) {
            Xml u = users.el("user", null);
            if (Boolean.TRUE.equals(admin.get(l))) u.attr("admin", "true");
            if (broadcast) u.attr("broadcast", "true");
            u.add(l);
        }
    }

    private static void send(XmppServer server, String from, String to, Xml op) {
        Xml m = new Xml("message", "jabber:client").attr("type", "chat").attr("from", from).attr("to", to);
        server.deliver(XmppServer.login(to), XmppServer.resource(to), m.add(op));
    }
}
