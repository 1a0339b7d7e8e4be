// Replacement for the catalog server behind the string main_url (PHP pages that are not part of
// this project). It answers get_group.php, get_catalogs.php[?idgroup=N] and get_cat.php?idcat=N
// from catalog.txt beside it, and serves the pictures in files/ that those answers point at.
// Run from the project's root: java stubs/server/CatalogServer.java [port, 8089 by default]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public class CatalogServer {
    static final Path DIR = Path.of("stubs", "server");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CatalogServer::answer);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("Catalog server on http://127.0.0.1:" + port + "/");
    }

    public static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getQuery();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
        List<String[]> rows = Files.readAllLines(DIR.resolve("catalog.txt")).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#"))
                .map(line -> line.split("\\|")).collect(Collectors.toList());
        byte[] body;
        switch (path) {
            case "get_group.php" -> body = join(rows.stream().filter(r -> r[0].equals("group"))
                    .map(r -> r[1] + "|" + r[2]), "~");
            case "get_catalogs.php" -> {
                String group = param(query, "idgroup");
                body = join(rows.stream().filter(r -> r[0].equals("catalog"))
                        .filter(r -> group == null || r[2].equals(group))
                        .map(r -> r[1] + "|" + r[3] + "|" + base + r[4]), "~");
            }
            case "get_cat.php" -> {
                String catalog = param(query, "idcat");
                body = join(rows.stream().filter(r -> r[0].equals("page") && r[1].equals(catalog))
                        .map(r -> base + r[2]), ";");
            }
            default -> {
                Path file = DIR.resolve(path);
                if (!path.startsWith("files/") || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                body = Files.readAllBytes(file);
            }
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    static byte[] join(java.util.stream.Stream<String> records, String separator) {
        return records.collect(Collectors.joining(separator)).getBytes(StandardCharsets.UTF_8);
    }
}
