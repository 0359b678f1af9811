// Stand-in for the app's servers, run on this machine: sets up TLS for the XMPP stand-in and starts it and
// the HTTP stand-in once, sharing one account store. Tests and the start command call start() first.
package stubs.server;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {
    public static final Accounts ACCOUNTS = new Accounts();
    private static final String PASS = "changeit";
    private static SSLContext tls;
    private static XmppServer xmpp;
    private static HttpServer http;

    private Servers() {
    }

    /** Makes a self-signed certificate for xmpp.messenger.example with the JDK's keytool, trusts it in this
     *  JVM (javax.net.ssl.trustStore) and returns the server's TLS context. Call before any client TLS. */
    public static synchronized SSLContext setupTls() throws Exception {
        if (tls != null) return tls;
        Path dir = Files.createTempDirectory("vtalk-tls");
        Path keys = dir.resolve("server.p12"), trust = dir.resolve("trust.p12");
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "xmpp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + XmppServer.DOMAIN, "-ext", "san=dns:" + XmppServer.DOMAIN + ",dns:" + XmppServer.USER_DOMAIN,
                "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS)
                .redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + log);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            ks.load(in, PASS.toCharArray());
        }
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("xmpp", ks.getCertificate("xmpp"));
        try (OutputStream out = Files.newOutputStream(trust)) {
            ts.store(out, PASS.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trust.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return tls = ctx;
    }

    /** Starts both stand-ins (once) after the TLS setup. */
    public static synchronized void start() throws Exception {
        SSLContext ctx = setupTls();
        if (xmpp == null) {
            xmpp = new XmppServer(ACCOUNTS, ctx);
            xmpp.setHooks(new Groups(ACCOUNTS));
            xmpp.start();
        }
        if (http == null) {
            http = new HttpServer(ACCOUNTS);
            http.setFileListener(Servers::fileNotice);
            http.start();
        }
    }

    /** Tells the recipient of an uploaded file (not of a preview, which has no Msgid) over XMPP: a chat message
     *  from the sender, id = Msgid, body = the file name, with its type, size and aspect in urn:xmpp:file. */
    private static void fileNotice(java.util.Map<String, String> d) {
        if (d.get("msgid") == null || d.get("to") == null) return;
        Xml m = new Xml("message", "jabber:client").attr("type", "chat").attr("id", d.get("msgid"))
                .attr("from", XmppServer.ext(d.get("from")) + "/vtalk").attr("to", XmppServer.ext(d.get("to")));
        m.el("body", null).add(d.get("filename"));
        Xml f = m.el("file", "urn:xmpp:file");
        f.el("type", null).add(d.get("filetype"));
        f.el("size", null).add(d.get("filesize"));
        if (d.get("aspectr") != null) f.el("aspect", null).add(d.get("aspectr"));
        if (d.get("replyto") != null)
            m.el("ctrl", "urn:xmpp:msg:ctrl2").attr("id", d.get("replyto")).attr("state", "reply");
        xmpp.deliver(d.get("to"), null, m);
    }

    public static XmppServer xmpp() {
        return xmpp;
    }

    public static HttpServer http() {
        return http;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("XMPP stand-in on 127.0.0.1:" + XmppServer.PORT + ", HTTP stand-in on 127.0.0.1:" + HttpServer.PORT);
        Thread.currentThread().join();
    }
}
