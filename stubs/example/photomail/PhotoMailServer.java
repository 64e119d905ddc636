/*
 * Stand-in for the outside mail service at https://www.photomail.example/gallerylock/... that
 * sends the forgotten passcode (AppDialogs.recoveryMailUrl) and the intruder photo
 * (AppLockService.mailIntruderPhoto), which is not reachable from here. It listens on 127.0.0.1
 * as the https proxy (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port>): it accepts the
 * CONNECT tunnel, answers inside it with TLS under the certificate for www.photomail.example in
 * server.p12 (the JVM trusts it through -Djavax.net.ssl.trustStore=trust.p12, both beside this
 * file, password "photomail"), reads the form post and, instead of mailing, keeps the mail in the
 * outbox folder: one text file a mail (to whom, and every field sent), and an image field as the
 * JPEG it carries, decoded from Base64, under the post's fileName. It answers 200.
 */
package example.photomail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class PhotoMailServer extends Thread {
    /** The service's key store, relative to the project directory (where Maven runs the tests). */
    static final String KEY_STORE = "stubs/example/photomail/server.p12";
    static final char[] PASSWORD = "photomail".toCharArray();

    private final ServerSocket serverSocket;
    private final SSLContext tls;
    private final File outbox;
    private int mails;

    public PhotoMailServer(int port, File outbox) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        serverSocket = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        this.outbox = outbox;
        outbox.mkdirs();
        setDaemon(true);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                String connect = head(socket.getInputStream()).get("");
                if (connect == null || !connect.startsWith("CONNECT ")) {
                    socket.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
                    continue;
                }
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
                String host = connect.split(" ")[1];
                try (SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(socket,
                        host.substring(0, host.lastIndexOf(':')), socket.getPort(), false)) {
                    tunnel.setUseClientMode(false);
                    InputStream in = tunnel.getInputStream();
                    Map<String, String> headers = head(in);
                    byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
                    for (int n = 0; n < body.length; ) {
                        int read = in.read(body, n, body.length - n);
                        if (read < 0) throw new IOException("body cut short");
                        n += read;
                    }
                    int status = headers.getOrDefault("", "").startsWith("POST ") && keep(form(new String(body, "UTF-8"))) ? 200 : 400;
                    OutputStream out = tunnel.getOutputStream();
                    out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Bad Request")
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                    out.flush();
                }
            } catch (IOException | IllegalArgumentException e) {
                // closed or a broken request: go on with the next one
            }
        }
    }

    /** The request line (under "") and the headers (lower-case names) up to the empty line. */
    private static Map<String, String> head(InputStream in) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c >= 0; c = in.read()) {
            if (c != '\n') {
                if (c != '\r') line.append((char) c);
                continue;
            }
            if (line.length() == 0) break;
            int colon = line.indexOf(":");
            if (headers.isEmpty()) headers.put("", line.toString());
            else if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            line.setLength(0);
        }
        return headers;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    /** Puts one mail in the outbox; false when it names no address (or carries an image with no fileName). */
    private synchronized boolean keep(Map<String, String> fields) throws IOException {
        String to = fields.get("email");
        String image = fields.remove("image");
        String fileName = fields.get("fileName");
        if (to == null || to.trim().isEmpty() || image != null && (fileName == null || fileName.contains("/"))) {
            return false;
        }
        if (image != null) {
            try (OutputStream out = new FileOutputStream(new File(outbox, fileName))) {
                out.write(Base64.getMimeDecoder().decode(image));
            }
        }
        mails++;
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(outbox, "mail-" + mails + ".txt")), "UTF-8")) {
            out.write("To: " + to + "\n");
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (!field.getKey().equals("email")) out.write(field.getKey() + ": " + field.getValue() + "\n");
            }
            if (image != null) out.write("Attached: " + fileName + "\n");
        }
        return true;
    }

    public void close() throws IOException {
        serverSocket.close();
    }
}
