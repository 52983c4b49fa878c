/*
 * Binds table and fixture rows from maps with string keys, on top of the superclass's generic
 * from/to binding. getView first lets the superclass fill the mapped views. When the root view id
 * is row and the item is non-empty, this class's own bindViews then styles the row: match rows get
 * favourite-based colours, logos and a result icon, and team rows get colours, a logo and a
 * promotion marker. Standings headers get the games column toggled by font scale. Display settings
 * are read from Settings and resources at bind time, and the same data list is kept as rows for
 * subclasses.
 */
package de.renritia.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.core.Settings;
import de.renritia.core.StorageUtils;
import de.renritia.model.Score;
import de.renritia.model.Sport;
import de.tustengern.app.R;

import java.util.List;
import java.util.Map;

/**
 * Extends {@link BoundListAdapter} to support priority handling for tables
 * 
 */
public class StandingsAdapter extends BoundListAdapter {

	/**
	 * Used here for resources and colours, and read by subclasses, which build dialogs with it.
	 */
	protected Context context;
	/**
	 * The same list passed to the superclass, so indices here match getItem positions. It is
	 * package-visible so subclasses can read entries.
	 */
	List<? extends Map<String, Object>> rows;
	/**
	 * Result codes for setResultIcon. They are initialised with literals, which makes them
	 * compile-time constants usable as switch case labels.
	 */
	private final int resultLost = 0;
	private final int resultDraw = 1;
	private final int resultWon = 2;
	private final int resultDefault = 3;
	/**
	 * The font scale is read once at construction, so a later change of the system font size is
	 * not seen by this instance.
	 */
	private float fontScale;
	private boolean showRefereeFallback;
	private boolean highlightScore;

	public StandingsAdapter(Context context, List<? extends Map<String, Object>> data, int headerLayout, int rowLayout, String[] from, int[] to, String headerKey,
			boolean showRefereeFallback, boolean highlightScore) {

		super(context, data, headerLayout, rowLayout, from, to, headerKey);
		this.context = context;
		this.fontScale = context.getResources().getConfiguration().fontScale;
		this.rows = data;
		this.showRefereeFallback = showRefereeFallback;
		this.highlightScore = highlightScore;

	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		// Both the adapter count and rows size are checked, so an index valid for one but not the
		// other yields null.
		if (position >= getCount() || position >= rows.size()) {
			return null;
		}

		// The superclass binds the from/to mapping first. The styling below then overrides
		// colours, text and visibility on the same view.
		final View view = super.getView(position, convertView, parent);

		// check if view really represents standings item
		if (view.getId() == R.id.row && !rows.get(position).isEmpty()) {
			bindViews(position, view);
		}
		return view;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		// The superclass inflates a fresh header on every call and ignores convertView.
		View view = super.getHeaderView(position, convertView, parent);

		// check if view really represents standings header
		if (view.getId() == R.id.header) {
			updateHeader(view);
		}
		return view;
	}

	/**
	 * Only header layouts containing header_teamName are treated as standings headers; other
	 * headers are left untouched.
	 */
	private void updateHeader(View view) {
		View teamNameElement = view.findViewById(R.id.header_teamName);
		// check for correct layout
		if (teamNameElement != null) {
			setGoalsVisibility(view, R.id.header_games);
		}
	}

	/**
	 * Private, so it does not override the superclass's bindViews and runs after it. Match rows
	 * are recognised by having both homeTeam and guestTeam views, and team rows by a teamName
	 * view.
	 */
	private void bindViews(int position, View view) {

		View homeTeam = view.findViewById(R.id.homeTeam);
		View guestTeam = view.findViewById(R.id.guestTeam);

		if (homeTeam != null && guestTeam != null) {

			Map<String, Object> item = rows.get(position);

			// A missing group.sport falls back to SPORT_NONE, which takes the default branch of
			// the sport switches.
			Sport sport = item.get("group.sport") == null ? Sport.SPORT_NONE : Sport.valueOf(AppUtils.toStringOrNull(item.get("group.sport")));
			setAddressVisibility(view, R.id.address_row);
			applySportLabel(view, R.id.address_label, sport);
			setRefereeVisibility(view, R.id.referee_row, AppUtils.toStringOrNull(item.get("referee")));
			setJudgesVisibility(view, R.id.judges_row, AppUtils.toStringOrNull(item.get("judges")));
			applySportJudgesLabel(view, R.id.judges_label, sport);

			bindMatchRow(view, (TextView) homeTeam, (TextView) guestTeam, item, sport);
		}

		// set default score to upcoming games
		if (highlightScore && new Score().equals(rows.get(position).get("score"))) {
			((TextView) view.findViewById(R.id.score)).setText(":");
		}

		View teamName = view.findViewById(R.id.teamName);
		if (teamName != null) {
			setGoalsVisibility(view, R.id.games);
			bindTeamRow((ViewGroup) view, (TextView) teamName, rows.get(position));
		}

		if (view instanceof TextView) {
			AppLog.debug(this, "getView", "View text: " + ((TextView) view).getText().toString());
		}
	}

	/**
	 * Evaluate and set address visibility
	 * 
	 * @param view
	 * @param addressContainerId
	 */
	private void setAddressVisibility(View view, int addressContainerId) {
		View container = view.findViewById(addressContainerId);
		if (container != null) {
			boolean show = Settings.getInstance().show_address_in_calendar;
			container.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Evaluate and set referee visibility
	 * 
	 * @param view
	 * @param referee
	 */
	private void setRefereeVisibility(View view, int refereeContainerId, String referee) {
		View container = view.findViewById(refereeContainerId);
		if (container != null) {
			// The row is hidden when the calendar setting is off and this adapter was built with
			// the fallback flag, or when there is no referee. With the flag false, only an empty
			// referee hides it.
			boolean allow_venue_address = !Settings.getInstance().show_referee_in_calendar && showRefereeFallback;
			container.setVisibility(allow_venue_address || TextUtils.isEmpty(referee) ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Evaluate and set judges visibility
	 * 
	 * @param view
	 * @param judges
	 */
	private void setJudgesVisibility(View view, int judgesContainerId, String judges) {
		View container = view.findViewById(judgesContainerId);
		if (container != null) {
			// Both the judges setting and a non-empty judges string are required to show the row.
			boolean show = Settings.getInstance().show_judges_in_calendar && !TextUtils.isEmpty(judges);
			container.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Apply sport to address label
	 */
	private void applySportLabel(View view, int addressLabelId, Sport sport) {
		TextView label = (TextView) view.findViewById(addressLabelId);
		if (label != null) {
			AppUtils.setTextOrNa(label, AppUtils.getAddressLabel(sport), false);
		}
	}

	/**
	 * Apply sport to judges label
	 */
	private void applySportJudgesLabel(View view, int judgesLabelId, Sport sport) {
		TextView label = (TextView) view.findViewById(judgesLabelId);
		if (label != null) {
			AppUtils.setTextOrNa(label, AppUtils.getJudgesLabel(sport), false);
		}
	}

	/**
	 * Sets visibility of goals, according the layout setting default goals
	 * visibility
	 * 
	 * @param v
	 */
	private void setGoalsVisibility(View v, int goalsId) {
		// The goals column is hidden only when the font scale exceeds 1.0 and
		// visibility_standings_goals is 2. For example, scale 1.3 with value 2 hides it, while
		// scale 1.0 shows it; both branches set visibility, so recycled rows are reset.
		if (fontScale > 1.0f && context.getResources().getInteger(R.integer.visibility_standings_goals) == 2) {
			v.findViewById(goalsId).setVisibility(View.GONE);
		} else {
			v.findViewById(goalsId).setVisibility(View.VISIBLE);
		}
	}

	private void bindTeamRow(ViewGroup parent, TextView name, Map<String, Object> item) {

		// A row is the favourite when team.name equals team.favoriteName. Other teams get the
		// standings highlight colour in every column plus the group logo. The favourite gets black
		// text, lighter stat columns and no logo.
		if (!item.get("team.name").equals(item.get("team.favoriteName"))) {
			/*
			 * non-favorite team
			 */
			setRowTextColors(parent, context.getResources().getColor(R.color.text_highlight_standings), 0);
			setTeamLogo(parent, name, R.id.teamLogo, AppUtils.toStringOrNull(item.get("group.teamLogo")));
		} else {
			/*
			 * favorite team
			 */
			setRowTextColors(parent, Color.BLACK, context.getResources().getColor(R.color.text_lighter));
			((ImageView) parent.findViewById(R.id.teamLogo)).setImageDrawable(null);
		}

		/*
		 * Promotion and relegation marker
		 */
		String promoMarker = AppUtils.toStringOrNull(item.get("promotionMarker"));
		View promotion = parent.findViewById(R.id.up_down);
		// promotionMarker "1" shows the up drawable and "2" the down drawable. Anything else
		// clears the background, so a recycled row drops an old marker.
		if (promoMarker.equals("1")) {
			setBackgroundCompat(promotion, context.getResources().getDrawable(R.drawable.up_xml));
		} else if (promoMarker.equals("2")) {
			setBackgroundCompat(promotion, context.getResources().getDrawable(R.drawable.down_xml));
		} else {
			setBackgroundCompat(promotion, null);
		}
	}

	/**
	 * A highLightColor of 0 means none, and the stat columns then take defaultColor. For example,
	 * non-favourite rows pass 0, so all nine columns use the standings highlight colour.
	 */
	private void setRowTextColors(View parent, int defaultColor, int highLightColor) {
		findTextView(parent, R.id.place).setTextColor(defaultColor);
		findTextView(parent, R.id.teamName).setTextColor(defaultColor);
		findTextView(parent, R.id.games).setTextColor(highLightColor != 0 ? highLightColor : defaultColor);
		findTextView(parent, R.id.wins).setTextColor(highLightColor != 0 ? highLightColor : defaultColor);
		findTextView(parent, R.id.draws).setTextColor(highLightColor != 0 ? highLightColor : defaultColor);
		findTextView(parent, R.id.loses).setTextColor(highLightColor != 0 ? highLightColor : defaultColor);
		findTextView(parent, R.id.goals).setTextColor(highLightColor != 0 ? highLightColor : defaultColor);
		findTextView(parent, R.id.goalDifference).setTextColor(highLightColor == 0 ? defaultColor : highLightColor);
		findTextView(parent, R.id.scores).setTextColor(defaultColor);
	}

	private TextView findTextView(View parent, final int id) {
		return (TextView) parent.findViewById(id);
	}

	/**
	 * Sets the background drawable on old and new API levels
	 * 
	 * @param view
	 * @param drawable
	 */
	@SuppressWarnings("deprecation")
	private void setBackgroundCompat(final View view, final Drawable drawable) {
		// setBackground exists from API 16 (Jelly Bean); older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	private void bindMatchRow(final View view, final TextView homeTeam, final TextView guestTeam, final Map<String, Object> item, Sport sport) {

		// The scores string is parsed once here, and its home and away values drive the result
		// icon below.
		Score score = Score.parse(AppUtils.toStringOrNull(item.get("scores")));

		/*
		 * First step: hide all markers
		 */
		setTeamLogo(view, homeTeam, R.id.homeTeamLogo, null);
		setTeamLogo(view, guestTeam, R.id.guestTeamLogo, null);
		// Typefaces are reset before the branches because only highlighted names are set bold
		// below, and a recycled view may still be bold.
		homeTeam.setTypeface(Typeface.DEFAULT);
		guestTeam.setTypeface(Typeface.DEFAULT);

		// Each side counts as favourite when its name equals its favoriteName entry. The branches
		// cover both favourites, the home favourite, the guest favourite, or neither.
		if (item.get("homeTeam.name").equals(item.get("homeTeam.favoriteName"))) {
			/*
			 * favorite is home team
			 */

			if (item.get("guestTeam.name").equals(item.get("guestTeam.favoriteName"))) {

				// favorite will play against favorite
				homeTeam.setTextColor(Color.BLACK);
				guestTeam.setTextColor(Color.BLACK);
				// When two favourites meet, no win or loss is shown. Instead the default icon
				// shows the sport ball, which is the handball ball for any sport other than
				// soccer.
				setResultIcon(view, resultDefault);
				
				int resId;
				switch (sport) {
					case SPORT_SOCCER:
						resId = R.drawable.soccer_ball_clip_art;
						break;

					default:
						resId = R.drawable.handball_ball_clip_art;
						break;
				}
				
				ImageView defaultImageView = (ImageView) view.findViewById(R.id.game_default);

				if (defaultImageView != null) {
					defaultImageView.setImageResource(resId);
				}

			} else {

				/*
				 * favorite is home team so highlight guest team
				 */

				homeTeam.setTextColor(Color.BLACK);
				guestTeam.setTextColor(context.getResources().getColor(R.color.text_highlight_games));

				TextView highlightTextView = guestTeam;
				int logoId = R.id.guestTeamLogo;

				setTeamLogo(view, highlightTextView, logoId, AppUtils.toStringOrNull(item.get("group.teamLogo")));

				if (context.getResources().getBoolean(R.bool.text_highlight_games_bold)) {
					highlightTextView.setTypeface(Typeface.DEFAULT_BOLD);
				}

				/*
				 * result icon
				 */
				int factor = highlightTextView == homeTeam ? 1 : -1;
				// The factor turns the score into the highlighted team's margin. Here the guest is
				// highlighted, so the factor is -1; a 1:3 result gives (1-3)*-1 = 2, which selects
				// the won icon.
				int value = (score.home - score.away) * factor;

				if (value < 0) {
					setResultIcon(view, resultLost);
				} else if (value == 0) {
					setResultIcon(view, resultDraw);
				} else {
					setResultIcon(view, resultWon);
				}
			}

		} else if (item.get("guestTeam.name").equals(item.get("guestTeam.favoriteName"))) {
			/*
			 * favorite is guest team
			 */

			guestTeam.setTextColor(Color.BLACK);
			homeTeam.setTextColor(context.getResources().getColor(R.color.text_highlight_games));

			TextView highlightTextView = homeTeam;
			int logoId = R.id.homeTeamLogo;

			setTeamLogo(view, highlightTextView, logoId, AppUtils.toStringOrNull(item.get("group.teamLogo")));

			if (context.getResources().getBoolean(R.bool.text_highlight_games_bold)) {
				highlightTextView.setTypeface(Typeface.DEFAULT_BOLD);
			}

			/*
			 * result icon
			 */
			int factor = highlightTextView == homeTeam ? 1 : -1;
			// Here the home team is highlighted, so the factor is 1. A 2:2 result gives 0 and the
			// draw icon, and 0:1 gives -1 and the lost icon.
			int value = (score.home - score.away) * factor;

			if (value < 0) {
				setResultIcon(view, resultLost);
			} else if (value == 0) {
				setResultIcon(view, resultDraw);
			} else {
				setResultIcon(view, resultWon);
			}

		} else {
			/*
			 * neither team is a favorite, so highlight both
			 */
			homeTeam.setTextColor(context.getResources().getColor(R.color.text_highlight_games));
			guestTeam.setTextColor(context.getResources().getColor(R.color.text_highlight_games));

			// With no favourite, level scores show the draw icon and any other result shows the
			// won icon.
			if (score.home == score.away) {
				setResultIcon(view, resultDraw);
			} else {
				setResultIcon(view, resultWon);
			}

			setTeamLogo(view, homeTeam, R.id.homeTeamLogo, AppUtils.toStringOrNull(item.get("group.teamLogo")));
			setTeamLogo(view, guestTeam, R.id.guestTeamLogo, AppUtils.toStringOrNull(item.get("group.teamLogo")));

			if (context.getResources().getBoolean(R.bool.text_highlight_games_bold)) {
				homeTeam.setTypeface(Typeface.DEFAULT_BOLD);
				guestTeam.setTypeface(Typeface.DEFAULT_BOLD);
			}
		}

	}

	/**
	 * Every case sets all four outcome icons. game_important is shown for draw, hidden for
	 * default, and left as it was for won and lost.
	 */
	private void setResultIcon(View view, int result) {
		switch (result) {
			case resultLost:
				setChildVisibility(view, R.id.game_default, View.GONE);
				setChildVisibility(view, R.id.game_won, View.GONE);
				setChildVisibility(view, R.id.game_draw, View.GONE);
				setChildVisibility(view, R.id.game_lost, View.VISIBLE);

				break;
			case resultDraw:
				setChildVisibility(view, R.id.game_default, View.GONE);
				setChildVisibility(view, R.id.game_won, View.GONE);
				setChildVisibility(view, R.id.game_draw, View.VISIBLE);
				setChildVisibility(view, R.id.game_lost, View.GONE);

				setChildVisibility(view, R.id.game_important, View.VISIBLE);

				break;
			case resultWon:
				setChildVisibility(view, R.id.game_default, View.GONE);
				setChildVisibility(view, R.id.game_won, View.VISIBLE);
				setChildVisibility(view, R.id.game_draw, View.GONE);
				setChildVisibility(view, R.id.game_lost, View.GONE);
				break;
			case resultDefault:
				setChildVisibility(view, R.id.game_default, View.VISIBLE);
				setChildVisibility(view, R.id.game_won, View.GONE);
				setChildVisibility(view, R.id.game_draw, View.GONE);
				setChildVisibility(view, R.id.game_lost, View.GONE);

				setChildVisibility(view, R.id.game_important, View.GONE);
				break;
		}

	}

	/**
	 * Ids absent from the layout are skipped, so layouts lacking some icons still bind.
	 */
	private void setChildVisibility(View parent, int id, int visibility) {
		View child = parent.findViewById(id);
		if (child != null) {
			child.setVisibility(visibility);
		}
	}

	/**
	 * Loads the team logo from the given path and shows it instead of the team
	 * name; clears the logo if no path is given
	 * 
	 * @param logoID
	 */
	private void setTeamLogo(View view, TextView teamName, int logoID, String path) {

		ImageView iv = ((ImageView) view.findViewById(logoID));
		// set logo
		if (path != null && !path.equals("")) {

			// With a logo, the name text is blanked so only the image shows. A null or empty path
			// clears the image but leaves the text untouched.
			teamName.setText("");

			// The bitmap is loaded from the path on every bind, with no caching in this class.
			Bitmap image = StorageUtils.loadBitmapFrom(path, null);
			iv.setImageBitmap(image);

		} else { // no image

			iv.setImageDrawable(null);
		}

	}

}
