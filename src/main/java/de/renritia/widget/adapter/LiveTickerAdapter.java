/*
 * Renders each live-ticker entry as a row on top of the standings row binding. It picks an event
 * icon from the entry's sport and type, shows upload status markers, and offers a delete button
 * whose confirmation calls back into the owning activity. Row data comes from the inherited rows
 * list, read by the keys type, content, sport, status and category as strings. The activity
 * supplies the latest half and whether status is active, and it performs the removal; the adapter
 * never changes the list itself.
 */
package de.renritia.widget.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.renritia.AppUtils;
import de.renritia.activity.LiveTickerActivity;
import de.renritia.model.Sport;
import de.renritia.model.TickerEvent;
import de.tustengern.app.R;

import java.util.List;
import java.util.Map;

public class LiveTickerAdapter extends StandingsAdapter {

	private LiveTickerActivity activity;

	/**
	 * Passes false for both the referee fallback and score highlighting, so with the inherited
	 * binding the referee row is hidden only when empty, and empty scores are left as bound.
	 */
	public LiveTickerAdapter(LiveTickerActivity context, List<? extends Map<String, Object>> data, int headerLayout, int rowLayout, String[] from, int[] to, String headerKey) {

		super(context, data, headerLayout, rowLayout, from, to, headerKey, false, false);
		this.activity = context;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		// Positions at or beyond the count yield null instead of a row.
		if (position >= getCount()) {
			return null;
		}

		View v = super.getView(position, convertView, parent);

		ImageButton ib = (ImageButton) v.findViewById(R.id.liveticker_delete);

		if (ib != null) {
			// The listener captures this row's position. The list can change before a click, so
			// both the click and the confirmation recheck that rows still holds an entry at that
			// index.
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (context != null && rows != null && rows.size() > position) {
						// The entry content is HTML; it is parsed to a Spanned and its plain text,
						// without markup, goes into the dialog message.
						Spanned message = Html.fromHtml(AppUtils.toStringOrNull(rows.get(position).get("content")));
						AlertDialog.Builder dialog = new AlertDialog.Builder(context);
						dialog.setTitle(R.string.dialog_delete_ticker_message_title);
						dialog.setMessage(String.format(context.getString(R.string.dialog_delete_ticker_message_text), message.toString()));
						dialog.setCancelable(true);
						dialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, final int id) {
								if (rows != null && rows.size() > position) {
									// Removal is delegated to the activity that owns the entries.
									activity.removeEntry(position);
								}
							}
						});

						dialog.setNegativeButton(R.string.dialog_no, null);
						dialog.create().show();
					}

				}
			});
		}

		ImageView typeImage = (ImageView) v.findViewById(R.id.ticker_type);

		if (rows != null && rows.size() > position) {
			Map<String, Object> item = rows.get(position);

			TickerEvent.Type type = TickerEvent.Type.valueOf(AppUtils.toStringOrNull(item.get("type")));
			Spanned message = Html.fromHtml(AppUtils.toStringOrNull(item.get("content")));
			Sport sport = Sport.valueOf(AppUtils.toStringOrNull(item.get("sport")));

			// The sport picks the base icon: soccer gets the soccer ball, every other sport the
			// handball ball. Types handled by the default branch below keep this base icon.
			int resId;
			switch (sport) {
				case SPORT_SOCCER:
					resId = R.drawable.soccer_ball_clip_art;
					break;

				default:
					resId = R.drawable.handball_ball_clip_art;
					break;
			}

			// The type overrides the base icon. No-goal, missed and parried share a struck-through
			// ball, and the penalty types choose a soccer or 7m variant by sport; for example, a
			// handball TYPE_PENALTY_MISSED gets the struck-through 7m icon.
			switch (type) {
				case TYPE_NO_GOAL_PLACEHOLDER:
				case TYPE_MISSED:
				case TYPE_PARRIED:
					switch (sport) {
						case SPORT_SOCCER:
							resId = R.drawable.soccer_ball_strikethrough;
							break;

						default:
							resId = R.drawable.handball_ball_strikethrough;
							break;
					}
					break;
				case TYPE_YELLOW:
					resId = R.drawable.ic_soccer_yellowcard_black_36dp;
					break;
				case TYPE_RED:
					resId = R.drawable.ic_soccer_redcard_black_36dp;
					break;
				case TYPE_2MIN:
					resId = R.drawable.ic_2fingers_black_36dp;
					break;
				case TYPE_YELLOW_RED:
					resId = R.drawable.ic_soccer_yellowredcard_black_36dp;
					break;
				case TYPE_PENALTY_GOAL:
				case TYPE_PENALTY_PLACEHOLDER:
					switch (sport) {
						case SPORT_SOCCER:
							resId = R.drawable.ic_penalty_kick_black_36dp;
							break;

						default:
							resId = R.drawable.ic_7m_black_36dp;
							break;
					}
					break;
				case TYPE_PENALTY_MISSED:
				case TYPE_PENALTY_PARRIED:
					switch (sport) {
						case SPORT_SOCCER:
							resId = R.drawable.ic_penalty_kick_strikethrough_black_36dp;
							break;

						default:
							resId = R.drawable.ic_7m_strikethrough_black_36dp;
							break;
					}
					break;
				case TYPE_TTO:
					resId = R.drawable.ic_tto_black_36dp;
					break;
				case TYPE_HALFTIME:
					resId = R.drawable.ic_soccer_whistle_black_36dp;
					break;
				case TYPE_END:
					resId = R.drawable.ic_flag_black_36dp;
					break;
				case TYPE_LINEUP:
					resId = R.drawable.ic_soccer_lineup_black_36dp;
					break;
				case TYPE_SWITCH:
					resId = R.drawable.ic_switch_black_36dp;
					break;
				case TYPE_TEXT_MESSAGE:
					resId = R.drawable.ic_sms_black_36dp;
					break;

				default:
					break;
			}

			typeImage.setImageResource(resId);

			// Unprocessed, sending and error all show the uploading marker. Only sent hides it,
			// and the uploaded marker appears only while the activity reports active status.
			TickerEvent.Status status = TickerEvent.Status.valueOf(AppUtils.toStringOrNull(item.get("status")));

			switch (status) {
				case STATUS_NONE:
					v.findViewById(R.id.liveticker_uploading).setVisibility(View.GONE);
					v.findViewById(R.id.liveticker_uploaded).setVisibility(View.GONE);
					break;
				case STATUS_UNPROCESSED:
					v.findViewById(R.id.liveticker_uploading).setVisibility(View.VISIBLE);
					v.findViewById(R.id.liveticker_uploaded).setVisibility(View.GONE);
					break;
				case STATUS_SENDING:
					v.findViewById(R.id.liveticker_uploading).setVisibility(View.VISIBLE);
					v.findViewById(R.id.liveticker_uploaded).setVisibility(View.GONE);
					break;
				case STATUS_ERROR:
					v.findViewById(R.id.liveticker_uploading).setVisibility(View.VISIBLE);
					v.findViewById(R.id.liveticker_uploaded).setVisibility(View.GONE);
					break;
				case STATUS_SENT:
					v.findViewById(R.id.liveticker_uploading).setVisibility(View.GONE);
					v.findViewById(R.id.liveticker_uploaded).setVisibility(activity.isStatusActive() ? View.VISIBLE : View.GONE);
					break;
			}

			// The category is compared with the activity's latest half, and entries from that half
			// or later are deletable while status is active. For example, with latest half 2,
			// category 2 shows the button and category 1 hides it.
			int category = Integer.valueOf(AppUtils.toStringOrNull(item.get("category")));

			if (category >= activity.getLatestHalf() && activity.isStatusActive()) {
				v.findViewById(R.id.liveticker_delete).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.liveticker_delete).setVisibility(View.GONE);
			}

			((TextView) v.findViewById(R.id.content)).setText(message);

		}

		// Even positions get the table colour and odd positions get transparent, giving
		// alternating stripes. Both branches set a colour, so a recycled view never keeps a stale
		// one.
		if (position % 2 == 0) {
			v.setBackgroundColor(context.getResources().getColor(R.color.table));
		} else {
			v.setBackgroundColor(Color.TRANSPARENT);
		}

		return v;
	}

	/**
	 * List item clicks are off for every position; the delete button works through its own
	 * listener instead.
	 */
	@Override
	public boolean isEnabled(int position) {
		// ticker entries are not selectable
		return false;
	}

}
