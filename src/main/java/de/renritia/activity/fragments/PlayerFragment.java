/*
 * Renders one squad member's profile page inside the pager. It fills a header with number, name
 * and position, then shows info, vita and optional statistics cards as HTML. Each card is built in
 * a StringBuilder through appendRow and appendSection, which drop empty values and put a rule
 * between sections, and is then passed through Html.fromHtml into its TextView. Subclasses change
 * the content by overriding appendVita and reloadImage, which bindDetails calls while the view is
 * being created.
 */
package de.renritia.activity.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.core.Settings;
import de.renritia.model.Member;
import de.tustengern.app.R;

public class PlayerFragment extends SquadMemberFragment {
    /**
     * Typed view of the page item; null when the page carried no Member, in which case the view is
     * left unfilled.
     */
    protected Member player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // item must already be set by the superclass onCreate before the cast below.
        super.onCreate(savedInstanceState);
        player = (Member) item;
        if(player != null) member = player.memberData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Without a player the inflated layout is returned unbound, so the header and cards keep
        // their layout defaults.
        if (player == null) {
            return rootView;
        }

        AppLog.debug(this, "onCreateView", "Creating " + getClass().getSimpleName() + " for player " + player.number);

        TextView squad_nr = (TextView) rootView.findViewById(R.id.squad_player_number);
        TextView squad_player_name = (TextView) rootView.findViewById(R.id.squad_player_name);
        TextView squad_player_position = (TextView) rootView.findViewById(R.id.squad_player_position);

        squad_nr.setText(player.number);
        squad_player_name.setText(player.name);
        squad_player_position.setText(player.position);

        // The position line is removed from the layout when empty, so no blank gap is left under
        // the name.
        squad_player_position.setVisibility(TextUtils.isEmpty(player.position) ? View.GONE : View.VISIBLE);

        bindDetails();
        return rootView;
    }

    private void bindDetails() {
        ((TextView) rootView.findViewById(R.id.squad_player_info)).setText(Html.fromHtml(buildInfoHtml()));
        ((TextView) rootView.findViewById(R.id.squad_player_vita)).setText(Html.fromHtml(buildVitaHtml()));
        View cardView = rootView.findViewById(R.id.squad_player_stats_card);
        // A non-null statistics string decides whether the card shows; with zero goals reloadImage
        // returns null and the card is GONE. reloadImage is evaluated twice, once for the test and
        // once for the text.
        if (reloadImage() != null) {
            cardView.setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.squad_player_stats)).setText(Html.fromHtml(reloadImage()));
        } else {
            cardView.setVisibility(View.GONE);
        }
    }

    private String buildInfoHtml() {
        if (player == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        appendRow(sb, R.string.player_nickname, player.nickname);
        if (player.team != null) {
            // The side label defaults to hand and switches to foot only for soccer teams; with no
            // team the row is skipped entirely.
            int footOrHand = R.string.player_hand;
            switch (player.team.sport) {
                case SPORT_SOCCER:
                    footOrHand = R.string.player_foot;
                    break;
            }
            appendRow(sb, footOrHand, player.preferredSide);
        }

        String torso = "";
        String torsoInfo = "";
        // Height and weight share one section whose labels and values are joined with " / " only
        // when both exist. For example 1.85 and 80 give "1.85m / 80kg", with the decimal separator
        // following AppUtils.getLocale(), while weight alone gives just "80kg".
        if (player.height > 0) {
            torso = getString(R.string.player_size);
            torsoInfo = String.format(AppUtils.getLocale(), "%.2fm", player.height);
        }
        if (player.weight > 0) {
            if (!TextUtils.isEmpty(torso)) {
                torso += " / ";
            }
            torso += getString(R.string.player_weight);
            if (!TextUtils.isEmpty(torsoInfo)) {
                torsoInfo += " / ";
            }
            torsoInfo += String.format(AppUtils.getLocale(), "%dkg", player.weight);
        }
        appendSection(sb, torso, torsoInfo);

        String birth = "";
        String birthInfo = "";

        if (!TextUtils.isEmpty(player.birthday)) {
            // An all-digit birthday such as "1990" is labelled as a birth year, anything else such
            // as "12.03.1990" as a full birthday.
            birth = getString((TextUtils.isDigitsOnly(player.birthday)) ? R.string.player_birth_year : R.string.player_birthday);
            birthInfo = player.birthday;
        }

        if (!TextUtils.isEmpty(player.birthplace)) {
            if (!TextUtils.isEmpty(birth)) {
                birth += " / ";
            }
            birth += getString(R.string.player_birthplace);
            if (!TextUtils.isEmpty(birthInfo)) {
                birthInfo += " / ";
            }
            birthInfo += player.birthplace;
        }
        appendSection(sb, birth, birthInfo);

        appendRow(sb, R.string.player_martial_status, player.maritalStatus);
        appendRow(sb, R.string.player_nationality, player.nationality);
        appendRow(sb, R.string.player_hobbies, player.hobbies);
        appendRow(sb, R.string.player_life_motto, player.lifeMotto);
        appendRow(sb, R.string.player_more, player.moreInfo);

        // When every value was empty, a single no-info paragraph replaces the otherwise blank
        // card; the vita card below uses the same fallback.
        if (sb.length() == 0) {
            sb.append("<p>");
            sb.append(getString(R.string.player_no_info));
            sb.append("</p>");
        }

        return sb.toString();
    }

    /**
     * Protected so subclasses can add rows before or after it. The first label uses the alternate
     * format with the configured text when Settings supplies one, otherwise the plain active-since
     * label.
     */
    protected void appendVita(StringBuilder sb) {
        String activeSince = TextUtils.isEmpty(Settings.getInstance().squad_active_since_text) ? getString(R.string.player_active_since) : String.format(
                AppUtils.getLocale(),
                getString(R.string.player_active_since_alternate),
                Settings.getInstance().squad_active_since_text);
        appendSection(sb, activeSince, player.activeSince);
        appendRow(sb, R.string.player_contract_until, player.contractUntil);
        appendRow(sb, R.string.player_previous_clubs, player.previousClubs);
        appendRow(sb, R.string.player_greatest_achievements, player.achievements);
    }

    /**
     * Builds the statistics card HTML, here only a goals row when goals are above zero. It returns
     * null rather than an empty string so bindDetails can hide the card.
     */
    protected String reloadImage() {
        StringBuilder sb = new StringBuilder();

        if (player.goals > 0) {
            String formatted = String.format(AppUtils.getLocale(), "%d", player.goals);
            appendRow(sb, R.string.player_goals, formatted);
        }
        if (sb.length() == 0) {
            return null;
        } else {
            return sb.toString();
        }
    }

    private String buildVitaHtml() {
        StringBuilder sb = new StringBuilder();
        appendVita(sb);

        if (sb.length() == 0) {
            sb.append("<p>");
            sb.append(getString(R.string.player_no_info));
            sb.append("</p>");
        }
        return sb.toString();
    }

    @Override
    protected int getImageViewId() {
        return R.id.squad_member_image;
    }

    @Override
    protected void onItemSelected() {
        AppLog.debug(this, "onPageSelected", "Player " + (player != null ? player.number : null) + " was selected");
        super.onItemSelected();
    }

    @Override
    protected int getPlaceholderResId() {
        // Gender "w" selects the alternate placeholder portrait; any other or empty value uses the
        // default one.
        if(player != null && !TextUtils.isEmpty(player.gender) && player.gender.equals("w")) return R.drawable.no_image_portrait_w;
        else return R.drawable.no_image_portrait;
    }

    protected void appendRow(StringBuilder sb, int key, String value) {
        appendSection(sb, getString(key), value);
    }

    protected void appendSection(StringBuilder sb, String key, String value) {
        // Empty or null values add nothing, not even a separator, so callers may pass optional
        // fields without checking them. The rule below goes only between sections, never before
        // the first.
        if (TextUtils.isEmpty(value)) {
            return;
        }

        if (sb.length() > 0) {
            sb.append("<hr />");
        }

        // Each section is a bold label preceded by a spacer line, followed by the value in a
        // paragraph. Line breaks in the value, with or without \r, become <br />, so "A\r\nB"
        // renders as two lines.
        sb.append(String.format(AppUtils.getLocale(), "<strong>&nbsp;<br />%s</strong><p>%s</p>", key, value.replaceAll("\\r?\\n", "<br />")));
    }
}
