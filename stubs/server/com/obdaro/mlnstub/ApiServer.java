// Stand-in for the MLN API server (the real one is not available), kept in stubs/.
// Serves the JSON data of stubs/data over HTTP on localhost, plus POST /login.
package com.obdaro.mlnstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.Collectors;

public class ApiServer {
    private static final Map<Integer, ApiServer> RUNNING = new HashMap<>();
    private static final String STR = "\"((?:[^\"\\\\]|\\\\.)*)\"", JSON = "application/json; charset=utf-8";
    private final HttpServer server;
    private final File dataDir;
    private final int port;

    private ApiServer(int port, File dataDir) throws IOException {
        this.port = port;
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mln-stub-" + port);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized ApiServer start(int port, File dataDir) {
        try {
            if (!RUNNING.containsKey(port)) RUNNING.put(port, new ApiServer(port, dataDir));
            return RUNNING.get(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        synchronized (ApiServer.class) { RUNNING.remove(port, this); }
        server.stop(0);
    }

    public static void main(String[] args) throws InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, new File(args.length > 1 ? args[1] : "stubs/data"));
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String m = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            File f = new File(dataDir, path);
            if ("POST".equals(m) && "/login".equals(path)) login(ex);
            else if (!"GET".equals(m) && !"HEAD".equals(m)) send(ex, 405, JSON, "{\"error\":\"Method not allowed\"}");
            else if (path.contains("..") || !f.isFile()) send(ex, 404, JSON, "{\"error\":\"Not found\"}");
            else send(ex, 200, type(f.getName()), Files.readAllBytes(f.toPath()));
        } finally {
            ex.close();
        }
    }

    private static String type(String n) {
        switch (n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
            case "json": return JSON;
            case "mpd": return "application/dash+xml";
            case "m3u8": return "application/x-mpegURL";
            case "ism": return "application/vnd.ms-sstr+xml";
            case "mp4": return "video/mp4";
            case "png": return "image/png";
            default: return "application/octet-stream";
        }
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(ex.getRequestBody(), "UTF-8"));
        for (String kv : r.lines().collect(Collectors.joining("&")).split("&")) {
            String[] s = kv.split("=", 2);
            if (s.length == 2) p.put(URLDecoder.decode(s[0], "UTF-8"), URLDecoder.decode(s[1], "UTF-8"));
        }
        String id = p.get("tester");
        String t = id == null ? null : find(read("testers.json"), "\"" + Pattern.quote(id) + "\"\\s*:\\s*\\{([^}]*)\\}");
        String pw = t == null ? null : find(t, "\"password\"\\s*:\\s*" + STR);
        if (pw == null || !unesc(pw).equals(p.get("password"))) {
            send(ex, 401, JSON, "{\"error\":\"Invalid tester id or password\"}");
            return;
        }
        StringJoiner out = new StringJoiner(",", "[", "]");
        Matcher a = Pattern.compile(STR).matcher(String.valueOf(find(t, "\"apps\"\\s*:\\s*\\[([^\\]]*)\\]")));
        while (a.find()) {
            String name = find(read("apps/" + unesc(a.group(1)) + "/settings.json"), "\"APP_NAME\"\\s*:\\s*" + STR);
            out.add("{\"id\":\"" + a.group(1) + "\",\"name\":\"" + (name == null ? "" : name) + "\"}");
        }
        send(ex, 200, JSON, out.toString());
    }

    private String read(String rel) throws IOException {
        File f = new File(dataDir, rel);
        return rel.contains("..") || !f.isFile() ? "" : new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    private static String find(String s, String re) { // group 1, still JSON-escaped
        Matcher m = Pattern.compile(re).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    private static String unesc(String s) { return s.replaceAll("\\\\([\"\\\\/])", "$1"); }

    private static void send(HttpExchange ex, int code, String type, Object o) throws IOException {
        byte[] body = o instanceof String ? ((String) o).getBytes("UTF-8") : (byte[]) o;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.getResponseHeaders().set("Content-Type", type);
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
    }
}
