/*
 * Loads the JSON data file into memory with Gson and, once start is called, serves each /api
 * request on a cached thread pool through handle and route. route is synchronized, so the token
 * map, scene forces, images and notification queues all change under the instance lock. The path
 * becomes a key such as "PUT scenes/{id}/Force". The Authorization header, after any "Basic "
 * prefix, is read as query pairs: GET Users signs in by email and password or by id and token, and
 * every other route needs a token that maps to that id. A force records a notification for each
 * scene's account and wakes waitForNotifications, whose wait gives up the lock until a note
 * arrives, the timeout ends or stop is called. A thrown HttpStatus becomes a response with that
 * status and no body, and an expired force is cleared only when status is next read.
 */
package stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the lighting web service, which commands gateways on site and can't be had here
 * (see README.md). It serves the paths of SmartConnectAPI under /api on 127.0.0.1, starts from a
 * JSON data file and keeps its state (tokens, forces, images, notifications) in memory.
 */
public class LightingServiceStandIn {

    public static final String DEFAULT_DATA = "stubs/lighting-data.json";

    static class Data {
        List<User> users;
        List<Account> accounts;
        List<Gateway> gateways;
        List<Image> images;
    }

    static class User {
        int id;
        String email;
        String password;
        List<Integer> administers;
        List<Integer> represents;
    }

    static class Account {
        int id;
        String name;
        String description;
        List<Site> sites;
    }

    static class Site {
        int id;
        String name;
        String description;
        String city;
        String state;
        String countryName;
        Integer utcOffset;
        double latitude;
        double longitude;
        List<Integer> gateways;
        List<Scene> scenes;
    }

    static class Gateway {
        int id;
        boolean online;
    }

    static class Scene {
        int id;
        String name;
        String description;
        int ordinalPosition;
        Integer imageId;
        String whenImageLastUpdated;
        int gateway;
        boolean scheduledOn;
        /** The force: null when none, else on or off until forceReleasedAt (null: until the next). */
        transient Boolean forcedOn;
        transient Date forceReleasedAt;
    }

    static class Image {
        int id;
        String whenLastUpdated;
        String png;
    }

    private static final Pattern ROUTE = Pattern.compile("/api/(\\w+(?:/\\w+)*?)/?(\\d+)?(/\\w+)?");

    private final Data data;
    private final Gson gson = new Gson();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, List<Map<String, Object>>> notifications = new HashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    private boolean stopped;
    private int nextNotificationId = 1;

    public LightingServiceStandIn(String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
    }

    /** Starts serving on 127.0.0.1 at the port (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api", this::handle);
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    /** Stops serving; a notification request that waits is answered empty first. */
    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /** The URL that the app's server setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Object reply = route(exchange);
            byte[] body = reply == null ? new byte[0] : gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (HttpStatus status) {
            exchange.sendResponseHeaders(status.code, -1);
        } catch (InterruptedException e) {
            exchange.sendResponseHeaders(503, -1);
        } finally {
            exchange.close();
        }
    }

    private synchronized Object route(HttpExchange exchange) throws IOException, InterruptedException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> auth = parseQuery(header == null ? null : header.replaceFirst("^Basic ", ""));
        Matcher m = ROUTE.matcher(path);
        if (!m.matches()) {
            throw new HttpStatus(404);
        }
        String route = exchange.getRequestMethod() + " " + m.group(1) + (m.group(2) == null ? "" : "/{id}")
                + (m.group(3) == null ? "" : m.group(3));
        int id = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));

        if (route.equals("GET Users")) {
            return signIn(auth);
        }
        if (!auth.containsKey("token") || !String.valueOf(tokens.get(auth.get("token"))).equals(auth.get("id"))) {
            throw new HttpStatus(401);
        }
        switch (route) {
            case "GET Accounts/{id}":
                return Map.of("Locations", siteList(find(data.accounts, id).sites));
            case "GET Locations/{id}":
                return siteDetail(find(allSites(), id));
            case "PUT gateway/commands/awake/{id}":
                find(data.gateways, id);
                return null;
            case "GET scenes/status/byLocation/{id}":
                return status(find(allSites(), id));
            case "PUT scenes/{id}/Force":
                force(List.of(findScene(id)), query);
                return null;
            case "PUT scenes/ForceByLocation/{id}":
                force(find(allSites(), id).scenes, query);
                return null;
            case "GET scenes/images/{id}":
                Image image = find(data.images, id);
                return Map.of("WhenLastUpdated", image.whenLastUpdated, "Value", image.png);
            case "POST scenes/{id}/images":
                return upload(findScene(id), exchange.getRequestBody());
            case "GET notifications/byAccount/{id}":
                return waitForNotifications(find(data.accounts, id).id, Long.parseLong(query.getOrDefault("timeout", "0")));
            default:
                throw new HttpStatus(404);
        }
    }

    private Object signIn(Map<String, String> auth) throws HttpStatus {
        for (User user : data.users) {
            boolean byPassword = user.email.equalsIgnoreCase(auth.get("email")) && user.password.equals(auth.get("password"));
            boolean byToken = String.valueOf(user.id).equals(auth.get("id"))
                    && Integer.valueOf(user.id).equals(tokens.get(auth.get("token")));
            if (byPassword || byToken) {
                String token = byToken ? auth.get("token") : UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, user.id);
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("Id", user.id);
                reply.put("Token", token);
                reply.put("AccountsAdministered", accountList(user.administers));
                reply.put("AccountsRepresenting", accountList(user.represents));
                return reply;
            }
        }
        throw new HttpStatus(401);
    }

    private List<Map<String, Object>> accountList(List<Integer> ids) throws HttpStatus {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int id : ids) {
            Account account = find(data.accounts, id);
            list.add(Map.of("Id", account.id, "Name", account.name, "Description", account.description));
        }
        return list;
    }

    private List<Map<String, Object>> siteList(List<Site> sites) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Site site : sites) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("Id", site.id);
            item.put("Name", site.name);
            item.put("Description", site.description);
            item.put("City", site.city);
            item.put("State", site.state);
            item.put("CountryName", site.countryName);
            item.put("UtcOffset", site.utcOffset);
            item.put("Latitude", site.latitude);
            item.put("Longitude", site.longitude);
            list.add(item);
        }
        return list;
    }

    private Map<String, Object> siteDetail(Site site) {
        List<Map<String, Object>> devices = new ArrayList<>();
        for (int gateway : site.gateways) {
            devices.add(Map.of("Id", gateway));
        }
        List<Map<String, Object>> groups = new ArrayList<>();
        for (Scene scene : site.scenes) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("Id", scene.id);
            item.put("Name", scene.name);
            item.put("Description", scene.description);
            item.put("OrdinalPosition", scene.ordinalPosition);
            item.put("ImageId", scene.imageId);
            item.put("WhenImageLastUpdated", scene.whenImageLastUpdated);
            groups.add(item);
        }
        return Map.of("ConnectedDevices", devices, "DeviceGroups", groups);
    }

    private List<Map<String, Object>> status(Site site) throws HttpStatus {
        Date now = new Date();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Scene scene : site.scenes) {
            if (scene.forcedOn != null && scene.forceReleasedAt != null && !scene.forceReleasedAt.after(now)) {
                scene.forcedOn = null;
                scene.forceReleasedAt = null;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("SceneId", scene.id);
            item.put("IsSceneOn", scene.forcedOn != null ? scene.forcedOn : scene.scheduledOn);
            item.put("IsSceneForcedOn", Boolean.TRUE.equals(scene.forcedOn));
            item.put("IsSceneForcedOff", Boolean.FALSE.equals(scene.forcedOn));
            item.put("IsSceneScheduledOn", scene.scheduledOn);
            item.put("CurrentSceneTime", format(now));
            item.put("WhenSceneForceReleased", scene.forceReleasedAt == null ? null : format(scene.forceReleasedAt));
            item.put("IsGatewayOnline", find(data.gateways, scene.gateway).online);
            list.add(item);
        }
        return list;
    }

    private void force(List<Scene> scenes, Map<String, String> query) throws HttpStatus {
        int minutes = Integer.parseInt(query.getOrDefault("duration", "0"));
        String action = query.get("action");
        if (!"turnon".equals(action) && !"turnoff".equals(action)) {
            throw new HttpStatus(400);
        }
        for (Scene scene : scenes) {
            scene.forcedOn = action.equals("turnon");
            scene.forceReleasedAt = minutes > 0 ? new Date(System.currentTimeMillis() + minutes * 60000L) : null;
            Map<String, Object> note = new LinkedHashMap<>();
            note.put("Id", nextNotificationId++);
            note.put("SceneId", scene.id);
            note.put("Action", action);
            note.put("When", format(new Date()));
            notifications.computeIfAbsent(accountOf(scene).id, k -> new ArrayList<>()).add(note);
        }
        notifyAll();
    }

    private Object upload(Scene scene, InputStream body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.transferTo(bytes);
        Image image = new Image();
        image.id = 1;
        for (Image other : data.images) {
            image.id = Math.max(image.id, other.id + 1);
        }
        image.whenLastUpdated = format(new Date());
        image.png = Base64.getEncoder().encodeToString(bytes.toByteArray());
        data.images.add(image);
        scene.imageId = image.id;
        scene.whenImageLastUpdated = image.whenLastUpdated;
        return image.id;
    }

    /** The account's pending notifications at once, else the first within the timeout, else none. */
    private Object waitForNotifications(int accountId, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!stopped && notifications.getOrDefault(accountId, List.of()).isEmpty()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
        return notifications.remove(accountId);
    }

    private List<Site> allSites() {
        List<Site> sites = new ArrayList<>();
        for (Account account : data.accounts) {
            sites.addAll(account.sites);
        }
        return sites;
    }

    private Scene findScene(int id) throws HttpStatus {
        for (Site site : allSites()) {
            for (Scene scene : site.scenes) {
                if (scene.id == id) {
                    return scene;
                }
            }
        }
        throw new HttpStatus(404);
    }

    private Account accountOf(Scene scene) {
        for (Account account : data.accounts) {
            for (Site site : account.sites) {
                if (site.scenes.contains(scene)) {
                    return account;
                }
            }
        }
        return null;
    }

    /** The item whose int field "id" is the given one. */
    private static <T> T find(List<T> items, int id) throws HttpStatus {
        for (T item : items) {
            try {
                if (item.getClass().getDeclaredField("id").getInt(item) == id) {
                    return item;
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new HttpStatus(404);
    }

    private static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static class HttpStatus extends IOException {
        final int code;

        HttpStatus(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }
}
