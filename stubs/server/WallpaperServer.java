/*
 * Stand-in for the wallpaper app's server, which is not to be had here. Plain Java, no
 * dependencies: java stubs/server/WallpaperServer.java stubs/sample [password]
 * It listens on this machine at port 8089 and answers from the folder it is given:
 *   POST /data  (password, cache): the categories, one per subfolder of images/, with their files;
 *   POST /apps  (appId): the apps listed in apps/apps.txt (id, name, icon; tab-separated),
 *               less the one that asks;
 *   GET  /<path>: the folder's files.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class WallpaperServer {
    static final int PORT = 8089;

    public static void main(String[] args) throws IOException {
        final File folder = new File(args[0]).getCanonicalFile();
        final String password = args.length > 1 ? args[1] : "test";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
                if ("POST".equals(exchange.getRequestMethod())) {
                    Map<String, String> form = readForm(exchange);
                    if (path.equals("/data")) {
                        send(exchange, 200, "application/json", data(new File(folder, "images"), base + "images/", form, password).getBytes(StandardCharsets.UTF_8));
                    } else if (path.equals("/apps")) {
                        send(exchange, 200, "application/json", apps(new File(folder, "apps"), base + "apps/", form.get("appId")).getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(exchange, 404, "text/plain", new byte[0]);
                    }
                } else {
                    File file = new File(folder, URLDecoder.decode(path, "UTF-8")).getCanonicalFile();
                    if (file.isFile() && file.getPath().startsWith(folder.getPath())) {
                        send(exchange, 200, Files.probeContentType(file.toPath()), Files.readAllBytes(file.toPath()));
                    } else {
                        send(exchange, 404, "text/plain", new byte[0]);
                    }
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", new byte[0]);
            }
        });
        server.start();
        System.out.println("WallpaperServer serving " + folder + " at http://localhost:" + PORT + "/");
    }

    /** success 0 for a wrong password, or when the asked cache already equals the folder's version. */
    static String data(File images, String url, Map<String, String> form, String password) {
        StringBuilder list = new StringBuilder();
        StringBuilder listing = new StringBuilder();
        for (File category : sorted(images.listFiles(File::isDirectory))) {
            StringBuilder files = new StringBuilder();
            for (File image : sorted(category.listFiles(File::isFile))) {
                files.append(files.length() == 0 ? "" : ",").append(quote(image.getName()));
                listing.append(category.getName()).append('/').append(image.getName()).append(':').append(image.length()).append('\n');
            }
            list.append(list.length() == 0 ? "" : ",").append(quote(category.getName())).append(":[").append(files).append("]");
        }
        int cache = listing.toString().hashCode() & 0x7fffffff;
        if (!password.equals(form.get("password")) || String.valueOf(cache).equals(form.get("cache"))) {
            return "{\"success\":0}";
        }
        return "{\"success\":1,\"url\":" + quote(url) + ",\"list\":{" + list + "},\"cache\":" + cache + "}";
    }

    static String apps(File apps, String url, String askingApp) throws IOException {
        StringBuilder list = new StringBuilder();
        for (String line : Files.readAllLines(new File(apps, "apps.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] app = line.split("\t");
            if (app.length < 3 || app[0].equals(askingApp)) continue;
            list.append(list.length() == 0 ? "" : ",").append("{\"id\":").append(quote(app[0]))
                    .append(",\"nm\":").append(quote(app[1])).append(",\"ic\":").append(quote(app[2])).append("}");
        }
        return "{\"url\":" + quote(url) + ",\"list\":[" + list + "]}";
    }

    static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static File[] sorted(File[] files) {
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
