/*
 * Turns incoming news messages into one notification per news item. canHandle must run first to
 * create the date formats and the empty list that addNews fills. showNotifications posts each
 * collected item with a back stack from the main screen through the news list to the detail
 * screen. Nothing is stored afterwards.
 */
package de.renritia.rss;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.activity.Application;
import de.renritia.activity.MainActivity;
import de.renritia.activity.NewsActivity;
import de.renritia.activity.NewsDetailActivity;
import de.renritia.core.DateParser;
import de.renritia.core.Prefs;
import de.renritia.core.Settings;
import de.renritia.fcm.BaseNotificationService;
import de.tustengern.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsMessagingService extends BaseNotificationService {

	// Variables for converting and storing JSON data to news items for further processing
	private SimpleDateFormat feedDateFormat;
	private SimpleDateFormat displayFormat;
	private ArrayList<NewsItem> newsItems;

	@Override
	protected Object parseItem(JSONObject item) throws JSONException {
		return addNews(item);
	}

	@Override
	public boolean canHandle() {
		// Dates from messages are tried against the feed's own date pattern first, as FeedParser
		// does.
		feedDateFormat = new SimpleDateFormat(Settings.getInstance().news_feed_date_format, new Locale(Settings.getInstance().news_feed_date_locale));
		displayFormat = new SimpleDateFormat(Settings.getInstance().news_datetime_format, AppUtils.getLocale());
		newsItems = new ArrayList<>();
		return true;
	}

	@Override
	protected boolean isEnabled() {
		if (!Prefs.getBoolean(context.getString(R.string.pref_key_enable_news_notifications), true)) {
			AppLog.error(this, "onReceive", "Should not receive notifications when news notifications are disabled");
			return false;
		}
		return true;
	}

	/**
	 * Title key "t" and date key "dT" are required, and a missing one throws JSONException. All
	 * other keys are optional and become null. The item is dropped, returning null, only when the
	 * date parses with neither format.
	 */
	protected NewsItem addNews(JSONObject item) throws JSONException {
		JSONObject content = item.getJSONObject("news");

		String titel = content.getString("t");

		Date pubDate = null;
		try {
			pubDate = feedDateFormat.parse(content.getString("dT"));
		}
		catch (ParseException ex) {
			// Fallback when the feed pattern does not match; if DateParser also yields null, the
			// item is discarded.
			Calendar now = DateParser.parseDate(content.getString("dT"));
			if (now != null)
				pubDate = now.getTime();

			if (null == pubDate)
				return null;
		}

		String guid = content.has("i") ? content.getString("i") : null;
		String author = content.has("a") ? content.getString("a") : null;
		String description = content.has("d") ? content.getString("d") : null;
		String encodedContent = content.has("c") ? content.getString("c") : null;
		String link = content.has("l") ? content.getString("l") : null;
		String linkText = content.has("lt") ? content.getString("lt") : null;
		String category = content.has("ca") ? content.getString("ca") : null;
		String sponsor = content.has("sp") ? content.getString("sp") : null;

		NewsItem newsItem = new NewsItem(guid, titel, pubDate, author, description, encodedContent, link, linkText, category, sponsor);

		// Only items added here are shown, and every one of them has a non-null pubDate, which
		// showNotifications formats without checking.
		newsItems.add(newsItem);
		return newsItem;
	}

	@Override
	protected void showNotifications() {
		for (NewsItem news : newsItems) {
			// Used both as the PendingIntent request code and as the notification ID, so an item
			// whose ID has the same hash replaces an earlier notification.
			int hashCode = news.getId().hashCode();
			String content = news.getPreviewText();
			// Long previews are capped at 300 characters: a 450-character text becomes its first
			// 297 characters plus "...".
			if (null != content && content.length() > 300)
				content = content.substring(0, 297) + "...";

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, isNighttime ? "news_notifications_nighttime" : "news_notifications");
			builder.setSmallIcon(Application.getInstance().getResources().getIdentifier("ic_launcher", "drawable", Application.getInstance().getPackageName()))
					.setTicker(String.format(context.getString(R.string.gcm_new_news), displayFormat.format(news.getPubDate())))
					.setContentTitle(news.getTitle())
					.setStyle(new NotificationCompat.BigTextStyle().bigText(content))
					.setContentText(content);

			builder.setAutoCancel(true);
			builder.setSound(sound);
			builder.setDefaults(notificationFlags);

			// Build deep link for NewsDetailActivity, NewsActivity and MainActivity
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

			Intent notifyIntent = new Intent(context, NewsDetailActivity.class);
			notifyIntent.putExtra(context.getPackageName() + ".news", news);
			Intent newsListIntent = new Intent(context, NewsActivity.class);
			Intent mainIntent = new Intent(context, MainActivity.class);

			mainIntent.setAction(Intent.ACTION_MAIN);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// Order matters: the main screen is the root, the news list sits above it, and the
			// detail screen is on top, so Back walks detail, list, main.
			stackBuilder.addNextIntent(mainIntent);
			stackBuilder.addNextIntent(newsListIntent);
			stackBuilder.addNextIntent(notifyIntent);

			builder.setContentIntent(stackBuilder.getPendingIntent(hashCode, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

			notificationManager.notify(hashCode, builder.build());
		}
	}

	@Override
	protected String getType() {
		return "news";
	}

	@Override
	protected void afterNotifications() {}

}
