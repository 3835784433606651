// Stand-in for the app's JSON and text endpoints (www.app-developer.example and
// www.vendor.example), which cannot be reached from here: an HTTPS file server on 127.0.0.1 that
// serves the files under www/<host>/ at their paths and answers 404 for anything else.
// Run: java stubs/server/StubServer.java [port], from the project's root; the port defaults to 443.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static void main(String[] args) throws Exception {
        Path dir = Paths.get("stubs", "server").toAbsolutePath();
        Path root = dir.resolve("www");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        char[] password = "stubpass".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Path file = root.resolve(host + exchange.getRequestURI().getPath()).normalize();
            boolean found = "GET".equals(exchange.getRequestMethod()) && file.startsWith(root.resolve(host))
                    && !host.contains("/") && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "not found\n".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("StubServer listening on 127.0.0.1:" + port);
    }
}
