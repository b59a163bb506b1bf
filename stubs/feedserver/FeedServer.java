// Stands in for the bike-share feed servers (publicapi.bcycle.com, feeds.citibikenyc.com,
// feeds.divvybikes.com, feeds.capitalbikeshare.com, tfl.gov.uk), which cannot be reached here.
// It is an HTTP proxy on 127.0.0.1 that answers every request itself from feed files a run gives:
// plain requests in absolute form ("GET http://host/path HTTP/1.1") and CONNECT host:443 tunnels,
// which it ends with TLS itself using the PKCS12 key store made by the build (alias feeds,
// password changeit), the same file the test JVM trusts as javax.net.ssl.trustStore. The app's
// URLs stay as they are: the JVM reaches this server through its proxy settings (useAsProxy()).
//
// A request for http(s)://HOST/PATH is answered with the file ROOT/HOST/PATH (200), or 404 when
// there is no such file. Query strings and request headers (such as BCycle's ApiKey) are ignored.
package feedserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class FeedServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String[] PROXY_PROPERTIES =
            {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};

    private final Path root;
    private final KeyStore keys; // null: no key store, so CONNECT is refused
    private final ServerSocket server;

    /** Serves the files under root; the TLS key store is the javax.net.ssl.trustStore file. */
    public static FeedServer start(Path root) throws IOException, GeneralSecurityException {
        String keyStore = System.getProperty("javax.net.ssl.trustStore");
        return new FeedServer(root, keyStore == null ? null : Paths.get(keyStore));
    }

    private FeedServer(Path root, Path keyStore) throws IOException, GeneralSecurityException {
        this.root = root.toAbsolutePath().normalize();
        this.keys = keyStore == null ? null : KeyStore.getInstance(keyStore.toFile(), PASSWORD);
        this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptLoop);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Points the JVM's HTTP and HTTPS proxy settings at this server. */
    public FeedServer useAsProxy() {
        String port = String.valueOf(port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        return this;
    }

    /** Stops listening and clears the proxy settings. */
    public void stop() {
        for (String property : PROXY_PROPERTIES) {
            System.clearProperty(property);
        }
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    // Made for each tunnel with the providers in force then, the same the clients use: Robolectric
    // puts Conscrypt first for each test, and the JDK's own TLS then no longer starts.
    private SSLSocketFactory tls() throws GeneralSecurityException {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context.getSocketFactory();
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "feed-server");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                daemon(() -> serve(socket));
            } catch (IOException e) {
                // closed by stop(), or a failed accept: the loop condition decides
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket client = socket) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String[] request = readRequest(in);
            // Every method but CONNECT is answered like GET, with the file as the body, even HEAD,
            // which an HTTP server answers without a body.
            if (!request[0].equals("CONNECT")) {
                answer(request, null, out);
                return;
            }
            if (keys == null) {
                respond(out, 502, "Bad Gateway", new byte[0]);
                return;
            }
            // request[1] is host:port; the tunnel's requests are in origin form ("GET /path").
            String host = request[1].substring(0, request[1].lastIndexOf(':'));
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            try (SSLSocket tunnel = (SSLSocket) tls().createSocket(client, host, client.getPort(), true)) {
                tunnel.setUseClientMode(false);
                // Only one request is read per tunnel, and one per plain connection, before the
                // socket closes, whereas HTTP/1.1 servers keep a connection open for further
                // requests unless told to close it.
                answer(readRequest(tunnel.getInputStream()), host, tunnel.getOutputStream());
            }
        } catch (GeneralSecurityException e) {
            System.err.println("feed server: no TLS for the tunnel: " + e);
        } catch (IOException | RuntimeException e) {
            // the client went away or sent something that is not HTTP: nothing to answer
        }
    }

    /** Answers one request with the feed file for its host and path. */
    private void answer(String[] request, String tunnelHost, OutputStream out) throws IOException {
        URI target = URI.create(request[1]);
        String host = tunnelHost != null ? tunnelHost : target.getHost();
        Path file = root.resolve(host).resolve(target.getPath().replaceFirst("^/+", "")).normalize();
        if (file.startsWith(root) && Files.isRegularFile(file)) {
            respond(out, 200, "OK", Files.readAllBytes(file));
        } else {
            respond(out, 404, "Not Found", "no such feed file\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * No Content-Type header is sent, so the client receives the feed body untyped.
     */
    private static void respond(OutputStream out, int status, String reason, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Reads a request's head: {method, target}. No body is expected. */
    private static String[] readRequest(InputStream in) throws IOException {
        String[] line = readLine(in).split(" ");
        if (line.length < 2) {
            throw new IOException("not an HTTP request: " + String.join(" ", line));
        }
        while (!readLine(in).isEmpty()) {
            // headers are not needed
        }
        return new String[] {line[0], line[1]};
    }

    // Byte by byte, so nothing past the head is consumed before a CONNECT turns into TLS.
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b == -1) {
                throw new IOException("connection closed mid-request");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
