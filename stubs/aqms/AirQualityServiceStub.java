// Stands in for the air-quality web service that Communication talks to (Communication.baseUrl),
// which cannot be had here. Serves login, regions, stations, logos and AQI rows read from
// aqms-data.txt and logo-N.png in a data folder. Run: java stubs/aqms/AirQualityServiceStub.java PORT
package aqms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class AirQualityServiceStub {

    private static final String[] AQI_KEYS = {"pM2_5", "pM10", "o3", "nO2", "sO2", "co", "aqi", "aqI11", "aqI11_Last"};

    private final Path dataDir;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public volatile String username = "YOUR_USERNAME", password = "YOUR_PASSWORD";
    public volatile int expiresIn = 3600;
    public volatile int logoVersion = 1;

    public AirQualityServiceStub(Path dataDir) {
        this.dataDir = dataDir;
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/Service/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public void revokeTokens() { tokens.clear(); }

    public int requests(String path) { return counts.getOrDefault(path, 0); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/Service/".length());
            if (!path.endsWith("/")) path += "/";
            counts.merge(path, 1, Integer::sum);
            if (path.equals("v1/login/")) {
                login(ex);
            } else if (!path.startsWith("api/")) {
                send(ex, 404, "{\"message\":\"not found\"}");
            } else if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "{\"message\":\"Authorization has been denied for this request.\"}");
            } else {
                String state = form(ex.getRequestURI().getRawQuery()).get("StateId");
                int stateId = state == null ? -1 : Integer.parseInt(state.trim());
                switch (path) {
                    case "api/v1/Region/Get/": send(ex, 200, regions(stateId)); break;
                    case "api/v1/Station/Get/": send(ex, 200, stations(stateId)); break;
                    case "api/v1/Logo/Version/": send(ex, 200, "{\"versionCode\":" + logoVersion + "}"); break;
                    case "api/v1/Logo/Get/": send(ex, 200, logos()); break;
                    case "api/v2/AQI/Get/": send(ex, 200, aqi(stateId)); break;
                    default: send(ex, 404, "{\"message\":\"not found\"}");
                }
            }
        } catch (NumberFormatException e) {
            send(ex, 400, "{\"message\":\"bad StateId\"}");
        } catch (Exception e) {
            send(ex, 500, "{\"message\":\"" + esc(String.valueOf(e)) + "\"}");
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"POST".equals(ex.getRequestMethod()) || !username.equals(f.get("username"))
                || !password.equals(f.get("password")) || !"password".equals(f.get("grant_type"))) {
            send(ex, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        int life = expiresIn;
        tokens.put(token.toString(), System.currentTimeMillis() + life * 1000L);
        send(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":" + life + "}");
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Bearer ")) return false;
        Long until = tokens.get(header.substring(7).trim());
        return until != null && System.currentTimeMillis() < until;
    }

    /** Lines of aqms-data.txt starting with kind ("R" or "S"), split into n fields. */
    private List<String[]> lines(String kind, int n) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve("aqms-data.txt"), StandardCharsets.UTF_8)) {
            String[] p = line.trim().split("\\s+", n);
            if (p[0].equals(kind) && p.length == n) out.add(p);
        }
        return out;
    }

    /** regionId -> stateId */
    private Map<String, Integer> regionStates() throws IOException {
        Map<String, Integer> m = new HashMap<>();
        for (String[] r : lines("R", 4)) m.put(r[2], Integer.parseInt(r[1]));
        return m;
    }

    private String regions(int stateId) throws IOException {
        List<String> items = new ArrayList<>();
        for (String[] r : lines("R", 4)) {
            if (Integer.parseInt(r[1]) != stateId) continue;
            String[] name = r[3].split("\\|", 2);
            items.add("{\"regionId\":" + r[2] + ",\"stateId\":" + r[1] + ",\"regionName_Fa\":\"" + esc(name[0])
                    + "\",\"regionName_En\":\"" + esc(name.length > 1 ? name[1] : name[0]) + "\"}");
        }
        return "[" + String.join(",", items) + "]";
    }

    private String stations(int stateId) throws IOException {
        Map<String, Integer> states = regionStates();
        List<String> items = new ArrayList<>();
        for (String[] s : lines("S", 15)) {
            if (!Integer.valueOf(stateId).equals(states.get(s[2]))) continue;
            String[] name = s[14].split("\\|", 2);
            items.add("{\"stationId\":" + s[1] + ",\"stationName_Fa\":\"" + esc(name[0]) + "\",\"stationName_En\":\""
                    + esc(name.length > 1 ? name[1] : name[0]) + "\",\"ownerId\":" + s[3] + ",\"latitude\":"
                    + Double.parseDouble(s[4]) + ",\"longitude\":" + Double.parseDouble(s[5]) + ",\"stateId\":" + stateId + "}");
        }
        return "[" + String.join(",", items) + "]";
    }

    private String logos() throws IOException {
        Map<Integer, Path> files = new TreeMap<>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(dataDir, "logo-*.png")) {
            for (Path p : dir) {
                String n = p.getFileName().toString().replaceAll("^logo-|\\.png$", "");
                if (n.matches("\\d+")) files.put(Integer.parseInt(n), p);
            }
        }
        List<String> items = new ArrayList<>();
        for (Map.Entry<Integer, Path> e : files.entrySet()) {
            items.add("{\"ownerId\":" + e.getKey() + ",\"image\":\""
                    + Base64.getEncoder().encodeToString(Files.readAllBytes(e.getValue())) + "\"}");
        }
        return "[" + String.join(",", items) + "]";
    }

    /** One row per station of the province, then one per region (stationId = -regionId) with the highest values. */
    private String aqi(int stateId) throws IOException {
        String date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        Map<String, Integer> states = regionStates();
        Map<Integer, Integer[]> regionValues = new TreeMap<>();
        for (String[] r : lines("R", 4)) {
            if (Integer.parseInt(r[1]) == stateId) regionValues.put(Integer.parseInt(r[2]), new Integer[AQI_KEYS.length]);
        }
        List<String> items = new ArrayList<>();
        for (String[] s : lines("S", 15)) {
            if (!Integer.valueOf(stateId).equals(states.get(s[2]))) continue;
            Integer[] v = new Integer[AQI_KEYS.length];
            for (int i = 0; i < 6; i++) {
                v[i] = num(s[6 + i]);
                v[6] = max(v[6], v[i]);
            }
            v[7] = num(s[12]);
            v[8] = num(s[13]);
            int regionId = Integer.parseInt(s[2]);
            Integer[] rv = regionValues.get(regionId);
            for (int i = 0; i < v.length; i++) rv[i] = max(rv[i], v[i]);
            items.add(aqiRow(items.size() + 1, Integer.parseInt(s[1]), regionId, v, date));
        }
        for (Map.Entry<Integer, Integer[]> e : regionValues.entrySet()) {
            items.add(aqiRow(items.size() + 1, -e.getKey(), e.getKey(), e.getValue(), date));
        }
        return "[" + String.join(",", items) + "]";
    }

    private static String aqiRow(int id, int stationId, int regionId, Integer[] v, String date) {
        StringBuilder b = new StringBuilder("{\"id\":" + id + ",\"stationId\":" + stationId + ",\"regionId\":" + regionId
                + ",\"date\":\"" + date + "\"");
        for (int i = 0; i < v.length; i++) b.append(",\"").append(AQI_KEYS[i]).append("\":").append(v[i]);
        return b.append('}').toString();
    }

    private static Integer num(String s) { return s.equals("-") ? null : Integer.valueOf(s); }

    private static Integer max(Integer a, Integer b) {
        return a == null ? b : b == null ? a : Integer.valueOf(Math.max(a, b));
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            m.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return m;
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        AirQualityServiceStub stub = new AirQualityServiceStub(Paths.get(System.getProperty("aqms.data", "stubs/aqms")));
        stub.username = System.getProperty("aqms.username", stub.username);
        stub.password = System.getProperty("aqms.password", stub.password);
        stub.expiresIn = Integer.getInteger("aqms.expiresIn", stub.expiresIn);
        stub.logoVersion = Integer.getInteger("aqms.logoVersion", stub.logoVersion);
        int port = stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("http://127.0.0.1:" + port + "/Service/");
    }
}
