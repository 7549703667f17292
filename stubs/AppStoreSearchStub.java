/*
 * Stand-in for the App Store's public search service, which these machines cannot reach. It serves
 * GET /search?term=...&limit=... on localhost and answers {"resultCount": n, "results": [...]} with
 * the catalog entries whose name, genre or description contains any word of the term
 * (case-insensitive), at most limit of them. The catalog is stubs/catalog.json unless another file
 * is given. Start it with: java -cp <classpath> stubs/AppStoreSearchStub.java <port> [catalog]
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AppStoreSearchStub {

    private AppStoreSearchStub() {}

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String file = args.length > 1 ? args[1] : "stubs/catalog.json";
        start(port, catalog(file));
        System.out.println("App Store search stand-in on http://localhost:" + port + "/search");
    }

    /** Reads a catalog file: a JSON array of entries with the search service's fields. */
    public static JSONArray catalog(String file) throws IOException {
        return new JSONArray(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
    }

    /** Starts the stand-in on the port (0 picks a free one) and returns the running server. */
    public static HttpServer start(int port, final JSONArray catalog) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/search", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String[] words = (q.containsKey("term") ? q.get("term") : "").toLowerCase(Locale.ROOT).split("\\s+");
                int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 50;
                JSONArray results = new JSONArray();
                for (int i = 0; i < catalog.length() && results.length() < limit; i++) {
                    JSONObject e = catalog.getJSONObject(i);
                    String text = (e.optString("trackName") + " " + e.optString("primaryGenreName") + " "
                            + e.optString("description")).toLowerCase(Locale.ROOT);
                    for (String w : words) {
                        if (!w.isEmpty() && text.contains(w)) { results.put(e); break; }
                    }
                }
                byte[] body = new JSONObject().put("resultCount", results.length()).put("results", results)
                        .toString().getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(200, body.length);
                OutputStream os = ex.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }
}
