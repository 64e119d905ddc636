/*
 * Stands in for the outside wallpaper server that WallpaperListTask and Downloader talk to
 * (http://api.sample.example/wallpapers/...). It runs on this machine and is reached as an HTTP
 * proxy through the JVM's standard proxy settings (http.proxyHost=127.0.0.1, http.proxyPort),
 * so the app's own address stays. It serves the list of a category as the JSON the app reads,
 * and the images, from the folder root/category/.
 */
package example.wallpapers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class WallpaperServer implements HttpHandler {
    private final File root;

    private WallpaperServer(File root) {
        this.root = root;
    }

    /** Starts serving root on 127.0.0.1:port (0 = any free port); the port is server.getAddress(). */
    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new WallpaperServer(root));
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        if (path.endsWith("/getlist_from_category.php")) {
            String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
            String category = body.startsWith("category=") ? URLDecoder.decode(body.substring(9), "UTF-8") : "";
            File[] files = new File(root, category).listFiles();
            StringBuilder json = new StringBuilder();
            if (category.isEmpty() || files == null || files.length == 0) {
                json.append("{\"success\":0}");
            } else {
                json.append("{\"success\":1,\"wallpapers\":[");
                for (int i = 0; i < files.length; i++) {
                    String url = "http://api.sample.example/wallpapers/images/" + category + "/" + files[i].getName();
                    json.append(i > 0 ? "," : "").append("{\"imageurl\":\"").append(url)
                            .append("\",\"thumburl\":\"").append(url).append("\"}");
                }
                json.append("]}");
            }
            reply = json.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else if (path.contains("/images/") && new File(root, path.substring(path.indexOf("/images/") + 8)).isFile()) {
            reply = Files.readAllBytes(new File(root, path.substring(path.indexOf("/images/") + 8)).toPath());
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
