// Stands in for the app's profile web service (ProfileApi's profile_v2 URL). Favourable-day rule: with
// n = (epoch day of d - epoch day of the saved birth date) mod 9, day d is "primary" (rate 5) when n == 0 and
// "secondary" (rate 2) when n == 4. calculateFavorablePeriod gives the first primary day of each month in the
// range; calculateCycle gives every favourable day of the range (cut to the fertility window when given).
// potentialSunSign is the zodiac sign (0 Aries .. 11 Pisces) of d + 266 days; with s = day of month of d +
// day of month of the birth date, gender is "female" when s is even, else "male", and genderProbability is
// 50 + 5 * (s mod 10). It serves HTTPS with the key of the JVM's javax.net.ssl.keyStore (the build makes one
// for profile.example).
package profileservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class ProfileServer {

    private static final String PREFIX = "/ws/service/profile_v2/";

    private static final String UNKNOWN_TOKEN = "{\"reason\":1001}";

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Gson gson = new Gson();
    private final List<City> cities = loadCities();
    // user key -> token, token -> user key; profiles and backups are kept by user key
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, String> userKeys = new HashMap<String, String>();
    private final Map<String, Profile> profiles = new HashMap<String, Profile>();
    private final Map<String, String> backups = new HashMap<String, String>();
    private volatile boolean down;

    private static class City {
        int id;
        String name;
        String timeZone;
        String continentName;
        String countryCode;
        String countryName;
        String regionName;
        double longitude;
        double latitude;

        String displayName() {
            return name + ", " + regionName + ", " + countryName;
        }
    }

    private static class Profile {
        LocalDate birthDate;
        String birthTime;
        boolean birthTimeSpecified;
        City birthCity;
        City currentCity;
        String createdDate;
    }

    private static class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    public ProfileServer(int port) {
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        server.createContext(PREFIX, this::handle);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** While down, every call is answered 503, as an unreachable service fails. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** The calendarData JSON last backed up for the user key, null if none. */
    public synchronized String getBackupJson(String userKey) {
        return backups.get(userKey);
    }

    public static void main(String[] args) throws Exception {
        ProfileServer server = new ProfileServer(args.length > 0 ? Integer.parseInt(args[0]) : 9080);
        server.start();
        System.out.println("Profile service stand-in on https://127.0.0.1:" + server.getPort() + PREFIX);
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            reply = down ? error(503, "service down") : route(exchange.getRequestMethod(), path.split("/"), params);
        } catch (RuntimeException e) {
            reply = error(400, String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (reply.body.startsWith("{")
                ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Reply route(String method, String[] parts, Map<String, String> params) {
        String call = method + " " + parts[0];
        if (call.equals("GET token") && parts.length == 3) {
            return new Reply(200, issueToken(parts[2]));
        } else if (call.equals("GET citymap") && parts.length == 1) {
            return new Reply(200, cityMap(params.get("nameStartsWith"), Integer.parseInt(params.get("maxRows"))));
        } else if (call.equals("GET city") && parts.length == 1) {
            City city = findCity(params.get("name"));
            return new Reply(200, city != null ? gson.toJson(city) : "{\"id\":0}");
        }
        if (parts.length != 2 || !List.of("GET get", "POST save", "POST backup", "POST calculateCycle",
                "POST calculateFavorablePeriod").contains(call)) {
            return error(404, "not found");
        }
        String userKey = userKeys.get(parts[1]);
        if (userKey == null) {
            return new Reply(401, UNKNOWN_TOKEN);
        }
        switch (call) {
            case "GET get":
                return new Reply(200, profileJson(profiles.get(userKey)));
            case "POST save":
                return save(userKey, params);
            case "POST backup":
                backups.put(userKey, JsonParser.parseString(params.get("calendarData")).getAsJsonArray().toString());
                return new Reply(200, "OK");
            default:
                return days(profiles.get(userKey), params, call.equals("POST calculateCycle"));
        }
    }

    private String issueToken(String userKey) {
        String token = tokens.get(userKey);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(userKey, token);
            userKeys.put(token, userKey);
        }
        return token;
    }

    private String cityMap(String nameStartsWith, int maxRows) {
        JsonObject map = new JsonObject();
        String prefix = nameStartsWith.toLowerCase();
        for (City city : cities) {
            if (map.size() < maxRows && city.name.toLowerCase().startsWith(prefix)) {
                map.addProperty(String.valueOf(city.id), city.displayName());
            }
        }
        return map.toString();
    }

    private City findCity(String name) {
        for (City city : cities) {
            if (city.name.equalsIgnoreCase(name) || city.displayName().equalsIgnoreCase(name)) {
                return city;
            }
        }
        return null;
    }

    private City cityById(String id) {
        for (City city : cities) {
            if (String.valueOf(city.id).equals(id)) {
                return city;
            }
        }
        throw new IllegalArgumentException("unknown city id " + id);
    }

    private Reply save(String userKey, Map<String, String> params) {
        Profile old = profiles.get(userKey);
        Profile profile = new Profile();
        profile.birthDate = LocalDate.parse(params.get("birthDate"));
        profile.birthTime = params.get("birthTime");
        profile.birthTimeSpecified = !params.containsKey("birthTimeUnknown");
        profile.birthCity = params.containsKey("birthCityId") ? cityById(params.get("birthCityId")) : null;
        profile.currentCity = params.containsKey("currentCityId") ? cityById(params.get("currentCityId")) : null;
        profile.createdDate = old != null ? old.createdDate : LocalDate.now().toString();
        profiles.put(userKey, profile);
        return new Reply(200, "OK");
    }

    private String profileJson(Profile profile) {
        JsonObject json = new JsonObject();
        if (profile != null) {
            json.add("birthCity", gson.toJsonTree(profile.birthCity));
            json.add("currentCity", gson.toJsonTree(profile.currentCity));
            json.addProperty("birthDate", profile.birthDate.toString());
            json.addProperty("birthTime", profile.birthTime);
            json.addProperty("isBirthTimeSpecified", profile.birthTimeSpecified);
            json.addProperty("createdDate", profile.createdDate);
        }
        return json.toString();
    }

    private Reply days(Profile profile, Map<String, String> params, boolean cycle) {
        if (profile == null) {
            return error(400, "no profile saved");
        }
        LocalDate start = day(params.get("startDate"));
        LocalDate end = day(params.get("endDate"));
        if (cycle && params.containsKey("fertilityStartDate")) {
            LocalDate fertilityStart = day(params.get("fertilityStartDate"));
            LocalDate fertilityEnd = day(params.get("fertilityEndDate"));
            start = fertilityStart.isAfter(start) ? fertilityStart : start;
            end = fertilityEnd.isBefore(end) ? fertilityEnd : end;
        }
        JsonArray days = new JsonArray();
        YearMonth lastMonth = null;
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
            long n = Math.floorMod(d.toEpochDay() - profile.birthDate.toEpochDay(), 9L);
            if (cycle ? (n == 0 || n == 4) : (n == 0 && !YearMonth.from(d).equals(lastMonth))) {
                lastMonth = YearMonth.from(d);
                int s = d.getDayOfMonth() + profile.birthDate.getDayOfMonth();
                JsonObject day = new JsonObject();
                day.addProperty("date", d + " 00:00:00");
                day.addProperty("type", n == 0 ? "primary" : "secondary");
                day.addProperty("rate", n == 0 ? 5 : 2);
                day.addProperty("potentialSunSign", sunSign(d.plusDays(266)));
                day.addProperty("genderProbability", 50 + 5 * (s % 10));
                day.addProperty("gender", s % 2 == 0 ? "female" : "male");
                days.add(day);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("version", "2.0");
        reply.add("days", days);
        return new Reply(200, reply.toString());
    }

    /** Zodiac sign, 0 Aries .. 11 Pisces; the sign beginning in month m starts on day SIGN_START[m - 1]. */
    private static final int[] SIGN_START = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};

    private static int sunSign(LocalDate date) {
        int month = date.getMonthValue();
        return date.getDayOfMonth() >= SIGN_START[month - 1] ? (month + 9) % 12 : (month + 8) % 12;
    }

    /** "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" to its day. */
    private static LocalDate day(String text) {
        return LocalDate.parse(text.substring(0, 10));
    }

    private static Reply error(int status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("reason", status);
        json.addProperty("message", message);
        return new Reply(status, json.toString());
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static List<City> loadCities() {
        List<City> list = new ArrayList<City>();
        try (InputStream in = ProfileServer.class.getResourceAsStream("cities.tsv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t");
                City city = new City();
                city.id = Integer.parseInt(f[0]);
                city.name = f[1];
                city.regionName = f[2];
                city.countryName = f[3];
                city.countryCode = f[4];
                city.continentName = f[5];
                city.timeZone = f[6];
                city.latitude = Double.parseDouble(f[7]);
                city.longitude = Double.parseDouble(f[8]);
                list.add(city);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return list;
    }
}
