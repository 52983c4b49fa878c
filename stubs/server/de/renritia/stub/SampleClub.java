/*
 * Part of the stand-in for the club's server (see ClubServer): the data of one small sample club,
 * TuS Tustengern, as the app reads it. Settings, league data (its games dated relative to the day
 * they are served), the news feed, the result-service accounts and the games' visitor capacity.
 */
package de.renritia.stub;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SampleClub {

    static final String SLUG = "tustengern";
    public static final String LAST_MODIFIED = "2026-01-01T00:00";
    static final String USER = "scorer";
    static final String PASSWORD = "secret";
    static final int SEATS_PER_GAME = 6;

    /** Group id → its league ids, as the settings assign them */
    static final Map<String, List<String>> GROUP_LEAGUES = new LinkedHashMap<>();

    static {
        GROUP_LEAGUES.put("G1", Arrays.asList("L100"));
        GROUP_LEAGUES.put("G2", Arrays.asList("L200"));
    }

    /** The images that the settings and squads name */
    static final List<String> IMAGES = Arrays.asList("sponsor_a.png", "sponsor_b.png", "logo_g1.png", "logo_g2.png",
            "background_club.png", "data_from_1.png", "club.png", "gym1.png", "squad_g1.png", "player_7.png",
            "player_9.png", "coach.png", "board_1.png");

    private SampleClub() {
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static List<Object> list(Object... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    static Map<String, Object> settings(String baseUrl) {
        Map<String, Object> s = map(
                "settings_last_modified", LAST_MODIFIED,
                "general_date_format", "dd.MM.yyyy",
                "general_time_format", "HH:mm",
                "news_datetime_format", "dd.MM.yyyy HH:mm",
                "favorites_months_before", 2,
                "favorites_months_after", 3,
                "app_name", "TuS Tustengern",
                "own_club_name", "Tustengern",
                "own_club_name_display", "TuS Tustengern",
                "news_feed_url", baseUrl + "/" + SLUG + "/news",
                "news_feed_base_url", baseUrl + "/" + SLUG + "/",
                "news_feed_date_format", "EEE, dd MMM yyyy HH:mm:ss Z",
                "news_feed_date_locale", "en",
                "show_default_sponsors_in_news", true,
                "enable_result_submission", true,
                "enable_live_ticker_qualification", false,
                "enable_live_ticker_message", true,
                "show_live_ticker_viewers", true,
                "show_judges_in_calendar", true,
                "show_referee_in_calendar", true,
                "show_address_in_calendar", true,
                "show_address_id", false,
                "visitors_enable_registration", 2,
                "visitors_require_email", false,
                "visitors_maximum_additional_persons", 3,
                "visitors_registration_lead_time", 60,
                "visitors_registration_past_time", 30,
                "current_season", 2026,
                "apple_app_id", 123456,
                "squad_active_since_text", "In the club since",
                "settings_time_24hr", true,
                "own_web_site", "https://www.tustengern.example",
                "ticketing_url", "https://tickets.tustengern.example",
                "ticketing_text", "Tickets",
                "management_section_text", "Our club",
                "background_image", "bg_club",
                "sponsors_background_image", "bg_club",
                "sponsors_section_text", "Our sponsors",
                "sponsors_minimum_visibility_ms", 0,
                "show_qualification_link_in_adults", true,
                "imprint_company", "TuS Tustengern e.V.",
                "imprint_address", "Hauptstr. 1, 12345 Tustengern",
                "imprint_represented", "Anna Vorstand",
                "imprint_phone", "+49 123 456789",
                "imprint_email", "info@tustengern.example",
                "imprint_vat", "",
                "imprint_register", "VR 1234",
                "imprint_supervisory", "",
                "imprint_disclaimer", "No liability for linked pages.",
                "imprint_disclaimer_links", "");
        return map(
                "s", s,
                "ls", list(map("id", "L1", "i", "sponsor_a", "u", "https://www.sponsor-a.example", "t", "0"),
                        map("id", "L2", "i", "sponsor_b", "u", "sponsors://S2", "t", "0"),
                        // A link that no group names needs no id
                        map("i", "sponsor_a", "u", "https://www.sponsor-a.example/shop", "t", "0")),
                "ai", list(map("id", "bg_club", "i", "background_club.png", "s", "1", "a", "0.08")),
                "l", list(map("i", "L100", "e", "100", "cn", null, "system", "noservice", "type", "league", "champ", "HVN",
                                "federation", "HVN", "urlpart", "hvn"),
                        map("i", "L200", "e", "200001", "cn", null, "system", "sis", "type", "league", "champ", "HVN",
                                "federation", "HVN", "urlpart", "hvn")),
                "g", list(map("i", "G1", "t", "1st Men", "cnd", "TuS Tustengern", "tl", "logo_g1.png", "ad", true, "lt", true,
                                "sp", 1, "go", 0, "lsp", list("L1", "L2"), "ts", map("i", "sponsor_a", "u", "https://www.sponsor-a.example"),
                                "tba", "bg_club", "vr", map("r", 2, "ps", -20160, "pe", 30), "l", list(map("p", 0))),
                        map("i", "G2", "t", "1st Women", "cnd", "TuS Tustengern", "tl", "logo_g2.png", "ad", true, "lt", true,
                                "sp", 1, "go", 0, "lsp", list("L2"), "ts", null, "tba", "bg_club", "vr", null, "l", list(map("p", 1)))),
                "sp", list(map("id", "S1", "i", "sponsor_a", "d", "Sponsor A", "u", "https://www.sponsor-a.example", "e", "", "f", "", "p", ""),
                        map("id", "S2", "i", "sponsor_b", "d", "Sponsor B", "u", "https://www.sponsor-b.example", "e", "", "f", "", "p", "")),
                "lsp", list("L1"),
                "f", files(),
                "m", map("i", map("f", "club.png", "l", "1"),
                        "d", list(map("l", "Founded", "b", "1920"), map("l", "Members", "b", "450")),
                        "c", map("0", map("t", "Board", "e", list(advisor("1", "Anna Vorstand", "board_1.png", "+49 123 1", "anna@tustengern.example"))),
                                "1", map("t", "Extended board", "e", list(advisor("2", "Bernd Kasse", "", "+49 123 2", ""))),
                                "2", map("t", "Referees", "e", list(advisor("3", "Rita Pfiff", "", "", "rita@tustengern.example"))),
                                "90", map("t", "Gyms", "e", list(map("t", "Sporthalle Tustengern", "s", "Main hall", "st", "Hauptstr. 1",
                                        "z", "12345", "c", "Tustengern", "d", "Parking behind the hall", "i", map("f", "gym1.png", "l", "1")))))));
    }

    private static Map<String, Object> files() {
        Map<String, Object> files = new LinkedHashMap<>();
        for (String image : Arrays.asList("sponsor_a.png", "sponsor_b.png", "logo_g1.png", "logo_g2.png", "background_club.png", "data_from_1.png")) {
            files.put(image, map("l", "1"));
        }
        return files;
    }

    static Map<String, Object> player(String number, String name, String position, String image) {
        return map("nu", number, "na", name, "g", "m", "p", position, "i", image.isEmpty() ? "" : map("f", image, "l", "1"),
                "ni", "", "b", "1998", "bp", "Tustengern", "ms", "", "ha", "r", "s", "1.85", "w", "82", "n", "German",
                "a", "2015", "c", "2027", "r", "", "ga", "", "h", "", "l", "", "m", "", "go", "42");
    }

    static Map<String, Object> advisor(String number, String name, String image, String phone, String email) {
        Map<String, Object> advisor = player(number, name, "", image);
        advisor.put("ha", "");
        advisor.put("ph", phone);
        advisor.put("mo", "");
        advisor.put("em", email);
        advisor.put("ed", "Coaching licence B");
        return advisor;
    }

    /**
     * The date and time a number of days from today, as the league data writes it.
     */
    static String day(int offset, LocalTime time) {
        ZonedDateTime date = ZonedDateTime.of(LocalDate.now().plusDays(offset), time, ZoneId.systemDefault());
        return date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
    }

    public static String day(int offset, String time) {
        return day(offset, LocalTime.parse(time));
    }

    static Map<String, Object> game(String no, String id, String date, String home, String guest, int sH, int sG, int hH, int hG) {
        return map("g", no, "id", id, "d", date, "tH", home, "tG", guest, "sH", sH, "sG", sG, "hH", hH, "hG", hG,
                "cH", points(sH, sG), "cG", points(sG, sH), "a", "A1", "r", "nna", "j", "Timekeeper Team",
                "m", Integer.parseInt(no) % 100, "i", "");
    }

    /** Points of a finished game; none for a game not played yet */
    private static int points(int own, int other) {
        return own + other == 0 ? 0 : own > other ? 2 : own == other ? 1 : 0;
    }

    static Map<String, Object> scorer(String name, String goals, String team) {
        return map("n", name, "g", goals, "t", team, "gA", "", "gPn", "1", "gPP", "50.0", "c", "", "cA", "", "tP", "1", "tPA", "", "a", "1");
    }

    /**
     * The league data. Results lie in the past; the schedule holds a game of yesterday without a
     * result, one that started an hour ago and two still to come.
     */
    static Map<String, Object> league() {
        LocalTime anHourAgo = LocalTime.now().minusHours(1).withSecond(0).withNano(0);
        if (LocalTime.now().getHour() < 1) {
            anHourAgo = LocalTime.of(0, 0);
        }
        Map<String, Object> teams100 = map("1", "TuS Tustengern", "2", "SC Gast", "3", "HSG Nord", "4", "TV Sued");
        Map<String, Object> r1 = game("101", "9001", day(-14, "18:00"), "1", "2", 30, 25, 15, 12);
        r1.put("gs", list(scorer("Max Mustermann", "9", "1"), scorer("Tim Torjäger", "7", "1"), scorer("Gustav Gast", "8", "2")));
        Map<String, Object> r2 = game("102", "9002", day(-7, "19:30"), "3", "1", 27, 27, 13, 14);
        r2.put("gs", list(scorer("Max Mustermann", "6", "1"), scorer("Nils Nord", "10", "3")));
        Map<String, Object> l100 = map("n", "Landesliga", "pro", 1, "rel", 1, "t", teams100,
                "a", list(map("i", "A1", "n", "Sporthalle Tustengern", "s", "Hauptstr. 1", "c", "12345 Tustengern")),
                "st", list(standing("1", "1", 3, 5, 3, 2, 0, 1, 0, 84, 70, "+14", 5, 1),
                        standing("2", "3", 3, 5, 2, 1, 1, 0, 1, 80, 76, "+4", 4, 2),
                        standing("3", "2", 3, 5, 1, 0, 1, 0, 2, 70, 77, "-7", 1, 3),
                        standing("4", "4", 3, 5, 0, 0, 0, 1, 2, 66, 77, "-11", 0, 4)),
                "r", list(r1, r2),
                "sc", list(game("103", "9003", day(-1, "18:00"), "1", "4", 0, 0, 0, 0),
                        game("104", "9004", day(0, anHourAgo), "2", "1", 0, 0, 0, 0),
                        game("105", "9005", day(7, "17:00"), "1", "3", 0, 0, 0, 0),
                        game("106", "9006", day(14, "16:00"), "4", "1", 0, 0, 0, 0)));
        Map<String, Object> teams200 = map("11", "TuS Tustengern", "12", "SV West", "13", "TSG Ost");
        Map<String, Object> l200 = map("n", "Oberliga Women", "pro", 1, "rel", 0, "t", teams200,
                "a", list(map("i", "A1", "n", "Sporthalle Tustengern", "s", "Hauptstr. 1", "c", "12345 Tustengern")),
                "st", list(standing("1", "12", 2, 4, 2, 2, 0, 0, 0, 50, 40, "+10", 4, 0),
                        standing("2", "11", 2, 4, 1, 1, 0, 1, 0, 45, 46, "-1", 2, 2),
                        standing("3", "13", 2, 4, 1, 0, 0, 1, 0, 40, 49, "-9", 0, 4)),
                "r", list(game("201", "9101", day(-10, "16:00"), "11", "12", 20, 24, 9, 12)),
                "sc", list(game("202", "9102", day(5, "16:00"), "13", "11", 0, 0, 0, 0)));
        Map<String, Object> keeper = player("1", "Karl Keeper", "TW", "");
        // A side that the app has no text for
        keeper.put("ha", "both");
        Map<String, Object> squad = map("i", map("f", "squad_g1.png", "l", "1"), "g", "m",
                "d", "Our first men's team plays in the Landesliga.", "t", "Tue and Thu 19:00", "c", "coach@tustengern.example",
                "p", list(player("7", "Max Mustermann", "RL", "player_7.png"), player("9", "Tim Torjäger", "KM", "player_9.png"),
                        keeper),
                "s", list(advisor("T1", "Chris Coach", "coach.png", "+49 123 3", "coach@tustengern.example")),
                "gs", list(scorer("Max Mustermann", "15", ""), scorer("Tim Torjäger", "7", "")));
        Map<String, Object> teams300 = map("21", "TuS Tustengern", "22", "JSG Nord");
        Map<String, Object> l300 = map("n", "A Youth League", "pro", 1, "rel", 0, "t", teams300,
                "a", list(map("i", "A1", "n", "Sporthalle Tustengern", "s", "Hauptstr. 1", "c", "12345 Tustengern")),
                "st", list(standing("1", "21", 1, 2, 1, 1, 0, 0, 0, 30, 20, "+10", 2, 0),
                        standing("2", "22", 1, 2, 0, 0, 0, 1, 0, 20, 30, "-10", 0, 2)),
                "r", list(game("301", "9201", day(-3, "11:00"), "21", "22", 30, 20, 15, 10)),
                "sc", list(game("302", "9202", day(11, "11:00"), "22", "21", 0, 0, 0, 0)));
        Map<String, Object> l400 = map("n", "B Youth League", "pro", 1, "rel", 0, "t", map("31", "TuS Tustengern", "32", "HSG Nord"),
                "a", list(map("i", "A1", "n", "Sporthalle Tustengern", "s", "Hauptstr. 1", "c", "12345 Tustengern")),
                "st", list(standing("1", "32", 1, 2, 1, 1, 0, 0, 0, 25, 22, "+3", 2, 0),
                        standing("2", "31", 1, 2, 0, 0, 0, 1, 0, 22, 25, "-3", 0, 2)),
                "r", list(game("401", "9301", day(-4, "12:00"), "32", "31", 25, 22, 12, 11)), "sc", list());
        return map("s", LAST_MODIFIED,
                "q2", list(map("i", "Q1", "n", "A Youth", "cnd", "", "sp", 1, "l", list(map("i", "L300", "e", "300", "cn", "",
                        "system", "noservice", "type", "league", "champ", "HVN", "federation", "HVN", "urlpart", "hvn"))),
                        map("i", "Q2", "n", "B Youth", "cnd", "", "sp", 1, "l", list(map("i", "L400", "e", "400", "cn", "",
                        "system", "noservice", "type", "league", "champ", "HVN", "federation", "HVN", "urlpart", "hvn")))),
                "g", map("G1", map("q", list(map("Promotion", "Place 1"), map("Relegation", "Place 4")), "sq", squad), "G2", map(), "Q1", map(), "Q2", map()),
                "l", map("L100", l100, "L200", l200, "L300", l300, "L400", l400));
    }

    private static Map<String, Object> standing(String place, String team, int played, int total, int wins, int draws,
            int losses, int unused, int unused2, int goalsFor, int goalsAgainst, String difference, int plus, int minus) {
        return map("p", place, "t", team, "gP", String.valueOf(played), "gO", String.valueOf(total), "w", String.valueOf(wins),
                "d", String.valueOf(draws), "l", String.valueOf(losses), "gS", goalsFor, "gT", goalsAgainst, "gD", difference,
                "sP", plus, "sM", minus);
    }

    /**
     * Game number → game id, league id and start, from the league data.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> games() {
        Map<String, Map<String, Object>> games = new LinkedHashMap<>();
        Map<String, Object> leagues = (Map<String, Object>) league().get("l");
        for (Map.Entry<String, Object> league : leagues.entrySet()) {
            Map<String, Object> data = (Map<String, Object>) league.getValue();
            List<Object> all = new ArrayList<>((List<Object>) data.get("r"));
            all.addAll((List<Object>) data.get("sc"));
            for (Object game : all) {
                Map<String, Object> g = new LinkedHashMap<>((Map<String, Object>) game);
                g.put("league", league.getKey());
                games.put(league.getKey() + "/" + g.get("g"), g);
            }
        }
        return games;
    }

    /**
     * The line-ups of a game for the live ticker: the club's squad, or two players of another
     * team; the home side's officials and the guest side's reserves.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> roster(String league, String gameNo) {
        Map<String, Object> game = games().get(league + "/" + gameNo);
        if (game == null) {
            return null;
        }
        Map<String, Object> teams = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) league().get("l")).get(league)).get("t");
        return map("p", map("h", lineUp((String) teams.get(game.get("tH"))), "g", lineUp((String) teams.get(game.get("tG")))),
                "st", map("h", list(map("nu", "A", "na", "Chris Coach", "p", "")), "g", list(map("nu", "R", "na", "Rudi Reserve", "p", ""))));
    }

    private static List<Object> lineUp(String team) {
        if ("TuS Tustengern".equals(team)) {
            return list(map("nu", "1", "na", "Karl Keeper", "p", "TW"), map("nu", "7", "na", "Max Mustermann", "p", "AW"),
                    map("nu", "9", "na", "Tim Torjäger", "p", "AG"));
        }
        // A guest player without a shirt number
        return list(map("nu", "12", "na", team + " Keeper", "p", "TW"), map("nu", "4", "na", team + " Player", "p", "AG"),
                map("nu", "", "na", team + " Guest", "p", ""));
    }

    static String news() {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:app=\"https://tustengern.example/app\">\n"
                + "<channel><title>TuS Tustengern</title><link>https://www.tustengern.example</link><description>News</description>\n");
        String[][] items = {
                { "n1", "Derby win", "A great evening in our hall.", "<p>Our men won the derby <b>30:25</b>.</p>", "Men", "sponsor_a" },
                { "n2", "New training times", "From next week the women train on Fridays.", "<p>Training is now on <i>Fridays</i> at 18:00.</p>", "Women", "" },
                { "n3", "Annual meeting", "All members are invited.", "<p>The annual meeting takes place in the club house.</p>", "Club", "" } };
        DateTimeFormatter pubDate = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.ENGLISH);
        for (int i = 0; i < items.length; i++) {
            String[] item = items[i];
            rss.append("<item><guid>").append(item[0]).append("</guid><title>").append(item[1]).append("</title>")
                    .append("<description><![CDATA[").append(item[2]).append("]]></description>")
                    .append("<content:encoded><![CDATA[").append(item[3]).append("]]></content:encoded>")
                    .append("<pubDate>").append(ZonedDateTime.now().minusDays(i * 3L).withNano(0).format(pubDate)).append("</pubDate>")
                    .append("<author>Press team</author><link>https://www.tustengern.example/news/").append(item[0]).append("</link>")
                    .append("<app:linkText>Read more</app:linkText><app:category>").append(item[4]).append("</app:category>")
                    .append("<app:sponsor>").append(item[5]).append("</app:sponsor></item>\n");
        }
        return rss.append("</channel></rss>\n").toString();
    }
}
