/*
 * Fetches the news feed URL from Settings on the service's worker thread, parses it with
 * FeedParser and sends the list back through the ResultReceiver passed in the intent. A failed
 * fetch or parse is only logged, so the receiver then gets a bundle whose "items" value is null.
 */
package de.renritia.rss;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import de.renritia.AppLog;
import de.renritia.core.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class RSSIntentService extends IntentService {

	public RSSIntentService() {
		super("RssService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		List<NewsItem> items = null;
		try {
			AppLog.debug(this, "onHandleIntent", "Getting news feed...");
			FeedParser parser = new FeedParser();
			items = parser.parse(this, openStream(Settings.getInstance().news_feed_url));
		} catch (XmlPullParserException e) {
			AppLog.debug(this, "onHandleIntent", "Error parsing feed");
			e.printStackTrace();
		} catch (IOException e) {
			AppLog.debug(this, "onHandleIntent", "Error getting feed");
			e.printStackTrace();
		}

		AppLog.debug(this, "onHandleIntent", "Finished getting news feed, bundling...");
		Bundle bundle = new Bundle();
		// Holds null if fetching or parsing failed; receivers must expect that.
		bundle.putSerializable("items", (Serializable) items);
		ResultReceiver receiver = intent.getParcelableExtra("receiver");

		AppLog.debug(this, "onHandleIntent", "Finished bundling, sending to invoker...");
		// Result code 0 is sent whether or not parsing succeeded.
		if (receiver != null)
			receiver.send(0, bundle);
	}

	/**
	 * The caller owns the returned stream; FeedParser.parse closes it when done.
	 */
	public InputStream openStream(String urlString) throws IOException {
		URL url = new URL(urlString);
		return url.openConnection().getInputStream();
	}

}
