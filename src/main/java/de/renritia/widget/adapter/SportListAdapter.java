/*
 * Turns an array of "title|SPORT_NAME" strings into list rows. bindView splits an entry, removes
 * the sport's display name from the title, and fills the title and icon of a row view that the
 * caller has already inflated. An icon is shown only when the app's sport scope is
 * GLOBAL_SPORT_MULTIPLE. In that case the icon depends on whether the row is the favorites entry,
 * which sport the entry names, and the darkMode flag.
 */
package de.renritia.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.renritia.AppUtils;
import de.renritia.activity.Application;
import de.renritia.model.Sport;
import de.renritia.model.SportScope;
import de.tustengern.app.R;

class SportListAdapter extends ArrayAdapter<String> {

    String[] items;
    int resource;
    LayoutInflater inflater;

    SportListAdapter(Context context, int layoutResourceId, String[] items) {
        super(context, layoutResourceId, items);
        this.items = items;
        this.resource = layoutResourceId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.length;
    }

    /**
     * Fills an existing row, which must contain views with ids R.id.title and R.id.image. The
     * position indexes the items array directly.
     */
    void bindView(final View view, final int position, boolean darkMode, boolean hideIfNoSportIcon) {
        String item = items[position];
        // Items are encoded as "title|SPORT_NAME"
        String[] segments = item.split("\\|");
        Sport sport = Sport.SPORT_NONE;
        String title = segments[0];
        // A missing second segment, or one that is "" or "null", keeps SPORT_NONE. Any other text
        // must be the exact name of a Sport constant, or valueOf throws IllegalArgumentException.
        if (segments.length > 1 && !segments[1].equals("") && !segments[1].equals("null")) {
            sport = Sport.valueOf(segments[1]);
        }

        // The sports string array is indexed by enum ordinal, so its entries must follow the order
        // of Sport. The matched name is used as a regex pattern: every occurrence is removed from
        // the title and the rest is trimmed.
        String cleanedTitle = title.replaceAll(Application.getInstance().getResources().getStringArray(R.array.sports)[sport.ordinal()], "").trim();

        TextView nameView = view.findViewById(R.id.title);
        nameView.setText(cleanedTitle);

        ImageView imageView = view.findViewById(R.id.image);
        if (AppUtils.getSportKind() == SportScope.GLOBAL_SPORT_MULTIPLE) {
            // Transparent marks "no icon" for the visibility test below. Sports other than
            // handball and soccer keep it.
            int img = android.R.color.transparent;
            if (Application.getInstance().getString(R.string.list_favorites).equals(cleanedTitle)) {
                img = R.drawable.ic_star_black_36dp;
            } else {
                switch (sport) {
                    case SPORT_HANDBALL:
                        img = darkMode ? R.drawable.handball_icon_black_36dp : R.drawable.handball_icon_white_36dp;
                        break;
                    case SPORT_SOCCER:
                        img = darkMode ? R.drawable.soccer_icon_black_36dp : R.drawable.soccer_icon_white_36dp;
                        break;
                }
            }
            imageView.setImageResource(img);
            // Hiding is optional. With hideIfNoSportIcon false, a transparent image still takes up
            // its space.
            if (img == android.R.color.transparent && hideIfNoSportIcon) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
            }
        } else {
            imageView.setVisibility(View.GONE);
        }
    }
}
