/*
 * Stand-in for the club's server, which can't be had here: a small working replacement on the
 * JDK's HTTP server, listening on localhost. It serves the sample club of SampleClub (settings,
 * files, league data, news feed) and keeps in memory what the app sends it: live-ticker events,
 * tickerers and admin requests, submitted results, visitor bookings and push registrations.
 * Run it as a program (port as the first argument, 8090 by default) or start it from a test.
 */
package de.renritia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public class ClubServer {

    public static final int DEFAULT_PORT = 8090;

    private final HttpServer server;
    private final String baseUrl;

    // Live ticker: per league/game number
    private final Map<String, Ticker> tickers = new HashMap<>();
    private int nextEventId = 1;
    /** client → requested admin name and team */
    public final Map<String, String> adminRequests = new LinkedHashMap<>();
    /** league/game number → submitted result "sH:sG (hH:hG)" */
    public final Map<String, String> results = new LinkedHashMap<>();
    /** league/game number → bookings */
    private final Map<String, List<Booking>> bookings = new HashMap<>();
    private int nextBookingId = 1;
    /** client → token and notification preferences */
    public final Map<String, Map<String, String>> registrations = new LinkedHashMap<>();
    /** league/game number → the new date of a game that was moved */
    public final Map<String, String> moves = new LinkedHashMap<>();
    /** league/game number → the address ID of a hall that a game was moved to */
    public final Map<String, String> halls = new LinkedHashMap<>();
    /** Every game of the season is played: the league data holds results and no fixtures */
    public volatile boolean seasonOver;
    /** query parameters of the league requests that carried statistics */
    public final List<Map<String, String>> statistics = new ArrayList<>();
    /** League requests that have come in, answered or not */
    public final AtomicInteger leagueRequests = new AtomicInteger();
    /** League answers wait until it is open: a test holds a download under way */
    public volatile CountDownLatch leagueAnswers = new CountDownLatch(0);

    public ClubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        baseUrl = "http://localhost:" + port;
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ClubServer server = new ClubServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.start();
        System.out.println("Club server stand-in on " + server.baseUrl + "/" + SampleClub.SLUG + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static class Ticker {
        final List<Map<String, Object>> events = new ArrayList<>();
        final List<Map<String, Object>> deleted = new ArrayList<>();
        final Map<String, Long> viewers = new HashMap<>();
        String tickerer;
        int sH, sG, hH, hG;
        boolean finished;
    }

    private static class Booking {
        int id;
        String client;
        List<String> names = new ArrayList<>();
        List<String> seats = new ArrayList<>();
        boolean visited;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (path.length != 3 || !SampleClub.SLUG.equals(path[1])) {
                send(exchange, 404, "");
                return;
            }
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            Map<String, String> body = "POST".equals(exchange.getRequestMethod())
                    ? parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : new HashMap<>();
            switch (path[2]) {
                case "settings":
                    sendGzip(exchange, Json.write(SampleClub.settings(baseUrl)));
                    break;
                case "league":
                    leagueRequests.incrementAndGet();
                    try {
                        leagueAnswers.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    if (query.containsKey("client")) {
                        statistics.add(query);
                    }
                    sendGzip(exchange, Json.write(rescheduled(SampleClub.league())));
                    break;
                case "files":
                    sendFile(exchange, query.get("dir"), query.get("name"));
                    break;
                case "news":
                    exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
                    send(exchange, 200, SampleClub.news());
                    break;
                case "liveticker":
                    liveTicker(exchange, "POST".equals(exchange.getRequestMethod()) ? body : query);
                    break;
                case "addscore":
                    addScore(exchange, body);
                    break;
                case "contactdata":
                    contactData(exchange, query, body);
                    break;
                case "notification":
                    notification(exchange, query, body);
                    break;
                default:
                    send(exchange, 404, "");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e));
        }
    }

    /**
     * Moves a game to another date: the league data serves the new one from then on.
     */
    public synchronized void moveGame(String league, String gameNo, String isoDate) {
        moves.put(league + "/" + gameNo, isoDate);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> rescheduled(Map<String, Object> data) {
        for (Map.Entry<String, Object> league : ((Map<String, Object>) data.get("l")).entrySet()) {
            Map<String, Object> games = (Map<String, Object>) league.getValue();
            if (seasonOver) {
                games.put("sc", new ArrayList<>());
            }
            for (String list : new String[] { "r", "sc" }) {
                for (Object game : (List<Object>) games.get(list)) {
                    String key = league.getKey() + "/" + ((Map<String, Object>) game).get("g");
                    String moved = moves.get(key);
                    if (moved != null) {
                        ((Map<String, Object>) game).put("d", moved);
                    }
                    String hall = halls.get(key);
                    if (hall != null) {
                        ((Map<String, Object>) game).put("a", hall);
                    }
                }
            }
        }
        return data;
    }

    // ---------------------------------------------------------------------------------------
    // Files

    private void sendFile(HttpExchange exchange, String directory, String name) throws IOException {
        if (name == null || !SampleClub.IMAGES.contains(name)) {
            send(exchange, 404, "");
            return;
        }
        // A plain placeholder: one solid colour per image name
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Color colour = new Color(Math.abs(name.hashCode()) % 0xFFFFFF);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, png.toByteArray());
    }

    // ---------------------------------------------------------------------------------------
    // Live ticker

    private Ticker ticker(String league, String game) {
        return tickers.computeIfAbsent(league + "/" + game, key -> new Ticker());
    }

    private static long now() {
        return Instant.now().getEpochSecond();
    }

    private void liveTicker(HttpExchange exchange, Map<String, String> params) throws IOException {
        String client = params.get("client");
        String mode = params.containsKey("action") ? params.get("action") : params.getOrDefault("mode", "");
        switch (mode) {
            case "get":
            case "head":
                tickerRead(exchange, client, params.get("league"), params.get("game"), parseLong(params.get("ts")));
                break;
            case "control":
                ticker(params.get("league"), params.get("game")).tickerer = client;
                send(exchange, 200, "");
                break;
            case "schedule":
                tickerScores(exchange, params.get("group"));
                break;
            case "post":
                tickerPost(exchange, client, params);
                break;
            case "delete":
                tickerDelete(exchange, client, (int) parseLong(params.get("id")));
                break;
            case "request":
                adminRequests.put(client, params.get("name") + "|" + params.get("team"));
                send(exchange, 200, "");
                break;
            case "status":
                send(exchange, adminRequests.containsKey(client) ? 202 : 404, "");
                break;
            default:
                send(exchange, 400, "");
        }
    }

    private void tickerRead(HttpExchange exchange, String client, String league, String game, long since) throws IOException {
        Ticker ticker = ticker(league, game);
        long now = now();
        ticker.viewers.put(client, now);
        ticker.viewers.values().removeIf(seen -> seen < now - 60);
        List<Object> events = new ArrayList<>();
        for (Map<String, Object> event : ticker.events) {
            if ((Long) event.get("ts") >= since) {
                events.add(0, event);
            }
        }
        List<Object> deleted = new ArrayList<>();
        for (Map<String, Object> event : ticker.deleted) {
            if ((Long) event.get("ts") >= since) {
                deleted.add(event);
            }
        }
        Map<String, Object> lt = SampleClub.map("sH", ticker.sH, "sG", ticker.sG, "hH", ticker.hH, "hG", ticker.hG,
                "f", ticker.finished, "r", !ticker.finished, "tx", true, "v", ticker.viewers.size(),
                "ti", ticker.tickerer == null || ticker.tickerer.equals(client) ? null : "Tickerer " + ticker.tickerer.substring(0, Math.min(4, ticker.tickerer.length())),
                "t", now, "a", events, "d", deleted);
        Map<String, Object> roster = SampleClub.roster(league, game);
        if (roster != null) {
            lt.putAll(roster);
        }
        send(exchange, 200, Json.write(SampleClub.map("lt", lt)));
    }

    private void tickerPost(HttpExchange exchange, String client, Map<String, String> params) throws IOException {
        Ticker ticker = ticker(params.get("league"), params.get("game"));
        // The first to send becomes the tickerer; another one has to take over first
        if (ticker.tickerer == null) {
            ticker.tickerer = client;
        } else if (!ticker.tickerer.equals(client)) {
            send(exchange, 403, "");
            return;
        }
        int type = (int) parseLong(params.get("type"));
        // Goals, penalty goals and half-time carry the score
        if (type == 1 || type == 7 || type == 15) {
            ticker.sH = (int) parseLong(params.get("sH"));
            ticker.sG = (int) parseLong(params.get("sG"));
        }
        if (type == 7) {
            ticker.hH = ticker.sH;
            ticker.hG = ticker.sG;
        } else if (type == 8) {
            ticker.finished = true;
        }
        int id = nextEventId++;
        ticker.events.add(SampleClub.map("i", id, "ty", type, "h", (int) parseLong(params.get("period")), "ti", (int) parseLong(params.get("time")),
                "sH", ticker.sH, "sG", ticker.sG, "ts", now(), "te", emptyToNull(params.get("team")), "m", emptyToNull(params.get("text")),
                "p", emptyToNull(params.get("player")), "mp", emptyToNull(params.get("lineup"))));
        send(exchange, 200, String.valueOf(id));
    }

    private void tickerDelete(HttpExchange exchange, String client, int id) throws IOException {
        for (Ticker ticker : tickers.values()) {
            for (Map<String, Object> event : ticker.events) {
                if ((Integer) event.get("i") == id) {
                    if (!client.equals(ticker.tickerer)) {
                        send(exchange, 403, "");
                        return;
                    }
                    ticker.events.remove(event);
                    ticker.deleted.add(SampleClub.map("i", id, "ts", now()));
                    // The score goes back to that of the latest goal or penalty goal left
                    ticker.sH = 0;
                    ticker.sG = 0;
                    for (Map<String, Object> left : ticker.events) {
                        if ((Integer) left.get("ty") == 1 || (Integer) left.get("ty") == 15) {
                            ticker.sH = (Integer) left.get("sH");
                            ticker.sG = (Integer) left.get("sG");
                        }
                    }
                    send(exchange, 200, "");
                    return;
                }
            }
        }
        send(exchange, 404, "");
    }

    private void tickerScores(HttpExchange exchange, String group) throws IOException {
        Map<String, Object> leagues = new LinkedHashMap<>();
        for (Map<String, Object> game : SampleClub.games().values()) {
            String league = (String) game.get("league");
            boolean inGroup = group == null || group.isEmpty() || SampleClub.GROUP_LEAGUES.getOrDefault(group, List.of()).contains(league);
            Ticker ticker = tickers.get(league + "/" + game.get("g"));
            if (inGroup && ticker != null && !ticker.events.isEmpty()) {
                @SuppressWarnings("unchecked")
                List<Object> scores = (List<Object>) leagues.computeIfAbsent(league, key -> new ArrayList<>());
                scores.add(SampleClub.map("id", game.get("id"), "sH", ticker.sH, "sG", ticker.sG));
            }
        }
        send(exchange, 200, Json.write(SampleClub.map("lt", leagues)));
    }

    // ---------------------------------------------------------------------------------------
    // Results

    private void addScore(HttpExchange exchange, Map<String, String> body) throws IOException {
        if (!SampleClub.USER.equals(body.get("user")) || !SampleClub.PASSWORD.equals(body.get("password"))) {
            send(exchange, 401, "");
            return;
        }
        String game = body.get("league") + "/" + body.get("game");
        if (!SampleClub.games().containsKey(game)) {
            send(exchange, 404, "");
            return;
        }
        if (results.containsKey(game)) {
            send(exchange, 422, "");
            return;
        }
        results.put(game, body.get("sH") + ":" + body.get("sG") + " (" + body.get("hH") + ":" + body.get("hG") + ")");
        send(exchange, 200, "");
    }

    /**
     * The result submitted for a game, as "sH:sG (hH:hG)", or null.
     */
    public synchronized String result(String league, String gameNo) {
        return results.get(league + "/" + gameNo);
    }

    // ---------------------------------------------------------------------------------------
    // Visitor registration

    private void contactData(HttpExchange exchange, Map<String, String> query, Map<String, String> body) throws IOException {
        String action = query.get("action");
        String game = query.get("league") + "/" + query.get("game");
        Map<String, Object> gameData = null;
        for (Map<String, Object> candidate : SampleClub.games().values()) {
            if (game.equals(candidate.get("league") + "/" + candidate.get("id"))) {
                gameData = candidate;
            }
        }
        if (gameData == null) {
            sendJson(exchange, 404, "Unknown game", null);
            return;
        }
        List<Booking> gameBookings = bookings.computeIfAbsent(game, key -> new ArrayList<>());
        int bookingId = (int) parseLong(body.get("booking"));
        Booking booking = null;
        for (Booking b : gameBookings) {
            if (b.id == bookingId) {
                booking = b;
            }
        }
        switch (action) {
            case "preregister_delete":
                if (booking == null) {
                    sendJson(exchange, 404, "Unknown booking", null);
                    return;
                }
                gameBookings.remove(booking);
                sendJson(exchange, 200, String.valueOf(booking.id), SampleClub.map("seats", null, "expiration", null));
                return;
            case "visit":
            case "preregister":
                break;
            default:
                sendJson(exchange, 400, "Unknown action", null);
                return;
        }
        List<String> names = new ArrayList<>();
        names.add(body.getOrDefault("name", ""));
        for (int i = 0; body.containsKey("additional_persons[" + i + "][name]"); i++) {
            names.add(body.get("additional_persons[" + i + "][name]"));
        }
        // A person booked for this game by another booking
        for (int i = 0; i < names.size(); i++) {
            for (Booking other : gameBookings) {
                if (other != booking && other.names.stream().anyMatch(names.get(i)::equalsIgnoreCase)) {
                    sendJson(exchange, 422, String.valueOf(i), null);
                    return;
                }
            }
        }
        int taken = 0;
        for (Booking other : gameBookings) {
            if (other != booking) {
                taken += other.names.size();
            }
        }
        int expiration = hoursUntil((String) gameData.get("d"));
        if (taken + names.size() > SampleClub.SEATS_PER_GAME) {
            sendJson(exchange, 429, String.valueOf(SampleClub.SEATS_PER_GAME - taken), SampleClub.map("seats", null, "expiration", expiration));
            return;
        }
        if (booking == null) {
            booking = new Booking();
            booking.id = nextBookingId++;
            booking.client = query.get("client") != null ? query.get("client") : body.get("client");
            gameBookings.add(booking);
        }
        booking.names = names;
        booking.seats = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            booking.seats.add(seatFor(gameBookings, booking));
        }
        booking.visited |= "visit".equals(action);
        sendJson(exchange, 200, String.valueOf(booking.id), SampleClub.map("seats", new ArrayList<Object>(booking.seats), "expiration", expiration));
    }

    /** The first free seat of the game */
    private static String seatFor(List<Booking> gameBookings, Booking booking) {
        for (int seat = 1; ; seat++) {
            String name = "A" + seat;
            boolean free = true;
            for (Booking b : gameBookings) {
                free &= !b.seats.contains(name);
            }
            if (free) {
                return name;
            }
        }
    }

    private static int hoursUntil(String isoDate) {
        return (int) ((java.time.OffsetDateTime.parse(isoDate).toEpochSecond() - now()) / 3600);
    }

    /**
     * The names booked for a game (by its id), one list per booking, checked-in ones marked "*".
     */
    public synchronized List<List<String>> bookings(String league, String gameId) {
        List<List<String>> names = new ArrayList<>();
        for (Booking booking : bookings.getOrDefault(league + "/" + gameId, List.of())) {
            List<String> entry = new ArrayList<>(booking.names);
            if (booking.visited) {
                entry.add("*");
            }
            names.add(entry);
        }
        return names;
    }

    // ---------------------------------------------------------------------------------------
    // Push registration

    private void notification(HttpExchange exchange, Map<String, String> query, Map<String, String> body) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            if (!"register".equals(query.get("action")) || query.get("client") == null) {
                send(exchange, 400, "");
                return;
            }
            Map<String, String> registration = new LinkedHashMap<>(body);
            registration.put("os", query.get("os"));
            registration.put("id", query.get("id"));
            registrations.put(query.get("client"), registration);
            send(exchange, 200, "");
        } else {
            send(exchange, 200, Json.write(registrations));
        }
    }

    // ---------------------------------------------------------------------------------------
    // HTTP helpers

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return values;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void sendJson(HttpExchange exchange, int status, String message, Object data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, Json.write(SampleClub.map("message", message, "data", data)));
    }

    /** JSON the app gunzips itself: gzip bytes, and no Content-Encoding header */
    private static void sendGzip(HttpExchange exchange, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(exchange, 200, bytes.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
