/*
 * Holds app-wide configuration, read from the stored settings.json and reached through a lazily
 * created singleton. loadSettings copies the keys of the "s" object onto public fields of the same
 * name by reflection. It then builds sponsor links, backgrounds, leagues, groups, sponsors, the
 * dynamic file list and management data; groups look up links, backgrounds and leagues, so those
 * are parsed first. downloadSettings only fetches and stores the JSON, and the new values appear
 * after reload(). downloadFiles then fetches each listed file whose locally recorded stamp differs
 * from the one in the settings.
 */
package de.renritia.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.activity.Application;
import de.renritia.model.Address;
import de.renritia.model.Advisor;
import de.renritia.model.Group;
import de.renritia.model.KeyValue;
import de.renritia.model.MatchData;
import de.renritia.model.SortOrder;
import de.renritia.model.SponsorLink;
import de.renritia.model.SponsorRotation;
import de.renritia.model.Sport;
import de.renritia.model.StringPair;
import de.renritia.model.TeamBackground;
import de.renritia.model.Venue;
import de.tustengern.app.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class Settings {
    /**
     * Set only when a load runs to its end. A failed reload keeps the earlier value, while the
     * fields it had already assigned stay changed.
     */
    private boolean loaded;

    /**
     * Filled from the "f" object: the key is the file name and the value is its "l" stamp, which
     * fileNeedsUpdate compares. Stays null until a loaded file contains a non-empty "f".
     */
    private KeyValue[] files;
    /**
     * Every league of "l" in file order; groups refer to entries by their position in this array.
     */
    private Group.League[] leagues;
    /**
     * Links from "ls" keyed by id, with entries that lack an id stored under "". A later entry
     * with the same id replaces the earlier one. Rebuilt on each load before the groups resolve
     * their loading sponsors through it.
     */
    private HashMap<String, SponsorLink> linksById;
    /**
     * Backgrounds from "ai" keyed by their required "id"; rebuilt on each load before the groups
     * look them up.
     */
    private HashMap<String, TeamBackground> backgroundsById;

    /* Begin game data */
    public Group[] groups;

    /* Begin general settings */
    public int current_season;
    public String squad_active_since_text;
    public String settings_last_modified;
    /**
     * Defaults come from string resources when the object is created; an "s" key with the same
     * name overwrites them.
     */
    public String general_date_format = Application.getInstance().getString(R.string.general_date_format);
    public String general_time_format = Application.getInstance().getString(R.string.general_time_format);
    /**
     * Built from the defaults here and rebuilt at the end of each load, so a loaded date or time
     * format reaches it. An "s" key of this name is therefore always overwritten.
     */
    public String general_datetime_format = general_date_format + " " + general_time_format;
    /**
     * Copies the default combined format once, at creation. It is not rebuilt after loading, so
     * only its own "s" key changes it.
     */
    public String news_datetime_format = general_datetime_format;
    public boolean settings_time_24hr;
    public int favorites_months_before;
    public int favorites_months_after;

    /* Begin application data */
    public String app_name;
    public int apple_app_id;
    public String own_web_site;
    public String own_club_name;
    public String own_club_name_display;
    public String ticketing_url;
    public String ticketing_text;
    public boolean enable_result_submission;
    public boolean enable_live_ticker_qualification;
    public boolean enable_live_ticker_message;
    public boolean show_live_ticker_viewers;
    public boolean show_judges_in_calendar;
    public boolean show_referee_in_calendar;
    public boolean show_address_in_calendar;
    public boolean show_address_id;

    /* Begin news feed settings */
    public String news_feed_base_url;
    public String news_feed_url;
    public String news_feed_date_format;
    public String news_feed_date_locale;
    public boolean show_default_sponsors_in_news;

    /* Begin visitor registration data */
    @SuppressWarnings("CanBeFinal")
    public boolean visitors_require_email;
    /**
     * Any value above zero turns on registration no matter what the groups say. It is also copied
     * into each group's VisitorRegistration while groups are built.
     */
    public int visitors_enable_registration;
    /**
     * Boxed, so a JSON null in "s" can clear it. Passed unchanged into each group's
     * VisitorRegistration.
     */
    public Integer visitors_preregistration_start_time;
    public Integer visitors_preregistration_end_time;
    public int visitors_maximum_additional_persons;
    public int visitors_registration_lead_time;
    public int visitors_registration_past_time;


    /* Begin management/imprint/sections data */
    public MatchData management;
    public String management_section_text;
    /**
     * The app-wide rotation from the top-level "lsp", created with an empty group id.
     */
    public SponsorRotation loadingSponsors;
    public String background_image;
    public String imprint_disclaimer;
    public String imprint_disclaimer_links;
    public String imprint_company;
    public String imprint_represented;
    public String imprint_phone;
    public String imprint_email;
    public String imprint_address;
    public String imprint_vat;
    public String imprint_register;
    public String imprint_supervisory;
    public boolean show_qualification_link_in_adults;

    /* Begin sponsor section web site data */
    public String sponsors_background_image;
    /**
     * Replaced only when the file has "sp"; otherwise the previous load's array stays.
     */
    public SponsorLink[] sponsors;
    public String sponsors_section_text;
    public int sponsors_minimum_visibility_ms;

    /**
     * Read in loadSettings to find the primitive type that matches a boxed JSON value, so that
     * value can be set on a primitive field.
     */
    public static final Map<Class<?>, Class<?>> primitiveTypes = new HashMap<>();
    /**
     * Created on first use by getInstance and then kept for the rest of the process.
     */
    private static Settings instance = null;

    static {
        // Map boxed types to their primitive variant so that parsed values can be assigned to primitive fields
        primitiveTypes.put(Boolean.class, Boolean.TYPE);
        primitiveTypes.put(Byte.class, Byte.TYPE);
        primitiveTypes.put(Short.class, Short.TYPE);
        primitiveTypes.put(Character.class, Character.TYPE);
        primitiveTypes.put(Integer.class, Integer.TYPE);
        primitiveTypes.put(Long.class, Long.TYPE);
        primitiveTypes.put(Float.class, Float.TYPE);
        primitiveTypes.put(Double.class, Double.TYPE);
    }

    /**
     * The first call only creates the instance, and its constructor already loads. Later calls
     * parse the file again into the same object, so fields missing from the new file keep their
     * old values.
     */
    public static void reload() {
        if (instance == null) getInstance();
        else getInstance().loadSettings();
    }

    /**
     * Goes through getInstance, so calling it also triggers the first load.
     */
    public static boolean isLoaded() {
        return getInstance().loaded;
    }

    public static boolean hasSponsors() {
        return getInstance().sponsors != null && getInstance().sponsors.length > 0;
    }

    /**
     * An empty URL counts the same as no feed.
     */
    public static boolean hasNewsFeed() {
        return getInstance().news_feed_url != null && !getInstance().news_feed_url.equals("");
    }

    public static boolean hasManagement() {
        return getInstance().management != null && !getInstance().management.isEmpty();
    }

    public static boolean hasTicketing() {
        return getInstance().ticketing_url != null && !getInstance().ticketing_url.equals("");
    }

    /**
     * A group also enables registration when its minPlayers, read from "r" inside its "vr" object,
     * is above zero.
     */
    public static boolean hasVisitorRegistration() {
        if (getInstance().visitors_enable_registration > 0) return true;
        // Before a load has set the groups, only the global setting counts.
        if (getInstance().groups == null) return false;
        for (Group group : getInstance().groups)
            if (group.visitorRegistration.minPlayers > 0)
                return true;
        return false;
    }

    /**
     * Looks up the links parsed from "ls"; an id that was not listed there gives null.
     */
    public static SponsorLink getSponsorLink(String linkId) {
        if (linkId == null) return null;
        return getInstance().linksById.get(linkId);
    }

    /**
     * The first call creates the instance and parses settings.json on the caller's thread.
     */
    public static Settings getInstance() {
        if (instance == null) instance = new Settings();
        return instance;
    }

    /**
     * Public, so constructing directly gives a separately loaded object that getInstance does not
     * share.
     */
    public Settings() {
        loadSettings();
    }

    /**
     * Any exception stops the remaining steps, is logged and leaves loaded unchanged. Whatever was
     * assigned before the failure stays in place.
     */
    private void loadSettings() {
        try {
            long time = System.currentTimeMillis();

            // Reads the copy that saveSettingsJson stored.
            final String rawSettings = StorageUtils.readFile("settings.json");
            final ObjectMapper mapper = new ObjectMapper();
            // JsonOrgModule lets Jackson produce an org.json JSONObject directly, so everything
            // below works with the org.json API.
            mapper.registerModule(new JsonOrgModule());
            final JSONObject data = mapper.readValue(rawSettings, JSONObject.class);

            JSONArray groupData;
            if (data.has("s")) {
                final JSONObject settings = data.getJSONObject("s");
                // Each key of "s" is matched by name against public fields only; getField cannot
                // reach non-public ones, and such keys are logged.
                Iterator<String> iter = settings.keys();
                while (iter.hasNext()) {
                    final String key = iter.next();
                    Object value = settings.get(key);
                    try {
                        Field field = getClass().getField(key);
                        // A boxed Integer maps to int here, so it can match an int field. For
                        // strings, objects and arrays this is null.
                        Class valueType = primitiveTypes.get(value.getClass());
                        // JSONObject.NULL sets the field to null. On a primitive field that throws
                        // IllegalArgumentException, which is only logged, and the old value
                        // remains.
                        if (value == JSONObject.NULL) {
                            field.set(this, null);
                        } else if (valueType != null && field.getType().equals(valueType) || field.getType().isInstance(value)) {
                            field.set(this, value);
                        } else if (field.getType().equals(String.class)) {
                            field.set(this, value.toString());
                        } else {
                            AppLog.debug(this, "reloadSettings", "Trying to set \"" + value.getClass().getSimpleName() + "\" value for field \"" + key + "\" which is actually of type \"" + field.getType().getSimpleName() + "\"");
                        }
                    } catch (NoSuchFieldException nsfe) {
                        AppLog.debug(this, "reloadSettings", "Trying to access nonexistent field \"" + key + "\"");
                    } catch (SecurityException se) {
                        AppLog.debug(this, "reloadSettings", "Trying to access private field \"" + key + "\"");
                    } catch (IllegalArgumentException ae) {
                        AppLog.debug(this, "reloadSettings", "Invalid value \"" + value + "\" for field \"" + key + "\"");
                    }
                }
            }

            // Load links
            linksById = new HashMap<>();
            // Each entry needs "i" and "u"; a missing key throws and aborts the whole load.
            if (data.has("ls")) {
                groupData = data.getJSONArray("ls");
                for (int i = 0; i < groupData.length(); i++) {
                    JSONObject entry = groupData.getJSONObject(i);
                    // A missing or non-numeric "t" leaves the modifier at 0.
                    int modifier = 0;
                    try {
                        modifier = Integer.parseInt(entry.getString("t"));
                    } catch (JSONException | NumberFormatException ignored) {
                    }
                    // Entries without "id" all share the key "", so each such entry replaces the
                    // one before and only the last stays in the map.
                    String entryId = "";
                    if (entry.has("id")) entryId = entry.getString("id");
                    SponsorLink link = new SponsorLink(entryId, entry.getString("i"), entry.getString("u"), modifier);
                    linksById.put(entryId, link);
                }
            }

            // Load backgrounds
            backgroundsById = new HashMap<>();
            if (data.has("ai")) {
                groupData = data.getJSONArray("ai");
                for (int i = 0; i < groupData.length(); i++) {
                    JSONObject entry = groupData.getJSONObject(i);
                    // A missing or non-numeric "s" keeps offset 0, and a missing or unparsable "a"
                    // keeps alpha at 0.08.
                    int offset = 0;
                    try {
                        offset = Integer.parseInt(entry.getString("s"));
                    } catch (JSONException | NumberFormatException ignored) {
                    }
                    float alpha = 0.08F;
                    try {
                        alpha = Float.parseFloat(entry.getString("a"));
                    } catch (JSONException | NumberFormatException ignored) {
                    }
                    TeamBackground background = new TeamBackground(entry.getString("i"), offset, alpha);
                    // "id" is required here, unlike for links.
                    backgroundsById.put(entry.getString("id"), background);
                }
            }

            // Load leagues
            if (data.has("l")) {
                // Replaced only when "l" exists; otherwise groups keep indexing into the previous
                // load's array.
                groupData = data.getJSONArray("l");
                leagues = new Group.League[groupData.length()];
                for (int i = 0; i < groupData.length(); i++) {
                    leagues[i] = new Group.League();
                    JSONObject subtag = groupData.getJSONObject(i);
                    leagues[i].leagueID = subtag.getString("i");
                    // isNull is true both for a missing key and for JSON null, so either leaves
                    // the League default.
                    if (!subtag.isNull("e")) leagues[i].externalID = subtag.getString("e");
                    if (!subtag.isNull("cn")) leagues[i].clubName = subtag.getString("cn");
                    // Slots 0 to 4 of systemInformation take system, type, champ, federation and
                    // urlpart, in that order.
                    if (!subtag.isNull("system")) leagues[i].systemInformation[0] = subtag.getString("system");
                    if (!subtag.isNull("type")) leagues[i].systemInformation[1] = subtag.getString("type");
                    if (!subtag.isNull("champ")) leagues[i].systemInformation[2] = subtag.getString("champ");
                    if (!subtag.isNull("federation")) leagues[i].systemInformation[3] = subtag.getString("federation");
                    if (!subtag.isNull("urlpart")) leagues[i].systemInformation[4] = subtag.getString("urlpart");
                }
            }

            // Load groups
            if (data.has("g")) {
                // A file without "g" is rejected as an old format. By then "s", links, backgrounds
                // and leagues have already been applied, and loaded stays unset.
                groupData = data.getJSONArray("g");
                groups = new Group[groupData.length()];
                for (int i = 0; i < groupData.length(); i++) {
                    JSONObject entry = groupData.getJSONObject(i);
                    groups[i] = new Group();
                    // "i" is required; every other group key is optional and leaves the Group
                    // default when absent or null.
                    groups[i].groupID = entry.getString("i");
                    if (!entry.isNull("t")) groups[i].teamName = entry.getString("t");
                    if (!entry.isNull("cnd")) groups[i].clubNameDisplay = entry.getString("cnd");
                    if (!entry.isNull("tl")) groups[i].teamLogo = entry.getString("tl");
                    if (!entry.isNull("ad")) groups[i].isAdult = entry.getBoolean("ad");
                    if (!entry.isNull("lt")) groups[i].liveTickerEnabled = entry.getBoolean("lt");
                    // "sp" and "go" are enum ordinals; an out-of-range number throws and aborts
                    // the whole load.
                    if (!entry.isNull("sp")) groups[i].sport = Sport.values()[entry.getInt("sp")];
                    if (!entry.isNull("go")) groups[i].gameOrder = SortOrder.values()[entry.getInt("go")];
                    // Resolved through linksById, which is why links are parsed first; unknown ids
                    // become null slots in the rotation.
                    if (!entry.isNull("lsp")) groups[i].teamLoadingSponsors = parseLoadingSponsors(entry.getJSONArray("lsp"), entry.getString("i"));
                    if (!entry.isNull("ts")) {
                        JSONObject tableLink = entry.getJSONObject("ts");
                        groups[i].tableSponsor = new SponsorLink(tableLink.getString("i"), tableLink.getString("u"));
                    }
                    // An unknown background id gives null, because getTeamBackground only looks it
                    // up in the map.
                    if (!entry.isNull("tba")) groups[i].teamBackground = getTeamBackground(entry.getString("tba"));
                    // Seeded from the global visitor values, which are already set because "s" is
                    // parsed first. "vr" then overrides single values: "r" minPlayers, "ps"
                    // maxPlayers, "pe" deadlineDays.
                    groups[i].visitorRegistration = new Group.VisitorRegistration(visitors_enable_registration, visitors_preregistration_start_time, visitors_preregistration_end_time);
                    if (!entry.isNull("vr")) {
                        JSONObject visitorRegistration = entry.getJSONObject("vr");
                        if (!visitorRegistration.isNull("r")) groups[i].visitorRegistration.minPlayers = visitorRegistration.getInt("r");
                        if (!visitorRegistration.isNull("ps")) groups[i].visitorRegistration.maxPlayers = visitorRegistration.getInt("ps");
                        if (!visitorRegistration.isNull("pe")) groups[i].visitorRegistration.deadlineDays = visitorRegistration.getInt("pe");
                    }
                    if (!entry.isNull("l")) {
                        final JSONArray groupLeagues = entry.getJSONArray("l");
                        groups[i].leagues = new Group.League[groupLeagues.length()];
                        for (int j = 0; j < groupLeagues.length(); j++) {
                            int leagueIndex = groupLeagues.getJSONObject(j).getInt("p");
                            // An index outside the league array, or a file without one, leaves
                            // that slot null.
                            if (leagues != null && leagueIndex >= 0 && leagueIndex < leagues.length) groups[i].leagues[j] = leagues[leagueIndex];
                        }
                    }
                }
            } else throw new Exception("Unable to load old settings file");

            // Load sponsors
            if (data.has("sp")) {
                groupData = data.getJSONArray("sp");
                // Every sponsor needs "i", "d", "u", "e", "f" and "p"; only "id" may be missing
                // and then becomes "".
                sponsors = new SponsorLink[groupData.length()];
                for (int i = 0; i < groupData.length(); i++) {
                    JSONObject sponsor = groupData.getJSONObject(i);
                    String entryId = "";
                    if (sponsor.has("id")) entryId = sponsor.getString("id");
                    SponsorLink link = new SponsorLink(entryId, sponsor.getString("i"), sponsor.getString("d"), sponsor.getString("u"), sponsor.getString("e"), sponsor.getString("f"), sponsor.getString("p"));
                    sponsors[i] = link;
                }
            }

            // Load loading sponsors
            if (data.has("lsp")) loadingSponsors = parseLoadingSponsors(data.getJSONArray("lsp"), "");

            // Load dynamic file list
            if (data.has("f")) {
                // names() returns null for an empty object, and in that case files keeps its
                // previous value.
                final JSONObject dynamicFiles = data.getJSONObject("f");
                final JSONArray filenames = dynamicFiles.names();
                if (filenames != null) {
                    files = new KeyValue[filenames.length()];
                    for (int i = 0; i < filenames.length(); i++) {
                        String fileName = filenames.getString(i);
                        JSONObject fileData = dynamicFiles.getJSONObject(fileName);
                        // Each file object must carry "l", the stamp that downloadFile later
                        // records after a successful fetch.
                        files[i] = new KeyValue(fileName, fileData.getString("l"));
                    }
                }
            }

            // Load management members
            if (data.has("m")) {
                // "i", "d" and "c" must all be present, or the load aborts.
                final JSONObject manageObj = data.getJSONObject("m");
                management = new MatchData();
                JSONArray categoryMembers;
                JSONObject tmpMember;
                // Only an object under "i" fills info. Any other value, such as JSON null, leaves
                // it unset, while a missing "i" throws.
                if (manageObj.get("i").getClass() == JSONObject.class) {
                    tmpMember = manageObj.getJSONObject("i");
                    management.info = new KeyValue(tmpMember.getString("f"), tmpMember.getString("l"));
                }
                // Each notice takes its key from "l" and its value from "b".
                categoryMembers = manageObj.getJSONArray("d");
                management.notices = new StringPair[categoryMembers.length()];
                for (int j = 0; j < categoryMembers.length(); j++) {
                    tmpMember = categoryMembers.getJSONObject(j);
                    management.notices[j] = new StringPair();
                    management.notices[j].key = tmpMember.getString("l");
                    management.notices[j].value = tmpMember.getString("b");
                }
                // Each contact object needs "e"; its "t" title may be absent or null, and then the
                // title is null.
                final JSONObject contactData = manageObj.getJSONObject("c");
                Iterator<String> iter = contactData.keys();
                while (iter.hasNext()) {
                    final String contactId = iter.next();
                    final JSONObject subcontactData = contactData.getJSONObject(contactId);
                    final String contactTitle = subcontactData.isNull("t") ? null : subcontactData.getString("t");
                    final JSONArray entries = subcontactData.getJSONArray("e");
                    // Ids "0", "1", "2" and "90" each fill one title and one list; other ids are
                    // read but dropped.
                    switch (contactId) {
                        case "0":
                            management.venue = contactTitle;
                            management.goals = parseMembers(entries);
                            break;
                        case "1":
                            management.referee = contactTitle;
                            management.cards = parseMembers(entries);
                            break;
                        case "2":
                            management.attendance = contactTitle;
                            management.substitutions = parseMembers(entries);
                            break;
                        case "90":
                            management.date = contactTitle;
                            // Only id "90" is parsed as Venue records through parseContacts; the
                            // other ids use parseMembers.
                            management.penalties = parseContacts(entries);
                            break;
                        default:
                    }
                }
            }

            // Fall back to the app name for missing club names
            if (own_club_name == null) own_club_name = app_name;
            // These fall back to app_name only when absent; if app_name is also missing, they stay
            // null.
            if (own_club_name_display == null) own_club_name_display = app_name;

            // Rebuild the combined date/time format from the loaded settings
            general_datetime_format = general_date_format + " " + general_time_format;

            AppLog.debug(this, "reloadSettings", "Loading settings took " + (System.currentTimeMillis() - time) + "ms to complete");
            // Reached only when every step above succeeded.
            loaded = true;
        } catch (Exception e) {
            AppLog.debug(this, "reloadSettings", "Error loading saved settings");
            e.printStackTrace();
        }
    }

    /**
     * Takes an array of link ids and returns a rotation of the same length, with a null slot for
     * each id missing from linksById. The global rotation passes "" as groupId.
     */
    private SponsorRotation parseLoadingSponsors(JSONArray entries, String groupId) throws JSONException {
        SponsorLink[] loadingSponsorsInternal = new SponsorLink[entries.length()];
        for (int i = 0; i < entries.length(); i++) {
            String entryId = entries.getString(i);
            loadingSponsorsInternal[i] = linksById.get(entryId);
        }
        return new SponsorRotation(loadingSponsorsInternal, groupId);
    }

    /**
     * Returns null when no backgrounds map exists yet, or when the id is not in it.
     */
    public TeamBackground getTeamBackground(String id) {
        if (backgroundsById == null) return null;
        return backgroundsById.get(id);
    }

    /**
     * Creates one Advisor per entry and lets AppUtils.parsePlayer fill it, passing null for its
     * first two arguments.
     */
    private Advisor[] parseMembers(JSONArray subtags) throws JSONException {
        Advisor[] rtc = new Advisor[subtags.length()];
        for (int i = 0; i < subtags.length(); i++) {
            final JSONObject tmpMember = subtags.getJSONObject(i);
            rtc[i] = new Advisor();
            AppUtils.parsePlayer(null, null, rtc[i], tmpMember);
        }
        return rtc;
    }

    /**
     * Every entry needs "t", "s", "st", "z", "c", "d" and "i". The second address line joins "z"
     * and "c" with a space: for example, "10" and "X" give "10 X".
     */
    private Venue[] parseContacts(JSONArray subtags) throws JSONException {
        Venue[] rtc = new Venue[subtags.length()];
        for (int i = 0; i < subtags.length(); i++) {
            final JSONObject tmpMember = subtags.getJSONObject(i);
            rtc[i] = new Venue();
            rtc[i].notes = tmpMember.getString("t");
            rtc[i].code = tmpMember.getString("s");
            rtc[i].address = new Address(null, null, tmpMember.getString("st"), tmpMember.getString("z") + " " + tmpMember.getString("c"));
            rtc[i].status = tmpMember.getString("d");
            // As for management info, only an object under "i" sets contact; other values leave it
            // unset.
            if (tmpMember.get("i").getClass() == JSONObject.class) {
                JSONObject contact = tmpMember.getJSONObject("i");
                rtc[i].contact = new KeyValue(contact.getString("f"), contact.getString("l"));
            }
        }
        return rtc;
    }

    /**
     * Fills the URL template with "tustengern" and allows 10 s to connect and 15 s to read. It
     * gzip-decodes the body and only stores it; the values change after the next reload(). Network
     * errors propagate as IOException.
     */
    public static void downloadSettings() throws IOException {
        AppLog.debug(Settings.class, "retrieveSettings", "Starting to receive settings...");
        final URL url = new URL(String.format(Application.getInstance().getString(R.string.data_url_settings), "tustengern"));
        final URLConnection connection = url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        final String settings = AppUtils.readGzipText(connection.getInputStream());
        AppLog.debug(Settings.class, "retrieveSettings", "Received settings, now processing...");
        saveSettingsJson(settings);
        AppLog.debug(Settings.class, "retrieveSettings", "Finished processing new settings...");
    }

    /**
     * A null body is only logged. Write errors are printed and swallowed, so downloadSettings
     * still logs that it finished.
     */
    private static void saveSettingsJson(String settings) {
        AppLog.debug(Settings.class, "processReceivedSettings", "Processing received settings");
        if (settings != null) {
            try {
                AppLog.debug(Settings.class, "processReceivedSettings", "Saving json file...");
                StorageUtils.writeFile("settings.json", settings);
                AppLog.debug(Settings.class, "processReceivedSettings", "Finished saving json file");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else AppLog.debug(Settings.class, "processReceivedSettings", "No settings received");
    }

    /**
     * Uses the file list from the last load and saves into the default location (a null
     * directory). A failed file does not stop the others, and results are not reported.
     */
    public static void downloadFiles() {
        AppLog.debug(Settings.class, "retrieveFiles", "Starting to receive files...");
        if (getInstance().files == null) {
            AppLog.debug(Settings.class, "retrieveFiles", "No files to process...");
            return;
        }
        for (KeyValue kv : getInstance().files) downloadFile(kv, null);
        AppLog.debug(Settings.class, "retrieveFiles", "Finished processing new files...");
    }

    /**
     * The stored JSON maps each file name to the stamp of its last successful download.
     */
    private static JSONObject loadFileList() {
        return Prefs.getJson(Application.getInstance().getString(R.string.save_file_list));
    }

    private static void saveFileList(final JSONObject fileSaveData) {
        Prefs.putJson(Application.getInstance().getString(R.string.save_file_list), fileSaveData);
    }

    /**
     * Returns true when the file is already current or was just downloaded. Returns false for a
     * null name, a non-200 response, or an I/O or JSON error. The URL template is filled with
     * "tustengern", the directory (or ""), the file name and the density bucket.
     */
    public static boolean downloadFile(KeyValue kv, String directory) {
        if (kv.key == null) return false;
        final String fileName = kv.key;
        AppLog.debug(Settings.class, "retrieveFiles", "Checking if \"" + fileName + "\" needs to be downloaded to folder " + directory);
        if (fileNeedsUpdate(kv, directory)) {
            try {
                final URL url = new URL(String.format(Application.getInstance().getString(R.string.data_url_files), "tustengern", directory != null ? directory : "", kv.key, AppUtils.getDensityBucket()));
                AppLog.debug(Settings.class, "retrieveFiles", "Downloading file from " + url);
                final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != 200) {
                    AppLog.debug(Settings.class, "retrieveFiles", "Request returned status code " + connection.getResponseCode() + ", continuing...");
                    return false;
                }
                // The stamp is recorded only after the copy. An interrupted copy therefore leaves
                // the old or missing stamp, and the next check downloads again.
                StorageUtils.copyStreamToFile(connection.getInputStream(), kv.key, directory);
                JSONObject filesData = loadFileList();
                filesData.put(kv.key, kv.value);
                saveFileList(filesData);
                AppLog.debug(Settings.class, "retrieveFiles", "Successfully received file");
                return true;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false only when the file exists and its stored stamp equals the remote one. A
     * missing file, a missing stamp or a read error all give true. Stamps are keyed by file name
     * alone, so the same name in different directories shares one stamp.
     */
    public static boolean fileNeedsUpdate(KeyValue kv, String directory) {
        if (!StorageUtils.fileExists(kv.key, directory)) return true;
        final JSONObject fileSaveData = loadFileList();
        try {
            if (fileSaveData.has(kv.key)) {
                AppLog.debug(Settings.class,"checkFileNeedsUpdate", "Timestamp: " + fileSaveData.getString(kv.key) + "(local) - " + kv.value + "(remote)");
                return !fileSaveData.getString(kv.key).equals(kv.value);
            } else AppLog.debug(Settings.class,"checkFileNeedsUpdate", "No local file found");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }
}
