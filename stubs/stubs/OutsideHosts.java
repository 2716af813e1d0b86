/*
 * Stand-in for the outside hosts that the app talks to, which can't be reached here: the YouTube
 * Data API v3 (GET /youtube/v3/channels, /playlistItems and /search on www.googleapis.com,
 * answered from stubs/data/youtube.json) and every other host's plain GET, answered by the file
 * stubs/www/<host>/<path> (thumbnails, tracks, status pages, the www.youtube.com reachability
 * probe). It is a local HTTP proxy: start() serves on a free loopback port and points the JVM's
 * http and https proxy settings at it, so the app's own http:// URLs reach it; an https request
 * gets no tunnel (the JDK's server drops a CONNECT before any handler, so it fails here). stop()
 * points the settings at a closed loopback port, so that nothing leaves this machine with the
 * stand-in down either. Files are found under the working directory's stubs/.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class OutsideHosts {

    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};

    private final HttpServer server;

    private OutsideHosts(HttpServer server) {
        this.server = server;
    }

    /** Serves on a free loopback port and makes it the JVM's http and https proxy. */
    public static OutsideHosts start() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            OutsideHosts hosts = new OutsideHosts(server);
            server.createContext("/", hosts::handle);
            server.start();
            proxy(String.valueOf(server.getAddress().getPort()));
            return hosts;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops serving; requests then fail on a closed loopback port. */
    public void stop() {
        server.stop(0);
        proxy("1");
    }

    private static void proxy(String port) {
        for (int i = 0; i < PROXY.length; i++) {
            System.setProperty(PROXY[i], i % 2 == 0 ? "127.0.0.1" : port);
        }
        System.setProperty("http.nonProxyHosts", "");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            if (!"GET".equals(exchange.getRequestMethod()) || host == null) {
                send(exchange, 403, "text/plain", new byte[0]);
            } else if (path.startsWith("/youtube/v3/")) {
                JSONObject answer = api(path.substring(12), query(uri.getRawQuery()));
                int code = answer.has("error") ? answer.getJSONObject("error").getInt("code") : 200;
                send(exchange, code, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File("stubs/www/" + host + (path.endsWith("/") ? path + "index.html" : path));
                if (file.isFile() && !path.contains("..")) {
                    send(exchange, 200, type(file.getName()), Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "html": return "text/html";
            case "png": return "image/png";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    /** The Data API's answer for a resource (channels, playlistItems, search) and its query. */
    private static JSONObject api(String resource, Map<String, String> query) throws IOException, JSONException {
        // The part and key parameters are ignored in this stub. The real Data API v3 answers 400
        // to a request without part and 403 to one without an API key or token.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/youtube.json").toPath()), StandardCharsets.UTF_8));
        int max = Math.min(50, Math.max(0, Integer.parseInt(query.getOrDefault("maxResults", "5"))));
        JSONArray items = new JSONArray();
        JSONArray channels = data.getJSONArray("channels");
        JSONObject videos = data.getJSONObject("videos");
        if (resource.equals("channels") && query.containsKey("id")) {
            for (int i = 0; i < channels.length() && items.length() < max; i++) {
                JSONObject channel = channels.getJSONObject(i);
                if (channel.getString("id").equals(query.get("id"))) {
                    items.put(new JSONObject().put("kind", "youtube#channel").put("id", channel.getString("id"))
                            .put("snippet", new JSONObject().put("title", channel.getString("title")))
                            .put("contentDetails", new JSONObject().put("relatedPlaylists", new JSONObject().put("uploads", channel.getString("uploads")))));
                }
            }
        } else if (resource.equals("playlistItems") && query.containsKey("playlistId")) {
            JSONArray playlist = data.getJSONObject("playlists").optJSONArray(query.get("playlistId"));
            if (playlist == null) {
                return error(404, "The playlist identified with the request's playlistId parameter cannot be found.");
            }
            for (int i = 0; i < playlist.length() && items.length() < max; i++) {
                String id = playlist.getString(i);
                JSONObject snippet = snippet(videos.getJSONObject(id)).put("playlistId", query.get("playlistId")).put("position", i)
                        .put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", id));
                items.put(new JSONObject().put("kind", "youtube#playlistItem").put("id", query.get("playlistId") + "." + i).put("snippet", snippet));
            }
        } else if (resource.equals("search")) {
            String channelId = query.get("channelId");
            for (int i = 0; i < channels.length() && items.length() < max; i++) {
                if (channels.getJSONObject(i).getString("id").equals(channelId)) {
                    items.put(new JSONObject().put("kind", "youtube#searchResult").put("id", new JSONObject().put("kind", "youtube#channel").put("channelId", channelId))
                            .put("snippet", new JSONObject().put("channelId", channelId).put("title", channels.getJSONObject(i).getString("title"))));
                }
            }
            for (Iterator<String> ids = videos.keys(); ids.hasNext(); ) {
                String id = ids.next();
                JSONObject video = videos.getJSONObject(id);
                if (items.length() < max && (channelId == null || channelId.equals(video.getString("channelId")))) {
                    items.put(new JSONObject().put("kind", "youtube#searchResult").put("id", new JSONObject().put("kind", "youtube#video").put("videoId", id)).put("snippet", snippet(video)));
                }
            }
        } else {
            return error(400, "No filter selected. Expected one of: id, channelId, playlistId.");
        }
        // Answers never carry a nextPageToken or etag, so results past maxResults are simply
        // dropped, whereas the real API returns a nextPageToken when more results exist.
        return new JSONObject().put("kind", "youtube#" + resource.replaceAll("s$", "") + "ListResponse").put("items", items)
                .put("pageInfo", new JSONObject().put("totalResults", items.length()).put("resultsPerPage", max));
    }

    private static JSONObject snippet(JSONObject video) throws JSONException {
        JSONObject thumbnail = new JSONObject().put("url", video.getString("thumbnail")).put("width", 320).put("height", 180);
        return new JSONObject().put("publishedAt", video.getString("publishedAt")).put("channelId", video.getString("channelId"))
                .put("title", video.getString("title")).put("description", video.getString("description"))
                .put("thumbnails", new JSONObject().put("medium", thumbnail));
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }
}
