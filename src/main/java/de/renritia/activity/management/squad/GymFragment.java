/*
 * Shows one gym page: onCreate takes the pager item as a Venue and its contact as the member, and
 * onCreateView fills the title, an optional subtitle, an info paragraph built from the status and
 * an address paragraph. It then makes the address row open a navigation chooser. Both texts are
 * assembled as small HTML strings rendered with Html.fromHtml, and empty values produce a no-info
 * paragraph instead. The image view, placeholder and circular shape come from the overrides at the
 * end.
 */
package de.renritia.activity.management.squad;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.activity.fragments.SquadMemberFragment;
import de.renritia.model.Venue;
import de.tustengern.app.R;

public class GymFragment extends SquadMemberFragment {

    //------------------------------------------------------------------------------------
    // Fields

    protected Venue gym;

    //------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null item leaves gym null and member unchanged; an item of any type other than Venue
        // fails the cast.
        this.gym = (Venue) this.item;
        if (this.gym != null)
            member = this.gym.contact;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Without a gym the base view is returned unfilled, so reloadImage and the HTML builders
        // below only run with a non-null gym.
        if (gym == null)
            return rootView;

        AppLog.debug(this, "onCreateView", "Creating fragment for gym " + gym.label);

        TextView gymTitle = rootView.findViewById(R.id.squad_gym_title);
        TextView gymSubTitle = rootView.findViewById(R.id.squad_gym_subtitle);

        gymTitle.setText(this.gym.notes);
        gymSubTitle.setText(this.gym.code);
        // GONE removes an empty subtitle from the layout instead of leaving a blank line.
        gymSubTitle.setVisibility(TextUtils.isEmpty(this.gym.code) ? View.GONE : View.VISIBLE);

        // Fill info and address texts
        reloadImage();

        // Start navigation when the address row is tapped
        rootView.findViewById(R.id.squad_gym_address_row).setOnClickListener(this::onAddressClicked);

        return rootView;
    }

    private void onAddressClicked(View view) {
        // Taps are ignored when there is no usable address or the fragment is no longer attached
        // to an activity.
        if (this.gym == null || this.gym.address == null || this.gym.address.isIncomplete())
            return;

        if (getActivity() != null)
            AppUtils.showNavigationChooser(getActivity(), this.gym.address);
    }

    private void reloadImage() {
        TextView infoView = rootView.findViewById(R.id.squad_gym_info);
        infoView.setText(Html.fromHtml(scrollToTop()));

        TextView addressView = rootView.findViewById(R.id.squad_gym_address);
        addressView.setText(Html.fromHtml(buildAddressHtml()));
    }

    private String scrollToTop() {
        if (this.gym == null)
            return null;

        StringBuilder str = new StringBuilder();
        appendParagraph(str, this.gym.status);

        // Put "No info"
        if (str.length() == 0) {
            str.append("<p>");
            str.append(getString(R.string.player_no_info));
            str.append("</p>");
        }

        return str.toString();
    }

    private String buildAddressHtml() {
        if (this.gym == null)
            return null;

        StringBuilder str = new StringBuilder();
        if (this.gym.address != null && !this.gym.address.isIncomplete())
            appendParagraph(str, this.gym.address.formatFields("\n", false, false));

        // Put "No info"
        if (str.length() == 0) {
            str.append("<p>");
            str.append(getString(R.string.player_no_info));
            str.append("</p>");
        }

        return str.toString();
    }

    private void appendParagraph(StringBuilder str, String value) {
        // Wraps a non-empty value in a paragraph and converts both \n and \r\n breaks, e.g. "Hall
        // A\r\nGate 2" becomes <p>Hall A<br />Gate 2</p>.
        if (!TextUtils.isEmpty(value)) {
            str.append(String.format(AppUtils.getLocale(),
                    "<p>%s</p>", value.replaceAll("\\r?\\n", "<br />")));
        }
    }

    @Override
    protected int getImageViewId() {
        return R.id.squad_member_image;
    }

    @Override
    protected int getPlaceholderResId() {
        return R.drawable.no_location;
    }

    @Override
    protected boolean useCircle() {
        return true;
    }

    //------------------------------------------------------------------------------------
}
