/*
 * Static helpers used across the app for several jobs: string and array utilities, device and
 * version queries, and parsing game and player JSON into model objects. They also show a sponsor
 * banner over the loading screen with a minimum-visibility timer, mirror games into the device
 * calendar, and handle dialogs, navigation intents, permissions and HTML links. The sponsor code
 * shares AppState.loadingSponsorShowingTime, where a nonzero value means a banner is being timed.
 * showSponsorLoadingView starts that timer through beginSponsorTimer and hideLoadingScreen clears
 * it through endSponsorTimer, so those calls come in pairs. The calendar code keeps one JSON
 * object in Prefs, keyed by league ID and then game number, that holds each event's ID, date text
 * and description hash.
 */
package de.renritia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import de.renritia.activity.Application;
import de.renritia.core.AppState;
import de.renritia.core.DataCache;
import de.renritia.core.Prefs;
import de.renritia.core.Settings;
import de.renritia.core.StorageUtils;
import de.renritia.liveticker.CalendarPicker;
import de.renritia.model.Address;
import de.renritia.model.Advisor;
import de.renritia.model.ContactData;
import de.renritia.model.Game;
import de.renritia.model.Group;
import de.renritia.model.KeyValue;
import de.renritia.model.Member;
import de.renritia.model.MatchInfo;
import de.renritia.model.Reservation;
import de.renritia.model.Score;
import de.renritia.model.SponsorLink;
import de.renritia.model.SponsorRotation;
import de.renritia.model.Sport;
import de.renritia.model.SportScope;
import de.renritia.model.Tag;
import de.renritia.model.Team;
import de.tustengern.app.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so no instance is ever needed; the shared state it uses
 * lives in AppState, Settings and Prefs.
 */
public class AppUtils {

    /**
     * Builds a new array one element longer than ary, with value at the end, and leaves ary
     * untouched. For {"a","b"} and "c" the result is {"a","b","c"}.
     */
    public static String[] appendToArray(String[] ary, String value) {
        ArrayList<String> keysAsArray = new ArrayList<>(Arrays.asList(ary));
        keysAsArray.add(value);
        return keysAsArray.toArray(new String[keysAsArray.size()]);
    }

    /**
     * Encodes src as form-urlencoded UTF-8, so a space becomes '+'. Any exception, including the
     * one thrown for a null src, is swallowed and null is returned, so callers must check for
     * null.
     */
    public static String urlEncode(String src) {
        try {
            return URLEncoder.encode(src, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reverses urlEncode: '+' becomes a space and %XX sequences are decoded as UTF-8. Malformed
     * input such as a lone '%' throws inside, and that is turned into a null result.
     */
    public static String urlDecode(String src) {
        try {
            return URLDecoder.decode(src, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null or empty input gives an empty string rather than null. Only the first char is changed:
     * "abc" becomes "Abc", while "Abc" is returned as the same instance and "1abc" keeps its text
     * because a digit has no upper case.
     */
    public static String capitalizeFirst(String src) {
        if (src == null || src.length() == 0)
            return "";

        char c = src.charAt(0);
        if (Character.isUpperCase(c))
            return src;

        return Character.toUpperCase(c) + src.substring(1);
    }

    /**
     * Uses the calendar of the default time zone and locale, so the year follows the device
     * settings at the moment of the call.
     */
    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Looks up the app's own package through the Application singleton. A NameNotFoundException is
     * rethrown unchecked, so callers need no try block.
     */
    public static int getVersionCode() {
        try {
            final PackageInfo pInfo = Application.getInstance().getPackageManager().getPackageInfo(Application.getInstance().getPackageName(), 0);
            return pInfo.versionCode;
        } catch (NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Same lookup as getVersionCode, returning the versionName string; a lookup failure also ends
     * in a RuntimeException.
     */
    public static String getVersionName() {
        try {
            final PackageInfo pInfo = Application.getInstance().getPackageManager().getPackageInfo(Application.getInstance().getPackageName(), 0);
            return pInfo.versionName;
        } catch (NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * A non-null app_name from Settings wins, otherwise the app_name string resource is used. An
     * empty configured name is still returned, because only null triggers the fallback.
     */
    public static String getAppName() {
        String customAppName = Settings.getInstance().app_name;
        return customAppName != null ? customAppName : Application.getInstance().getString(R.string.app_name);
    }

    /**
     * Get the name of this device's screen density bucket.
     *
     * @return the "name", "ldpi","mdpi",... or "xxxhdpi" of the bucket
     */
    public static String getDensityBucket() {
        DisplayMetrics metrics = Application.getInstance().getResources().getDisplayMetrics();
        // Only the six exact bucket constants are matched. Any other densityDpi, such as an
        // intermediate value between two buckets, falls through to the empty string.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "mdpi";
            case DisplayMetrics.DENSITY_HIGH:
                return "hdpi";
            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxhdpi";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxhdpi";
        }
        return "";
    }

    /**
     * Returns true as soon as a group with this groupID has a league with this leagueID. Null
     * entries in clubGroups and groups whose leagues array is null are skipped, and several groups
     * with the same ID are each searched. A null clubGroups array throws.
     */
    public static boolean hasLeague(Group[] clubGroups, String groupID, String leagueID) {
        for (Group g : clubGroups) {
            if (g != null && g.groupID.equals(groupID)) {
                if (g.leagues != null) {
                    for (Group.League l : g.leagues) {
                        if (l.leagueID.equals(leagueID))
                            return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Fills an existing Game in place from one JSON game object gg. gameDate supplies the moment,
     * which dfDate and dfTime format separately. The IDs under tH and tG are looked up in teams,
     * and the one under a in addresses, so an unknown ID leaves that field null. Keys g, tH, tG,
     * sH, sG, hH, hG, cH, cG, a and r throw JSONException when absent, while id, e, j, m, i and ve
     * are optional.
     */
    public static void parseGame(Group group, Group.League league, Game game, JSONObject gg, Calendar gameDate, SimpleDateFormat dfDate, SimpleDateFormat dfTime, HashMap<String, Team> teams, HashMap<String, Address> addresses, String nNa, String matchTeam, String clubNameDisplay, String leagueName, boolean isResult) throws JSONException {
        game.gameNo = gg.getString("g");
        if (gg.has("id"))
            game.gameID = gg.getString("id");
        game.date = dfDate.format(gameDate.getTime());
        game.time = dfTime.format(gameDate.getTime());
        // teams.get hands back the Team stored in the map, so the favoriteName written below lands
        // on that shared instance and is seen by every other game that refers to the same team.
        game.homeTeam = teams.get(gg.getString("tH"));
        if (game.homeTeam != null) {
            if (isHomeTeamFavorite(gg, teams, matchTeam, clubNameDisplay)) {
                // The favorite label joins the group's team name and the club display name unless
                // the two are equal. teamName "Men 2" with display name "Club" gives "Men 2 Club",
                // while equal names give "Club " with a trailing space.
                game.homeTeam.favoriteName = (group.teamName.equals(getClubNameDisplay(group)) ? getClubNameDisplay(group) + " " : group.teamName + " " + getClubNameDisplay(group));
                game.isFavorite = true;
            } else {
                game.homeTeam.favoriteName = game.homeTeam.name;
            }
        }
        game.guestTeam = teams.get(gg.getString("tG"));
        if (game.guestTeam != null) {
            if (isGuestTeamFavorite(gg, teams, matchTeam, clubNameDisplay)) {
                game.guestTeam.favoriteName = (group.teamName.equals(getClubNameDisplay(group)) ? getClubNameDisplay(group) + " " : group.teamName + " " + getClubNameDisplay(group));
                game.isFavorite = true;
            } else {
                game.guestTeam.favoriteName = game.guestTeam.name;
            }
        }
        game.group = group;
        game.league = league;
        // Three Score pairs come from three key pairs: sH/sG go into score, hH/hG into
        // halfTimeScore and cH/cG into scores. getGameDetails later checks scores.isZero to decide
        // whether address, judges and referee are listed.
        game.score = new Score(gg.getInt("sH"), gg.getInt("sG"));
        game.halfTimeScore = new Score(gg.getInt("hH"), gg.getInt("hG"));
        game.scores = new Score(gg.getInt("cH"), gg.getInt("cG"));
        game.isResult = isResult;
        game.address = addresses.get(gg.getString("a"));
        game.leagueName = leagueName;
        // If the league's first systemInformation entry is "sis" and the league has an externalID,
        // the game's ID replaces that ID's last three characters with gameNo: "ABC123" with gameNo
        // "45" gives "ABC45". An externalID shorter than three characters makes substring throw.
        // Otherwise the optional key e is used, and externalID keeps its earlier value when e is
        // absent.
        if (league.externalID != null && league.systemInformation != null && "sis".equals(league.systemInformation[0])) {
            game.externalID = league.externalID.substring(0, league.externalID.length() - 3) + game.gameNo;
        } else if (gg.has("e"))
            game.externalID = gg.getString("e");
        // Only the literal "nna" is replaced by the caller's nNa text; any other value, including
        // an empty string, is kept as the referee.
        game.referee = (!gg.getString("r").equals("nna") ? gg.getString("r") : nNa);
        if (gg.has("j"))
            game.judges = gg.getString("j");
        if (gg.has("m"))
            game.matchDay = gg.getInt("m");
        if (gg.has("i"))
            game.info = gg.getString("i");
        // isNull is true both for a missing key and for JSON null, so either case falls back to
        // the group's visitorRegistration.minPlayers, which then requires visitorRegistration to
        // be non-null.
        game.visitorRegistrationEnabled = !gg.isNull("ve") ? gg.getInt("ve") : group.visitorRegistration.minPlayers;
    }

    /**
     * Favorite test for the team whose ID is stored under tH; matchesTeamField holds the matching
     * rules.
     */
    private static boolean isHomeTeamFavorite(JSONObject gg, HashMap<String, Team> teams, String matchTeam, String clubNameDisplay) throws JSONException {
        return matchesTeamField(gg, teams, matchTeam, clubNameDisplay, "tH");
    }

    /**
     * Favorite test for the team whose ID is stored under tG, with the same rules as the home
     * side.
     */
    private static boolean isGuestTeamFavorite(JSONObject gg, HashMap<String, Team> teams, String matchTeam, String clubNameDisplay) throws JSONException {
        return matchesTeamField(gg, teams, matchTeam, clubNameDisplay, "tG");
    }

    /**
     * Tests the team referenced by the key t instead of tH or tG, for JSON objects that carry a
     * single team.
     */
    public static boolean matchesTeamName(JSONObject gg, HashMap<String, Team> teams, String matchTeam, String clubNameDisplay) throws JSONException {
        return matchesTeamField(gg, teams, matchTeam, clubNameDisplay, "t");
    }

    /**
     * True if either side matches. The home check runs first, and the guest check is skipped once
     * the home side has matched.
     */
    public static boolean matchesAnyTeam(JSONObject gg, HashMap<String, Team> teams, String matchTeam, String clubNameDisplay) throws JSONException {
        return isHomeTeamFavorite(gg, teams, matchTeam, clubNameDisplay) || isGuestTeamFavorite(gg, teams, matchTeam, clubNameDisplay);
    }

    /**
     * A leading ^ and/or trailing $ in matchTeam choose how the team's name is compared. With
     * anchors the comparison is against clubNameDisplay, not matchTeam: "^X$" needs the name to
     * equal clubNameDisplay, "^X" needs it to start with clubNameDisplay, and "X$" needs it to end
     * with it. Without anchors the name must contain matchTeam itself. A team ID that is not in
     * the map gives false, and a missing field throws JSONException from getString.
     */
    private static boolean matchesTeamField(JSONObject gg, HashMap<String, Team> teams, String matchTeam, String clubNameDisplay, String field) throws JSONException {
        String id = gg.getString(field);
        if (id != null) {
            Team t = teams.get(id);
            if (t != null) {
                boolean matchStart = matchTeam.startsWith("^"),
                        matchEnd = matchTeam.endsWith("$");
                if (matchStart && matchEnd)
                    return t.name.equals(clubNameDisplay);
                else if (matchStart)
                    return t.name.startsWith(clubNameDisplay);
                else if (matchEnd)
                    return t.name.endsWith(clubNameDisplay);
                else // contains
                    return t.name.contains(matchTeam);
            }
        }
        return false;
    }

    /**
     * Returns the league's own clubName, or the configured own club name when the league has none.
     */
    public static String getClubName(Group.League league) {
        return league.clubName != null ? league.clubName : Settings.getInstance().own_club_name;
    }

    /**
     * Removes one leading ^ and one trailing $, the anchors that matchesTeamField understands.
     * "^Club$" becomes "Club", "Club" is returned unchanged and "^" alone becomes "". A null value
     * throws.
     */
    public static String stripAnchors(String value) {
        if (value.startsWith("^"))
            value = value.substring(1);
        if (value.endsWith("$"))
            value = value.substring(0, value.length() - 1);
        return value;
    }

    /**
     * Group-level display name with the same null fallback as getClubName, here to
     * own_club_name_display; parseGame builds favorite labels from it.
     */
    public static String getClubNameDisplay(Group g) {
        return g.clubNameDisplay != null ? g.clubNameDisplay : Settings.getInstance().own_club_name_display;
    }

    public static boolean isLargeScreen() {
        // SCREENLAYOUT_SIZE_MASK isolates the size class. 4 is the xlarge class, so only
        // extra-large screens pass here, while isMediumScreen's threshold of 3 also admits large
        // ones.
        return (Application.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 4;
    }

    public static boolean isMediumScreen() {
        return (Application.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 3;
    }

    public static boolean isLandscape() {
        // Reads the current configuration, so the answer follows a rotation that has already been
        // applied at the time of the call.
        return Application.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static @NonNull
    Locale getLocale() {
        // Returns the JVM default locale, which reflectFieldsToMap uses for number formatting and
        // getWeblinkAddress for date parsing.
        return Locale.getDefault();
    }

    /**
     * Pads one step per missing char, however long padChar is. appendLeft=true adds padChar at the
     * end and false inserts it at the front: ("7", "0", 3, false) gives "007" and ("7", "0", 3,
     * true) gives "700". With padChar "ab" the same call gives "abab7", five chars long. A string
     * already at targetLength or longer is returned unchanged.
     */
    public static String padString(String string, String padChar, int targetLength, boolean appendLeft) {
        StringBuilder sb = new StringBuilder(string);
        for (int i = string.length(); i < targetLength; i++) {
            if (appendLeft)
                sb.append(padChar);
            else
                sb.insert(0, padChar);
        }
        return sb.toString();
    }

    /**
     * Transform all fields of a class instance into a map.
     *
     * @param container The class instance which shall be converted into a map. All fields of the class have to be public using the construct "public type name", e.g. "public int pivotPos".
     * @param fields    The set of fields which shall be converted from the class instance.
     *                  <p/>
     *                  If the fields contain a dot, the first part of the field will be used to get its corresponding class, and the second part as the field to retrieve.
     *                  E.g. with
     *                  <p/>
     *                  <pre>
     *                      {@code
     *                      public class Game {
     *                          public Address address;
     *                      }
     *                  }
     *                  </pre>
     *                  <p/>
     *                  the field "address.addressID" is used to get the field "addressID" from the Address class.
     * @return A map with all converted fields, keyed by the given field names.
     */
    public static HashMap<String, Object> reflectFieldsToMap(Object container, String[] fields) {
        // Keys in the result are the requested field strings exactly as passed, dotted ones
        // included, so callers look values up by the same text.
        HashMap<String, Object> content = new HashMap<>();

        for (String field : fields) {
            try {

                // clazz starts as the container and is replaced by a nested object only when the
                // field name has a dot. Only the first two dot-separated parts are used, so
                // "a.b.c" reads field b of a.
                Object clazz = container;
                String name = field;
                if (field.contains(".")) {
                    // get the class corresponding to the field, and set the field accordingly
                    String[] parts = field.split("\\.");
                    // getField sees only public fields, inherited ones included. A missing or
                    // non-public name throws, and the catch below stores "-" for this key.
                    clazz = container.getClass().getField(parts[0]).get(container);
                    if (clazz != null) {
                        name = parts[1];
                    } else // field is null, so use -
                        clazz = container;
                }
                // If the nested object was null, name still holds the dotted text such as
                // "address.addressID". Looking that up on the container throws, which is how that
                // case ends in "-".
                Object value = clazz.getClass().getField(name).get(clazz);
                // Values are normalised: null becomes "", and a Float is formatted with one
                // decimal in the default locale, so 7f gives "7.0", or "7,0" under a German
                // locale. Everything else, Double and Integer included, is stored as the object
                // itself.
                if (value == null)
                    content.put(field, "");
                else if (value instanceof String)
                    content.put(field, (String) value);
                else if (value instanceof Float) {
                    content.put(field, String.format(AppUtils.getLocale(), "%.1f", value));
                } else
                    content.put(field, value);

            } catch (Exception e) {
                // A reflection failure for one key is contained here, so the remaining fields are
                // still read.
                content.put(field, "-");
            }
        }
        return content;
    }

    /**
     * Keeps null instead of turning it into the text "null" as String.valueOf would.
     */
    public static String toStringOrNull(Object obj) {
        return obj != null ? obj.toString() : null;
    }

    /**
     * Shows "0:0" as it is; setTextByIdFlagged with false shows n/a for that value instead.
     */
    public static void setTextById(Activity activity, int id, String content) {
        setTextByIdFlagged(activity, id, content, true);
    }

    public static void setTextByIdFlagged(Activity activity, int id, String content, boolean showZeroZero) {
        // The cast expects id to name a TextView in the activity's layout. A missing view gives
        // null, and setTextOrNa then throws on it.
        TextView tv = (TextView) activity.findViewById(id);
        setTextOrNa(tv, content, showZeroZero);
    }

    public static void setTextOrNa(TextView tv, String content, boolean showZeroZero) {
        // Null, the empty string and, when showZeroZero is false, the exact text "0:0" are all
        // shown as "n/a". Values such as "0:1" or " 0:0" are shown as they are.
        tv.setText((content == null || content.equals("") || (content.equals("0:0") && !showZeroZero)) ? "n/a" : content);
    }

    /**
     * Shows a sponsor without cancel button and hides the loading screen again,
     * unless a sponsor is already being shown.
     *
     * @param activity useful for requesting a {@link View} to populate
     * @param sponsors A list set of sponsors to fetch from
     */
    public static void showSponsorLoading(Activity activity, SponsorRotation sponsors, Sport sportField) {
        // A nonzero loadingSponsorShowingTime means a sponsor is already running its timer, so it is left
        // alone.
        if (AppState.loadingSponsorShowingTime != 0)
            return;

        // Passes showCancel=false, and because the timer is at zero the banner path starts a new
        // timer. The hideLoadingScreen call right after therefore ends that timer and either hides
        // at once or waits until the sponsor's minimum visibility has passed.
        showSponsorLoadingWithSport(activity, sponsors, false, sportField);

        hideLoadingScreen(activity, null);
    }

    /**
     * Shows the progress view with a sponsor banner. If the parameter <var>sponsors</var>
     * is left out, or if the list is empty, the default loading sponsors are used.
     *
     * @param activity   useful for requesting a {@link View} to populate
     * @param sponsors   A list set of sponsors to fetch from
     * @param showCancel whether to show a cancel button for the loading screen
     */
    public static void showSponsorLoadingFlag(Activity activity, SponsorRotation sponsors, boolean showCancel) {
        // Passes no sport, so when a banner is shown setProgressFooter hides the footer image.
        showSponsorLoadingOptions(activity, sponsors, true, showCancel, null);
    }

    public static void showSponsorLoadingWithSport(Activity activity, SponsorRotation sponsors, boolean showCancel, Sport sportField) {
        showSponsorLoadingOptions(activity, sponsors, true, showCancel, sportField);
    }

    public static void showSponsorLoadingOptions(Activity activity, SponsorRotation sponsors, boolean showProgress, boolean showCancel, Sport sportField) {
        // A null activity is ignored. The layout must contain marker_progress, or
        // showSponsorLoadingView fails on the null view.
        if (activity == null)
            return;
        View progressView = activity.findViewById(R.id.marker_progress);
        showSponsorLoadingView(activity, progressView, sponsors, showProgress, showCancel, sportField);
    }


    public static void showSponsorLoadingView(final Context context, View progressView, final SponsorRotation sponsors,
                                              final boolean showProgress, boolean showCancel, final Sport sportField) {

        // The overlay is made visible first. The cancel button's visibility is set on every call,
        // so an earlier showCancel=true does not linger.
        progressView.setVisibility(View.VISIBLE);

        View cancelButton = progressView.findViewById(R.id.marker_progress_cancel);
        cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);

        // show watermark/background image
        StorageUtils.showImage(progressView, R.id.watermark, Settings.getInstance().getTeamBackground(Settings.getInstance().sponsors_background_image));

        // Only a call made while no timer runs advances the rotation, increments the show counter
        // and starts the timer. Later calls, and every call with showProgress false, redraw the
        // current sponsor without advancing. A loading screen shown repeatedly during one timer
        // therefore keeps the same banner and is counted once.
        if (showProgress && AppState.loadingSponsorShowingTime == 0) {
            // no sponsor is being shown yet, so display the next one and begin counting
            showSponsorList(context, progressView, R.id.progress_sponsor, sponsors, sportField);
            countSponsorShown();
            beginSponsorTimer();

        } else {
            // keep showing the current sponsor
            showSponsorListOrDefault(context, progressView, R.id.progress_sponsor, sponsors, sportField, false);
        }
    }

    public static void showSponsorInView(Context context, View view, int drawable, Sport sportField) {
        // The null rotation makes showSponsorListOrDefault fall back to the loading rotation from
        // Settings, so this shows that rotation's next sponsor in the view with id drawable.
        showSponsorList(context, view, drawable, (SponsorRotation) null, sportField);
    }

    public static void showSponsorList(Context context, View view, int displayIn, SponsorRotation sponsors, Sport sportField) {
        // Always advances the rotation before showing, unlike the redraw path used while a sponsor
        // timer runs.
        showSponsorListOrDefault(context, view, displayIn, sponsors, sportField, true);
    }

    /**
     * A null or empty rotation is replaced by Settings.loadingSponsors. If that is null too,
     * sponsor stays null and showSponsorBanner shows its placeholder. When the banner cannot be
     * shown, reset is called on the rotation that was used.
     */
    private static void showSponsorListOrDefault(Context context, View view, int displayIn, SponsorRotation sponsors, Sport sportField, boolean displayInView) {
        SponsorLink sponsor = null;
        if (sponsors == null || sponsors.isEmpty())
            sponsors = Settings.getInstance().loadingSponsors;
        if (sponsors != null) {
            sponsor = displayInView ? sponsors.advanceSponsor() : sponsors.currentSponsor();
        }
        if (!showSponsorBanner(context, view, displayIn, sponsor, sportField)) {
            if (sponsors != null)
                sponsors.reset();
        }
    }

    /**
     * @param context   useful for starting an Activity
     * @param view      to find the displayIn view in
     * @param displayIn the views id
     * @param sponsor   to display, or {@code null} for a placeholder
     * @param sportField  used to display footer image
     * @return whether the sponsor has been loaded successfully
     */
    public static boolean showSponsorBanner(Context context, View view, int displayIn, SponsorLink sponsor, Sport sportField) {
        // A null sponsor is replaced by a placeholder SponsorLink built from fixed values, so an
        // empty rotation still leads to an image attempt.
        if (sponsor == null) {
            sponsor = new SponsorLink("", "loading_sponsor0", null, 0);
        }
        // When the image fails to load, nothing else changes: no footer is set, and the AppState
        // flags keep their earlier values.
        if (!loadSponsorImage(context, view, displayIn, sponsor, true))
            return false;
        setProgressFooter(view, sportField);
        AppState.sponsorBannerShown = true;
        // Stored for endSponsorTimer, which reads it when the timer ends; hideLoadingScreen sets
        // it back to zero right after.
        AppState.sponsorMinimumVisibility = sponsor.rank;
        return true;
    }

    /**
     * Returns false for a null sponsor and when storage has no bitmap. In the missing-bitmap case,
     * showPlaceholder decides between the initial_setup drawable and a hidden view. After an
     * OutOfMemoryError the method still sets up the click listener and returns true, even if the
     * retry left the view empty.
     */
    public static boolean loadSponsorImage(final Context context, View view, int displayIn, final SponsorLink sponsor, boolean showPlaceholder) {
        ImageView sponsorImage = (ImageView) view.findViewById(displayIn);

        if (sponsor == null) {
            sponsorImage.setImageBitmap(null);
            sponsorImage.setVisibility(View.GONE);
            return false;
        }
        try {
            Bitmap bitmap = StorageUtils.loadPngBitmap(sponsor.name);
            if (bitmap == null) {
                if (showPlaceholder) {
                    sponsorImage.setImageResource(R.drawable.initial_setup);
                    sponsorImage.setVisibility(View.VISIBLE);
                } else {
                    sponsorImage.setImageBitmap(null);
                    sponsorImage.setVisibility(View.GONE);
                }
                return false;
            }
            sponsorImage.setImageBitmap(bitmap);
        } catch (OutOfMemoryError e) {
            // After a first OutOfMemoryError a garbage collection is requested and the same bitmap
            // is loaded once more. A second failure clears the image instead of letting the error
            // propagate.
            try {
                System.gc();
                sponsorImage.setImageBitmap(StorageUtils.loadPngBitmap(sponsor.name));
            } catch (OutOfMemoryError x) {
                sponsorImage.setImageBitmap(null);
            }
        }
        // An empty or null url leaves the image without click handling. The listener captures this
        // sponsor and context, so a tap opens the sponsor whose image was set in this call.
        if (!TextUtils.isEmpty(sponsor.url)) {
            sponsorImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sponsor.openSponsorOrUrl(context);
                }
            });
        } else {
            // clear any listener of a previously shown sponsor
            sponsorImage.setOnClickListener(null);
        }
        sponsorImage.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Shows the footer image belonging to the given sport, or hides the footer
     * if there is none.
     */
    private static void setProgressFooter(View view, Sport sportField) {
        // Both views are looked up before the check, but only footer is tested for null. A layout
        // that has progress_footer must therefore also have progress_footer_image.
        View footer = view.findViewById(R.id.progress_footer);
        ImageView image = (ImageView) view.findViewById(R.id.progress_footer_image);

        if (footer == null)
            return;

        if (sportField != null) {
            // The footer image name comes from the sport's enum ordinal: ordinal 2 gives
            // "data_from_2". Reordering the Sport constants therefore changes which stored image
            // each sport shows.
            String localSportImage = "data_from_";
            localSportImage += sportField.ordinal();
            Bitmap bitmap = StorageUtils.loadPngBitmap(localSportImage);
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
                footer.setVisibility(View.VISIBLE);
                return;
            }
        }

        // Reached for a null sport or a missing image. The bitmap is cleared so the view no longer
        // holds an earlier sport's footer.
        image.setImageBitmap(null);
        footer.setVisibility(View.GONE);
    }

    /**
     * Read, increment and write of a persistent int; an unset key counts as 0, so the first call
     * stores 1.
     */
    public static void countSponsorShown() {
        int count = Prefs.getInt(Application.getInstance().getString(R.string.save_loading_sponsor_showing_count), 0);
        count++;
        Prefs.putInt(Application.getInstance().getString(R.string.save_loading_sponsor_showing_count), count);
        AppLog.debug(AppUtils.class, "countSponsor", "Count: " + count);
    }

    /**
     * Same read-increment-write pattern as countSponsorShown, for the sponsor click counter.
     */
    public static void countSponsorClick() {
        int count = Prefs.getInt(Application.getInstance().getString(R.string.save_sponsor_click_count), 0);
        count++;
        Prefs.putInt(Application.getInstance().getString(R.string.save_sponsor_click_count), count);
        AppLog.debug(AppUtils.class, "countSponsorClick", "Count: " + count);
    }

    /**
     * Same read-increment-write pattern, for clicks on the sponsor section.
     */
    public static void countSponsorSectionClick() {
        int count = Prefs.getInt(Application.getInstance().getString(R.string.save_sponsor_section_click_count), 0);
        count++;
        Prefs.putInt(Application.getInstance().getString(R.string.save_sponsor_section_click_count), count);
        AppLog.debug(AppUtils.class, "countSponsorSectionClick", "Count: " + count);
    }

    public static void beginSponsorTimer() {
        // Any nonzero value marks a running timer for showSponsorLoading, showSponsorLoadingView
        // and hideLoadingScreen. Calling this again while a timer runs restarts it from now.
        AppState.loadingSponsorShowingTime = System.currentTimeMillis();
        AppLog.debug(AppUtils.class, "beginRecordingSponsorTime", "lastLoadingSponsorShowingTime: " + AppState.loadingSponsorShowingTime);
    }

    /**
     * Ends the running timer and returns how many more milliseconds the banner should stay to
     * reach its minimum. It returns 0 when no timer ran or the minimum is already met. The counted
     * time is raised to that minimum before it is added to the stored total. Example: a 3000 ms
     * minimum with 1200 ms elapsed returns 1800 and counts 3.0 seconds; with timed=false the
     * square root, about 1.73, is added instead.
     */
    public static long endSponsorTimer(boolean timed) {
        if (AppState.loadingSponsorShowingTime == 0)
            return 0;

        long timeDifference = System.currentTimeMillis() - AppState.loadingSponsorShowingTime;

        // A positive AppState.sponsorMinimumVisibility (set from the shown sponsor's rank in
        // showSponsorBanner) overrides the configured minimum visibility in milliseconds. Zero or
        // less falls back to the setting.
        long minimumVisibility = AppState.sponsorMinimumVisibility > 0 ? AppState.sponsorMinimumVisibility : Settings.getInstance().sponsors_minimum_visibility_ms;
        long sleepDelta = 0;
        if (timeDifference < minimumVisibility) {
            sleepDelta = minimumVisibility - timeDifference;
            timeDifference = minimumVisibility;
        }

        // store loading time
        AppState.loadingSponsorShowingTime = 0;
        // loadingSponsorShowingTime was cleared just above, so a second call returns 0 and adds
        // nothing to the stats.
        float countedSeconds = timeDifference / 1000f;
        if (!timed) {
            countedSeconds = (float) Math.sqrt(countedSeconds);
        }
        // The float total in Prefs only grows; an unset key starts from 0.
        float savedSeconds = Prefs.getFloat(Application.getInstance().getString(R.string.save_loading_sponsor_showing_time), 0);
        Prefs.putFloat(Application.getInstance().getString(R.string.save_loading_sponsor_showing_time), countedSeconds + savedSeconds);
        AppLog.debug(AppUtils.class, "endRecordingSponsorTime", "timeDifference: " + timeDifference + " - counted seconds: " + countedSeconds + " - savedSeconds: " + savedSeconds + " - sleep: " + sleepDelta);
        return sleepDelta;
    }

    /**
     * Hides the loading screen once the current sponsor has been shown for its minimum time.
     * <p/>
     * If no sponsor is being shown, the progress view is hidden immediately.
     */
    public static void hideLoadingScreen(final Activity activity, final LoadingScreenListener listener) {
        if (activity == null)
            return;

        // The cancel button is hidden at once, even when the overlay itself stays up for the
        // remaining sponsor time.
        hideProgressCancel(activity);
        if (AppState.loadingSponsorShowingTime == 0) // no sponsor is being shown, so hide the progress view immediately
        {
            hideProgressView(activity);
            if (listener != null)
                listener.onLoadingScreenHidden();
            return;
        }

        // The remaining visibility is shortened by 250 ms and floored at 0, so a remainder of 1800
        // ms waits 1550 ms and anything up to 250 ms hides at once. timed=true makes
        // endSponsorTimer add the full time to the stats.
        final long sleepDelta = Math.max(endSponsorTimer(true) - 250, 0);
        AppLog.debug(AppUtils.class, "hideLoadingScreen", "Estimated sleep time: " + sleepDelta);

        // Cleared after use, so a later endSponsorTimer that follows no new banner uses the
        // configured minimum instead of this sponsor's rank.
        AppState.sponsorMinimumVisibility = 0;

        if (sleepDelta == 0) {
            hideProgressView(activity);
            if (listener != null)
                listener.onLoadingScreenHidden();
        } else {

            final long startTime = System.currentTimeMillis();

            // new Handler() binds to the calling thread's Looper, so this method must run on a
            // thread that has one. The runnable then posts itself again every 100 ms.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    long currentTime = System.currentTimeMillis();
                    // check if the sleep time was exceeded by the processing there
                    long sleepLeft = sleepDelta - (currentTime - startTime);
                    // Allows up to 100 ms of slack. With 1550 ms to wait, the runs at about 0,
                    // 100, ... 1400 ms still see more than 100 ms left, and the run at about 1500
                    // ms hides the view.
                    if (sleepLeft <= 100) {
                        AppLog.debug(this, "hideLoadingScreen", "Sleep is done, now hiding progress view, total time: " + (System.currentTimeMillis() - startTime));
                        hideProgressView(activity);
                        if (listener != null)
                            listener.onLoadingScreenHidden();
                    } else
                        handler.postDelayed(this, 100);
                }
            });
        }
    }

    /**
     * Also hides the cancel button, so callers need not do it separately; both lookups expect
     * marker_progress to exist.
     */
    private static void hideProgressView(Activity activity) {
        View progressView = activity.findViewById(R.id.marker_progress);
        hideProgressCancel(activity);
        progressView.setVisibility(View.GONE);
    }

    private static void hideProgressCancel(Activity activity) {
        View progressView = activity.findViewById(R.id.marker_progress);
        View cancelButton = progressView.findViewById(R.id.marker_progress_cancel);
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * Adds a calendar entry, if not present.
     *
     * @param context          The context
     * @param dateFormat       The date format in which the date String is interpreted
     * @param game             The game which shall be added
     * @param preferredBracket The user preferred calendar
     * @return The event's ID, or 0, if unsuccessful
     */
    public static int addGameToCalendar(Context context, DateFormat dateFormat, Game game, int preferredBracket) { //only insert if not contained

        // Starts from the current time and then overwrites it with the parsed game start. An
        // unparsable "date time" text returns 0 before any permission check or storage access.
        Calendar calendarBeginTime = Calendar.getInstance();

        final String dateTime = game.date + " " + game.time;
        try {
            calendarBeginTime.setTime(dateFormat.parse(dateTime));
        } catch (ParseException e) {
            return 0;
        }

        // end the event 1:30 or 60 minutes later
        long beginTime = calendarBeginTime.getTimeInMillis();
        // Adult groups get 90 minutes (5,400,000 ms), all others 60 minutes (3,600,000 ms).
        // updateCalendarEntry repeats the same rule, so the two places must change together.
        long endTime = calendarBeginTime.getTimeInMillis() +
                (game.group.isAdult ? 90 * 60 * 1000 : 60 * 60 * 1000);

        AppLog.debug(AppUtils.class, "onOptionsItemSelected", "Adding calendar entry - begintime: " + beginTime + " - endtime: " + endTime);

        String title = getGameTitle(game);
        String description = getGameDetails(context, game);
        String location = game.address != null ? game.address.toString() : "";

        // CalendarContract became available at API 14. Newer devices therefore insert directly
        // through the content provider, while older ones get an edit intent.
        if (Build.VERSION.SDK_INT >= 14) {
            if (!hasPermission(context, Manifest.permission.WRITE_CALENDAR)) {
                return 0;
            }

            // Loads the whole map of stored entries. A league object created here goes into the
            // map right away but is persisted only by the putJson call at the end of a successful
            // insert.
            JSONObject leagues = Prefs.getJson(context.getString(R.string.save_calendar_entries));
            JSONObject gameEntry = null;
            try {
                if (leagues.has(game.league.leagueID))
                    gameEntry = leagues.getJSONObject(game.league.leagueID);
                else {
                    gameEntry = new JSONObject();
                    leagues.put(game.league.leagueID, gameEntry);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (gameEntry == null)
                return 0;

            // check if the calendar entry already exists
            try {
                // An existing mapping short-circuits: its stored event ID is returned, so a second
                // call for the same league and gameNo inserts nothing.
                if (gameEntry.has(game.gameNo)) {
                    return gameEntry.getJSONObject(game.gameNo).getInt("id");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }

            ContentValues values = new ContentValues();
            // preferredBracket is written as CALENDAR_ID, so it must be the _id of a calendar row
            // such as those listed by getCalendars.
            values.put(Events.CALENDAR_ID, preferredBracket);
            values.put(Events.TITLE, title);
            values.put(Events.DTSTART, beginTime);
            values.put(Events.DTEND, endTime);
            values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            values.put(Events.DESCRIPTION, description);
            values.put(Events.EVENT_LOCATION, location);
            values.put(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);

            Uri uri = context.getContentResolver().insert(Events.CONTENT_URI, values);
            if (uri == null)
                return 0;

            // The provider returns the new event's URI with its ID as the last segment. The delete
            // and update methods later append that number to Events.CONTENT_URI.
            String eventString = uri.getLastPathSegment();

            int event = Integer.parseInt(eventString);
            try {
                final JSONObject entry = new JSONObject();
                // The description hash lets updateCalendarEntry tell whether game details changed
                // without rereading the event; date keeps the "date time" text used at insert.
                entry.put("hash", description.hashCode());
                entry.put("date", dateTime);
                entry.put("id", event);
                gameEntry.put(game.gameNo, entry);
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }

            AppLog.debug(AppUtils.class, "addGameToCalendar", leagues.toString());
            Prefs.putJson(context.getString(R.string.save_calendar_entries), leagues);
            return event;
        } else {
            // On older versions the user finishes the entry in the calendar app, so nothing is
            // recorded in Prefs and 0 is returned.
            final Intent intent = new Intent(Intent.ACTION_EDIT)
                    .setType("vnd.android.cursor.item/event")
                    .putExtra("beginTime", beginTime)
                    .putExtra("endTime", endTime)
                    .putExtra(Events.TITLE, title)
                    .putExtra(Events.DESCRIPTION, description)
                    .putExtra(Events.EVENT_LOCATION, location);

            context.startActivity(intent);
            return 0;
        }
    }

    /**
     * Uses favoriteName for a side only when the Game reports that it differs from the plain name,
     * giving for example "Men 2 Club vs Other Team".
     */
    public static String getGameTitle(Game game) {
        boolean hName = game.isHomeNameDifferent(),
                gName = game.isGuestNameDifferent();
        return (hName ? game.homeTeam.favoriteName : game.homeTeam.name) + " vs " + (gName ? game.guestTeam.favoriteName : game.guestTeam.name);
    }

    /**
     * The description also serves as a change detector, because its hashCode is stored per
     * calendar entry. Any change to these labels, their order or the string resources alters the
     * hash and makes updateCalendarEntry rewrite each linked event it is called for.
     */
    public static String getGameDetails(Context context, Game game) {
        String displayText = context.getString(R.string.detail_league) + " " + game.leagueName;
        displayText += "\n" + context.getString(R.string.detail_date) + " " + game.date + "  " + game.time;
        if (game.matchDay > 0)
            displayText += "\n" + context.getString(R.string.detail_matchDay) + " " + game.matchDay;
        displayText += "\n" + context.getString(R.string.detail_gameNo) + " " + game.gameNo;
        displayText += "\n" + context.getString(R.string.detail_homeTeam) + " " + game.homeTeam.name;
        displayText += "\n" + context.getString(R.string.detail_guestTeam) + " " + game.guestTeam.name;
        if (game.score != null && !game.score.isZero())
            displayText += "\n" + context.getString(R.string.detail_score) + " " + game.score.toString();

        // Address, judges and referee are listed only while game.scores is zero; the score line
        // above appears only when score is non-null and non-zero.
        if (game.scores.isZero()) {
            if (game.address != null) {
                displayText += "\n" + getAddressLabel(game.group.sport) + " " + game.address.toString();
            }

            if (!TextUtils.isEmpty(game.judges))
                displayText += "\n" + getJudgesLabel(game.group.sport) + " " + game.judges;
            if (!TextUtils.isEmpty(game.referee))
                displayText += "\n" + context.getString(R.string.detail_referee) + " " + game.referee;
        }
        if (!TextUtils.isEmpty(game.info))
            displayText += "\n" + context.getString(R.string.detail_info) + " " + game.info;
        return displayText;
    }

    public static String getAddressLabel(Sport sportField) {
        // Soccer gets the detail_address_field label, every other sport the general detail_address
        // string.
        switch (sportField) {
            case SPORT_SOCCER:
                return Application.getInstance().getString(R.string.detail_address_field);
            default:
                return Application.getInstance().getString(R.string.detail_address);
        }
    }

    public static String getJudgesLabel(Sport sportField) {
        // Handball gets detail_judges_znsk, every other sport detail_judges.
        switch (sportField) {
            case SPORT_HANDBALL:
                return Application.getInstance().getString(R.string.detail_judges_znsk);
            default:
                return Application.getInstance().getString(R.string.detail_judges);
        }
    }

    /**
     * Queries the calendar provider for _id, name, visible and ownerAccount, and keeps only
     * visible calendars that have a name, as Tag(number, name, account). A missing resolver or a
     * missing READ_CALENDAR permission gives an empty list.
     */
    private static ArrayList<Tag> getCalendars(Context context) {
        Cursor cursor;
        ContentResolver cr;
        String[] projection = new String[]{
                "_id",
                "name",
                "visible",
                "ownerAccount"};
        final ArrayList<Tag> result = new ArrayList<>();
        final Uri calendarsUrl = Calendars.CONTENT_URI;

        cr = context.getContentResolver();
        if (cr == null)
            return result;

        if (!hasPermission(context, Manifest.permission.READ_CALENDAR))
            return result;

        cursor = cr.query(calendarsUrl, projection, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            Integer number = Integer.valueOf(cursor.getString(0));
            String nameIs = cursor.getString(1);
            // visible is read as text, and any value other than "0" counts as visible.
            Boolean selected = !cursor.getString(2).equals("0");
            String accountIs = cursor.getString(3);
            if (selected && nameIs != null) {
                result.add(new Tag(number, nameIs, accountIs));
            }
        }
        if (cursor != null)
            cursor.close();
        return result;
    }

    public static void showCalendarPicker(Context context, final CalendarPicker picker) {

        final ArrayList<Tag> values = getCalendars(context);

        // An empty list, whether from no calendars or from missing permission, ends in a toast,
        // and the picker callback is not called.
        if (values.size() == 0) {
            Toast.makeText(context, context.getString(R.string.dialog_no_calendars_found), Toast.LENGTH_LONG).show();
            return;
        }

        String[] items = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            items[i] = values.get(i).label;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The first calendar is preselected, so OK always has a checked position to read.
        builder.setTitle(context.getString(R.string.dialog_choose_calendar))
                .setSingleChoiceItems(items, 0, null)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        AlertDialog alert = (AlertDialog) dialog;
                        int select = alert.getListView().getCheckedItemPosition();
                        AppLog.debug(this, "onClick", "Selected calendar: " + values.get(select).number + " - name: " + values.get(select).label);

                        // Passes the _id of the chosen calendar row, not its position in the list.
                        picker.onCalendarSelected(values.get(select).number);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Forgets the stored event IDs for every league of the group without deleting the events, then
     * removes groupID from the whole-league list. An unknown groupID does nothing.
     */
    public static void unlinkLeagueCalendar(Context context, DataCache dataCache, String groupID) {
        final Group group = dataCache.getGroup(groupID);
        if (group == null)
            return;

        for (Group.League league : group.leagues)
            unlinkLeagueEntries(context, league.leagueID);

        Prefs.removeFromStringList(context.getString(R.string.save_calendar_whole_leagues), groupID, new ArrayList<>());
    }

    /**
     * Reads, edits and writes the full calendar map once per league; a league with no stored
     * entries still causes a write.
     */
    private static void unlinkLeagueEntries(Context context, String leagueID) {

        JSONObject calendarEntries = Prefs.getJson(context.getString(R.string.save_calendar_entries));

        if (calendarEntries.has(leagueID)) {
            calendarEntries.remove(leagueID);
        }
        AppLog.debug(AppUtils.class, "unlinkCalendarEntries", calendarEntries.toString());
        Prefs.putJson(context.getString(R.string.save_calendar_entries), calendarEntries);
    }


    /**
     * Unlike unlinkLeagueCalendar, this deletes each stored event from the calendar provider.
     * Without WRITE_CALENDAR nothing changes, not even the whole-league list.
     */
    public static void deleteLeagueCalendar(Context context, DataCache dataCache, String groupID) {
        if (!hasPermission(context, Manifest.permission.WRITE_CALENDAR))
            return;

        final Group group = dataCache.getGroup(groupID);
        if (group == null)
            return;

        AppLog.debug(AppUtils.class, "deleteCalendarEntriesForLeague", "Deleting calendar entries for group " + groupID);

        for (Group.League league : group.leagues)
            deleteLeagueEntries(context, league.leagueID);

        Prefs.removeFromStringList(context.getString(R.string.save_calendar_whole_leagues), groupID, new ArrayList<String>());

    }

    private static void deleteLeagueEntries(Context context, String leagueID) {
        if (!hasPermission(context, Manifest.permission.WRITE_CALENDAR))
            return;

        JSONObject calendarEntries = Prefs.getJson(context.getString(R.string.save_calendar_entries));

        if (!calendarEntries.has(leagueID))
            return;

        AppLog.debug(AppUtils.class, "deleteCalendarEntriesForLeague", "Deleting calendar entries for league " + leagueID);

        try {
            JSONObject games = calendarEntries.getJSONObject(leagueID);
            Iterator<String> keys = games.keys();
            while (keys.hasNext()) {
                String gameNo = keys.next();
                int id = games.getJSONObject(gameNo).getInt("id");
                Uri eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, id);
                context.getContentResolver().delete(eventUri, null, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The league key is removed even when a JSONException stopped the loop early. Events after
        // the failing entry then stay in the calendar but are no longer tracked.
        calendarEntries.remove(leagueID);

        AppLog.debug(AppUtils.class, "deleteCalendarEntries", calendarEntries.toString());
        Prefs.putJson(context.getString(R.string.save_calendar_entries), calendarEntries);
    }

    /**
     * Removes one game's mapping and then its event. When that was the league's last game, the
     * league key and the group's whole-league entry go too. Missing league or game returns without
     * saving, but after a JSON error the map is still saved.
     */
    public static void deleteGameCalendarEntry(Context context, Game game) {

        if (!hasPermission(context, Manifest.permission.WRITE_CALENDAR))
            return;

        JSONObject calendarEntries = Prefs.getJson(context.getString(R.string.save_calendar_entries));

        if (!calendarEntries.has(game.league.leagueID))
            return;

        try {
            JSONObject games = calendarEntries.getJSONObject(game.league.leagueID);

            // check if this game is saved in calendar
            if (!games.has(game.gameNo))
                return;

            JSONObject entry = games.getJSONObject(game.gameNo);
            Uri eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, entry.getInt("id"));
            // The mapping is dropped before the delete call, and the number of rows the provider
            // deleted is not checked.
            games.remove(game.gameNo);

            if (games.length() == 0) {
                calendarEntries.remove(game.league.leagueID);
                Prefs.removeFromStringList(context.getString(R.string.save_calendar_whole_leagues), game.group.groupID, new ArrayList<String>());
            }

            context.getContentResolver().delete(eventUri, null, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppLog.debug(AppUtils.class, "deleteCalendarEntry", calendarEntries.toString());
        Prefs.putJson(context.getString(R.string.save_calendar_entries), calendarEntries);
    }

    /**
     * Returns the stored hash/date/id object for the game's league and gameNo, or null when either
     * level is missing or unreadable.
     */
    public static JSONObject findGameEntry(JSONObject calendarEntries, Game game) {
        if (!calendarEntries.has(game.league.leagueID))
            return null;

        JSONObject calendarEntry = null;

        try {
            if (!calendarEntries.has(game.league.leagueID))
                return null;

            JSONObject games = calendarEntries.getJSONObject(game.league.leagueID);
            if (!games.has(game.gameNo))
                return null;

            calendarEntry = games.getJSONObject(game.gameNo);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return calendarEntry;
    }

    /**
     * 0 means the game has no stored event, the same value addGameToCalendar returns when it
     * fails.
     */
    public static int getCalendarEventId(Context context, Game game) {

        JSONObject calendarEntries = Prefs.getJson(context.getString(R.string.save_calendar_entries));

        JSONObject calendarEntry = findGameEntry(calendarEntries, game);

        if (calendarEntry == null)
            return 0;

        try {
            return calendarEntry.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns true only when the event was rewritten and its stored "date time" text changed, so
     * callers can tell a moved game from one whose other details changed. If newEntryDate is not
     * after the game's parsed start, the event is rewritten when the description hash differs.
     * Otherwise only the stored mapping is removed. JSON, parse and argument errors are swallowed,
     * and the map is still saved.
     */
    public static boolean updateCalendarEntry(Context context, JSONObject calendarEntries, Game game, @NonNull Calendar newEntryDate, DateFormat formatterDate) {

        if (!calendarEntries.has(game.league.leagueID))
            return false;

        try {
            JSONObject games = calendarEntries.getJSONObject(game.league.leagueID);

            if (!games.has(game.gameNo))
                return false;

            JSONObject gameEntry = games.getJSONObject(game.gameNo);
            if (gameEntry == null)
                return false;

            Calendar oldEntryDate = Calendar.getInstance();
            String dateTime = game.date + " " + game.time;
            // oldEntryDate is parsed from the game's current date and time, and this moment
            // becomes the new DTSTART below.
            oldEntryDate.setTime(formatterDate.parse(dateTime));

            // games that already lie in the past are unlinked instead of updated
            if (!newEntryDate.after(oldEntryDate)) {

                // only update if the game details changed
                int oldHash = gameEntry.getInt("hash");
                String oldDate = gameEntry.getString("date");

                String description = getGameDetails(context, game);
                int newHash = description.hashCode();
                // Equal hashes mean nothing is written and false is returned, even if only the
                // date text differs.
                if (oldHash != newHash) {

                    int event = gameEntry.getInt("id");

                    gameEntry.put("hash", newHash);
                    gameEntry.put("date", dateTime);

                    // update the entry, keeping its event ID

                    // end the event 1:30 or 60 minutes later
                    long beginTime = oldEntryDate.getTimeInMillis();
                    long endTime = oldEntryDate.getTimeInMillis() +
                            (game.group.isAdult ? 90 * 60 * 1000 : 60 * 60 * 1000);

                    ContentValues values = new ContentValues();
                    values.put(Events.TITLE, getGameTitle(game));
                    values.put(Events.DTSTART, beginTime);
                    values.put(Events.DTEND, endTime);
                    values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                    values.put(Events.DESCRIPTION, description);
                    values.put(Events.EVENT_LOCATION, game.address != null ? game.address.toString() : "");

                    Uri entryUri = ContentUris.withAppendedId(Events.CONTENT_URI, event);
                    // The event keeps its ID and calendar; only title, times, time zone,
                    // description and location are replaced.
                    context.getContentResolver().update(entryUri, values, null, null);

                    // This path saves and returns early, so the save at the end of the method runs
                    // only for the unlink and error cases.
                    Prefs.putJson(context.getString(R.string.save_calendar_entries), calendarEntries);

                    return !oldDate.equals(dateTime);
                }
                // else: ignore this game
                return false;
            }
            // Leaves the calendar event in place. Only the stored mapping is removed, along with
            // the league key and the group's whole-league entry when this was the league's last
            // game.
            games.remove(game.gameNo);

            if (games.length() == 0) {
                calendarEntries.remove(game.league.leagueID);
                Prefs.removeFromStringList(context.getString(R.string.save_calendar_whole_leagues), game.group.groupID, new ArrayList<String>());
            }
        } catch (JSONException | ParseException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        AppLog.debug(AppUtils.class, "updateOrUnlinkCalendarEntry", calendarEntries.toString());
        Prefs.putJson(context.getString(R.string.save_calendar_entries), calendarEntries);
        return false;
    }

    public static SportScope getSportKind() {
        // R.integer.sport indexes SportScope.values(), so the resource value must match the enum's
        // declaration order; a value outside that range throws ArrayIndexOutOfBoundsException.
        int scope = Application.getInstance().getResources().getInteger(R.integer.sport);
        return SportScope.values()[scope];
    }

    /**
     * Inflates a gzip stream fully into a String decoded as UTF-8, reading up to 10240 chars at a
     * time until read signals the end. Closing the reader also closes the GZIPInputStream and is.
     * If the gzip header is invalid, the constructor throws before reader exists, the IOException
     * propagates, and is is not closed here.
     */
    public static String readGzipText(InputStream is) throws IOException {
        GZIPInputStream gzip = null;
        InputStreamReader reader = null;
        StringWriter writer = null;
        try {
            gzip = new GZIPInputStream(new BufferedInputStream(is));
            reader = new InputStreamReader(gzip, "UTF-8");

            writer = new StringWriter();

            char[] buffer = new char[10240];
            while (true) {
                int n = reader.read(buffer);
                if (n > 0) {
                    writer.write(buffer, 0, n);
                } else break;
            }
            return writer.toString();
        } finally {
            try {
                if (writer != null)
                    writer.close();
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
            }
        }
    }

    public static Dialog createDialogFromResId(Context context, int title, int message,
                                               int actionLabelPositive, DialogInterface.OnClickListener onClickListenerPositive,
                                               int actionLabelNegative, DialogInterface.OnClickListener onClickListenerNegative,
                                               int actionLabelNeutral, DialogInterface.OnClickListener onClickListenerNeutral,
                                               boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // Resolves the message resource to text and delegates; title and button labels stay
        // resource IDs.
        return createDialog(context, title, context.getString(message),
                actionLabelPositive, onClickListenerPositive,
                actionLabelNegative, onClickListenerNegative,
                actionLabelNeutral, onClickListenerNeutral,
                cancelable, cancelListener);
    }


    public static Dialog createDialog(Context context, int title, String message,
                                      int actionLabelPositive, DialogInterface.OnClickListener onClickListenerPositive,
                                      int actionLabelNegative, DialogInterface.OnClickListener onClickListenerNegative,
                                      int actionLabelNeutral, DialogInterface.OnClickListener onClickListenerNeutral,
                                      boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // A button is added only when its label ID is positive, so passing 0 omits it. A null
        // click listener still lets the button dismiss the dialog. The cancel listener goes on the
        // built dialog and fires on back press only when cancelable is true.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message);
        if (actionLabelPositive > 0)
            builder.setPositiveButton(actionLabelPositive, onClickListenerPositive);
        if (actionLabelNegative > 0)
            builder.setNegativeButton(actionLabelNegative, onClickListenerNegative);
        if (actionLabelNeutral > 0)
            builder.setNeutralButton(actionLabelNeutral, onClickListenerNeutral);
        builder.setCancelable(cancelable);

        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }

    public static void showDialogFromResId(Activity activity, int title, int message,
                                           int actionLabelPositive, DialogInterface.OnClickListener onClickListenerPositive,
                                           int actionLabelNegative, DialogInterface.OnClickListener onClickListenerNegative,
                                           int actionLabelNeutral, DialogInterface.OnClickListener onClickListenerNeutral,
                                           boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // Does nothing for a null or finishing activity; otherwise builds the dialog from resource
        // IDs and shows it at once.
        if (activity == null || activity.isFinishing())
            return;

        createDialogFromResId(activity, title, message, actionLabelPositive, onClickListenerPositive,
                actionLabelNegative, onClickListenerNegative,
                actionLabelNeutral, onClickListenerNeutral,
                cancelable, cancelListener).show();
    }

    public static void showDialogWithMessage(Activity activity, int title, String message,
                                             int actionLabelPositive, DialogInterface.OnClickListener onClickListenerPositive,
                                             int actionLabelNegative, DialogInterface.OnClickListener onClickListenerNegative,
                                             int actionLabelNeutral, DialogInterface.OnClickListener onClickListenerNeutral,
                                             boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // Same guard as showDialogFromResId, with the message passed as ready text.
        if (activity == null || activity.isFinishing())
            return;

        createDialog(activity, title, message, actionLabelPositive, onClickListenerPositive,
                actionLabelNegative, onClickListenerNegative,
                actionLabelNeutral, onClickListenerNeutral,
                cancelable, cancelListener).show();
    }

    public static void showFragmentIfActive(Activity activity, FragmentManager manager, DialogFragment fragment) {
        if (activity == null || activity.isFinishing())
            return;
        // The fragment is tagged with its simple class name, so fragments of the same class share
        // one tag in the manager.
        fragment.show(manager, fragment.getClass().getSimpleName());
    }

    public static void showDialogIfActive(Activity activity, Dialog dialog) {
        if (activity == null || activity.isFinishing())
            return;
        dialog.show();
    }

    /**
     * No option is preselected. When Start is pressed, startNavigationFromDialog reads the checked
     * position, which is -1 if nothing was chosen, and startNavigation then does nothing.
     */
    public static void showNavigationChooser(final Activity activity, final Address address) {

        final CharSequence[] items = {"Google Navigation", "Navigon"};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_choose_navigation_app)
                .setPositiveButton(R.string.dialog_start, (dialog, whichButton) -> {
                    startNavigationFromDialog(activity, address, dialog, whichButton);
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .setSingleChoiceItems(items, -1, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void startNavigationFromDialog(Activity activity, Address address, DialogInterface dialog, int whichButton) {
        AlertDialog alert = (AlertDialog) dialog;
        // The checked position maps directly to startNavigation's option: 0 for the first list
        // entry, 1 for the second.
        int option = alert.getListView().getCheckedItemPosition();
        startNavigation(activity, address, option);
    }

    public static void startNavigation(Activity activity, Address address, int option) {
        if (address == null)
            return;

        Intent intent;
        AppLog.debug(AppUtils.class, "startNavigation", "Selected: " + option);
        // Option 0 opens a navigation URI built from the address's geo query. Option 1 sends a
        // custom action with that query as free_text_address. Any other value, -1 included,
        // returns without feedback.
        switch (option) {
            case 0:
                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + address.getGeoQuery()));
                break;
            case 1:
                intent = new Intent("android.intent.action.navigon.START_PUBLIC");
                intent.putExtra("free_text_address", address.getGeoQuery());
                break;
            default:
                return;
        }


        // check if the app is installed to launch activity
        PackageManager pm = Application.getInstance().getPackageManager();
        // Checks that some activity handles the intent before starting it and shows a toast when
        // none does, so startActivity is not called with an intent that nothing can handle.
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        if (activities.size() == 0) {
            Toast.makeText(activity, Application.getInstance().getString(R.string.dialog_navigation_software_not_installed), Toast.LENGTH_LONG).show();
            return;
        }
        activity.startActivity(intent);
    }


    public static String getSystemName(Game game) {
        // Maps the league's first systemInformation entry to a display name for four known keys
        // and returns null for any other. The league and its systemInformation array must be
        // non-null.
        if (game == null || game.league.systemInformation[0] == null)
            return null;

        switch (game.league.systemInformation[0]) {
            case "hb4all":
                return "Handball4all";
            case "dfbnet":
                return "Fussball.de";
            case "nuliga":
                return "nuLiga";
            case "sis":
                return "SIS";
        }
        return null;
    }

    /**
     * @param game The game for which the information page shall be fetched
     * @return The link for the specified game, or {@code null}, if none can be fetched
     */
    public static String getWeblinkGame(Game game) {
        // Only "sis" and "dfbnet" leagues produce a link. A "dfbnet" externalID must split on "/"
        // into exactly two parts: "123/456" fills both placeholders of its format, while "123" or
        // "1/2/3" gives null.
        if (game == null || game.externalID == null || game.externalID.length() == 0 || game.league.systemInformation[0] == null)
            return null;

        String systemFormatter = null;
        switch (game.league.systemInformation[0]) {
            case "sis":
                return String.format(Application.getInstance().getString(R.string.weblink_sis_game), game.externalID);
            case "dfbnet":
                String[] gameID = game.externalID.split("\\/");
                if (gameID.length != 2)
                    return null;
                return String.format(Application.getInstance().getString(R.string.weblink_dfbnet_game), gameID[0], gameID[1]);
        }
        return systemFormatter;
    }

    public static String getWeblinkAddress(Game game) {
        // Builds a venue link for "sis" from the address ID and game.date. For "nuliga" it uses
        // systemInformation entries 4 and 3, a month text, entry 2 and the address ID, in that
        // argument order. Other systems give null.
        if (game == null || game.address == null || game.address.addressId == null || game.address.addressId.length() == 0 || game.league.systemInformation[0] == null)
            return null;

        String systemFormatter = null;
        switch (game.league.systemInformation[0]) {
            case "sis":
                systemFormatter = String.format(Application.getInstance().getString(R.string.weblink_sis_address), game.address.addressId, game.date);
                break;
            case "nuliga":
                String month = null;
                SimpleDateFormat df = new SimpleDateFormat(Settings.getInstance().general_date_format, getLocale());
                try {
                    Calendar gameDate = Calendar.getInstance();
                    gameDate.setTime(df.parse(game.date));

                    int monthNumber = gameDate.get(Calendar.MONTH);
                    // The month text is the month's entry from month_names, a plus sign and the
                    // year, so a March date uses the third name. If game.date does not parse with
                    // general_date_format, month stays null, and String.format writes "null" in
                    // its place.
                    month = Application.getInstance().getResources().getStringArray(R.array.month_names)[monthNumber];
                    month += "+" + gameDate.get(Calendar.YEAR);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                systemFormatter = String.format(Application.getInstance().getString(R.string.weblink_nuliga_address), game.league.systemInformation[4], month,
                        game.league.systemInformation[3], game.league.systemInformation[2], game.address.addressId);
                break;
        }
        return systemFormatter;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Compares against PERMISSION_GRANTED, so both a denied permission and one never asked for
        // give false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when the permission is already held. Otherwise it starts the system
     * request and returns false, and the outcome arrives later in the activity's permission result
     * callback with requestCode.
     */
    public static boolean requestPermissionIfNeeded(Activity activity, String permission, int requestCode) {
        if (hasPermission(activity, permission))
            return true;

        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }


    public static boolean handlePermissionResult(Activity activity, final int requestCode, final String[] permissions, int[] grantResults) {
        // Looks only at the first permission and its result. An empty result array, as delivered
        // when the request is interrupted, gives false without any dialog.
        if (grantResults.length == 0) {
            return false;
        }

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // explain the permission and ask again if that is still possible
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                // The explanation text is found by resource name, "permission_" followed by the
                // permission string; getIdentifier returns 0 when no such string exists.
                String permissionMessageTag = "permission_" + permissions[0];
                Resources resources = activity.getResources();
                int permissionMessageID = resources.getIdentifier(permissionMessageTag, "string", activity.getPackageName());
                showDialogFromResId(activity, R.string.permission_title, permissionMessageID, R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK asks again with the same requestCode, so the activity's result
                        // callback runs this method once more.
                        requestPermissionIfNeeded(activity, permissions[0], requestCode);
                    }
                }, R.string.dialog_cancel, null, 0, null, true, null);
            } else {
                // When no rationale should be shown, as after the user chose not to be asked
                // again, only an informational dialog appears.
                showDialogFromResId(activity, R.string.permission_denied_title, R.string.permission_denied, R.string.dialog_ok, null, 0, null, 0, null, true, null);
            }
            return false;
        }
    }

    /**
     * Copies one JSON player object into an existing Member; Advisor instances also get phone,
     * mobile, email and education. Each key is read with getString or get and throws JSONException
     * when missing. The value under i must be present but is used only when it is a nested object.
     */
    public static void parsePlayer(Group group, MatchInfo matchInfo, Member player, JSONObject gp) throws JSONException {
        if (player instanceof Advisor) {
            Advisor advisor = (Advisor) player;
            advisor.phone = gp.getString("ph");
            advisor.mobile = gp.getString("mo");
            advisor.email = gp.getString("em");
            advisor.education = gp.getString("ed");
        }
        player.number = gp.getString("nu");
        player.name = gp.getString("na");
        player.gender = gp.getString("g");
        // The fallback applies only when matchInfo has a non-empty title other than "b".
        if (TextUtils.isEmpty(player.gender) && matchInfo != null && !TextUtils.isEmpty(matchInfo.title) && !matchInfo.title.equals("b")) {
            // fall back to the match info's title if no group name is given
            player.gender = matchInfo.title;
        }

        player.position = gp.getString("p");
        if (!TextUtils.isEmpty(player.position)) {
            int position;
            // find translation for the position by formatting the key as position_{key}_{group} and if that fails as position_{key}
            String key = "player_position_" + player.position + "_" + player.gender;
            // Example: position "p1" with gender "g1" first tries player_position_p1_g1, then
            // player_position_p1. Without either resource the raw "p1" is kept.
            position = Application.getInstance().getResources().getIdentifier(key, "string", Application.getInstance().getPackageName());
            if (position <= 0) {
                key = "player_position_" + player.position;
                position = Application.getInstance().getResources().getIdentifier(key, "string", Application.getInstance().getPackageName());
            }
            if (position > 0)
                player.position = Application.getInstance().getString(position);
        }
        // Comparing getClass with JSONObject.class skips a string or other value under i, leaving
        // memberData unchanged.
        if (gp.get("i").getClass() == JSONObject.class) {
            JSONObject nameParts = gp.getJSONObject("i");
            player.memberData = new KeyValue(nameParts.getString("f"), nameParts.getString("l"));
        }
        player.nickname = gp.getString("ni");
        player.birthday = gp.getString("b");
        player.birthplace = gp.getString("bp");
        player.maritalStatus = gp.getString("ms");
        player.preferredSide = gp.getString("ha");
        if (group != null && !TextUtils.isEmpty(player.preferredSide)) {
            String namespace, key, value;
            // Soccer looks up player_foot_ followed by the side, every other sport player_hand_; a
            // null group skips the translation entirely.
            switch (group.sport) {
                case SPORT_SOCCER:
                    namespace = "foot";
                    break;
                default:
                    namespace = "hand";
                    break;
            }
            key = "player_" + namespace + "_" + player.preferredSide;
            // As in the position lookup, a value without a string resource is kept as it is.
            int handRes = Application.getInstance().getResources().getIdentifier(key, "string", Application.getInstance().getPackageName());
            value = handRes > 0 ? Application.getInstance().getString(handRes) : player.preferredSide;
            player.preferredSide = value;
        }
        // Empty text gives 0 for height, weight and goals; non-numeric text throws
        // NumberFormatException, which this method does not catch.
        player.height = TextUtils.isEmpty(gp.getString("s")) ? 0 : Float.parseFloat(gp.getString("s"));
        player.weight = TextUtils.isEmpty(gp.getString("w")) ? 0 : Integer.parseInt(gp.getString("w"));
        player.nationality = gp.getString("n");
        player.activeSince = gp.getString("a");
        player.contractUntil = gp.getString("c");
        player.previousClubs = gp.getString("r");
        player.achievements = gp.getString("ga");
        player.hobbies = gp.getString("h");
        player.lifeMotto = gp.getString("l");
        player.moreInfo = gp.getString("m");
        player.goals = TextUtils.isEmpty(gp.getString("go")) ? 0 : Integer.parseInt(gp.getString("go"));
        // team is set to group even when group is null.
        player.team = group;
    }

    /**
     * Loads the stored contact data from the preferences, and sets
     * it to the appropriate texts.
     *
     * @param root to start searching from
     */
    public static ContactData loadContactForm(View root) {
        // The stored JSON is turned into ContactData, and each of the six EditTexts is filled from
        // it; those views must exist under root. The second Prefs read below serves only the log
        // line.
        ContactData data = ContactData.fromJson(Prefs.getJson(Application.getInstance().getString(R.string.pref_key_contact_data)));
        AppLog.debug(AppUtils.class, "loadContactData", Prefs.getJson(Application.getInstance().getString(R.string.pref_key_contact_data)).toString());

        ((EditText) root.findViewById(R.id.name)).setText(data.name);
        ((EditText) root.findViewById(R.id.street)).setText(data.street);
        ((EditText) root.findViewById(R.id.zip)).setText(data.zip);
        ((EditText) root.findViewById(R.id.city)).setText(data.city);
        ((EditText) root.findViewById(R.id.phone)).setText(data.phone);
        ((EditText) root.findViewById(R.id.email)).setText(data.email);
        return data;
    }

    public static ContactData readContactForm(View root) {

        ContactData data = new ContactData();
        data.name = ((EditText) root.findViewById(R.id.name)).getText().toString();
        data.street = ((EditText) root.findViewById(R.id.street)).getText().toString();
        data.zip = ((EditText) root.findViewById(R.id.zip)).getText().toString();
        data.city = ((EditText) root.findViewById(R.id.city)).getText().toString();
        data.phone = ((EditText) root.findViewById(R.id.phone)).getText().toString();
        data.email = ((EditText) root.findViewById(R.id.email)).getText().toString();

        // An incomplete form returns null before the additional persons are read and without
        // saving, so the stored contact data keeps its previous value.
        if (data.isIncomplete())
            return null;

        ViewGroup additionalPersonHolder = (ViewGroup) root.findViewById(R.id.contact_data_additional_table);
        // Only direct children with the id contact_data_additional_row count as extra persons;
        // other children are skipped.
        for (int i = 0; i < additionalPersonHolder.getChildCount(); i++) {
            View on = additionalPersonHolder.getChildAt(i);
            if (on.getId() == R.id.contact_data_additional_row) {
                ContactData.AdditionalPerson person = new ContactData.AdditionalPerson();
                person.name = ((TextView) on.findViewById(R.id.contact_data_additional_row_name)).getText().toString();
                data.additionalPersons.add(person);
            }
        }

        // A complete form is saved at once and overwrites the previous contact data, so the next
        // loadContactForm shows it.
        Prefs.putJson(Application.getInstance().getString(R.string.pref_key_contact_data), data.toJson());
        AppLog.debug(AppUtils.class, "loadContactData", data.toJson().toString());
        return data;
    }

    /**
     * Saves the specified contact details to be linked with a game.
     *
     * @param groupID the group key
     * @param gameID  the game index
     * @param data    the contact info
     * @return whether successful
     */
    public static boolean saveContactForGame(String groupID, String gameID, Reservation data) {
        // Stored as one JSON object keyed by groupID and then gameID, holding the Reservation's
        // JSON; an existing entry for the same game is replaced.
        JSONObject gameIDs = Prefs.getJson(Application.getInstance().getString(R.string.save_contact_data_games));
        try {
            JSONObject games;

            if (gameIDs.has(groupID)) {
                games = gameIDs.getJSONObject(groupID);
            } else {
                games = new JSONObject();
                gameIDs.put(groupID, games);
            }
            JSONObject gameInfo = data.toJson();
            // An empty Reservation JSON is refused. A new group object may already have been put
            // into gameIDs, but it is not written back, so Prefs stays unchanged.
            if (gameInfo.length() == 0)
                return false;

            games.put(gameID, gameInfo);

            AppLog.debug(AppUtils.class, "saveContactDataForGame", gameIDs.toString());
            Prefs.putJson(Application.getInstance().getString(R.string.save_contact_data_games), gameIDs);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Load the contact data (if existent) for the specified game
     *
     * @param groupID the group location key
     * @param gameID  the game identifier
     * @return the data or null, if nonexistent
     */
    public static Reservation loadContactForGame(String groupID, String gameID) {
        // Gives null for an unknown group or game, and also when the stored JSON cannot be read.
        JSONObject gameIDs = Prefs.getJson(Application.getInstance().getString(R.string.save_contact_data_games));

        try {
            if (!gameIDs.has(groupID))
                return null;

            JSONObject games = gameIDs.getJSONObject(groupID);
            if (!games.has(gameID))
                return null;

            JSONObject game = games.getJSONObject(gameID);

            AppLog.debug(AppUtils.class, "getContactDataForGame", game.toString());
            return Reservation.fromJson(game);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes only the game's entry; a group object left empty stays in the stored map.
     */
    public static void deleteContactForGame(String groupID, String gameID) {
        JSONObject gameIDs = Prefs.getJson(Application.getInstance().getString(R.string.save_contact_data_games));

        try {
            if (!gameIDs.has(groupID))
                return;

            JSONObject games = gameIDs.getJSONObject(groupID);
            if (!games.has(gameID))
                return;

            games.remove(gameID);

            AppLog.debug(AppUtils.class, "deleteContactDataForGame", gameIDs.toString());
            Prefs.putJson(Application.getInstance().getString(R.string.save_contact_data_games), gameIDs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces urlSpan by a ClickableSpan over the same start, end and flags. Removing the URLSpan
     * leaves the new span as the only clickable one over that range, so a tap runs action instead
     * of opening the link.
     */
    public static void setClickableSpan(SpannableStringBuilder spannable, URLSpan urlSpan, Runnable action) {
        int start = spannable.getSpanStart(urlSpan);
        int end = spannable.getSpanEnd(urlSpan);
        int flags = spannable.getSpanFlags(urlSpan);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                action.run();
            }
        }, start, end, flags);
        spannable.removeSpan(urlSpan);
    }

    /**
     * Sets the specified HTML text to the TextView and replaces every contained
     * URLSpan by a ClickableSpan that runs one of the passed actions.
     *
     * @param view   The target text view to reflect the content on
     * @param text   The raw HTML text
     * @param action If there are at least as many actions as links, every link gets its own action,
     *               else the first action is used for all links.
     */
    public static void setHtmlText(TextView view, String text, Runnable... action) {
        // Html.fromHtml turns anchor tags into URLSpans. They are collected over the whole text
        // and each one is replaced, in the order getSpans returns them.
        Spanned spanned = Html.fromHtml(text);
        SpannableStringBuilder spannable = new SpannableStringBuilder(spanned);
        URLSpan[] urlSpans = spannable.getSpans(0, spanned.length(), URLSpan.class);
        for (int i = 0; i < urlSpans.length; i++) {
            // With two links and two actions, link 0 runs action 0 and link 1 runs action 1; with
            // two links and one action, both run action 0. Passing no actions while the text has a
            // link throws ArrayIndexOutOfBoundsException.
            setClickableSpan(spannable, urlSpans[i], action.length >= urlSpans.length ? action[i] : action[0]);
        }
        view.setText(spannable);
        // LinkMovementMethod is what makes the ClickableSpans react to taps in the TextView.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
