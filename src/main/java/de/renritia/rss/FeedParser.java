/*
 * Reads an RSS document from a stream into NewsItem objects. parse sets up a non-namespace-aware
 * pull parser, always closes the stream, and hands off to readFeed. readFeed walks every event
 * after the root, collecting each item's child element text into temporary variables through the
 * small read helpers. All of those helpers go through readText. An item is added at its closing
 * tag only if it had a title and none of its children failed to parse.
 */
package de.renritia.rss;

import android.content.Context;
import android.util.Xml;

import de.renritia.AppLog;
import de.renritia.core.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses an RSS feed into a list of news items.
 */
public class FeedParser {

	// No namespace is used when matching tags
	private final String namespace = null;

	public List<NewsItem> parse(Context ctx, InputStream inputStream) throws IOException, XmlPullParserException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespace processing off, prefixed names such as "content:encoded" and
			// "app:sponsor" come back whole from getName, which is what readFeed's switch matches.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			// After we have set the input, we begin at start document
			if (parser.next() == XmlPullParser.END_DOCUMENT)
				return new ArrayList<NewsItem>();
			// Any parse or I/O exception still leaves this method after the finally block has
			// closed the stream.
			return readFeed(ctx, parser);
		}
		finally {
			if (inputStream != null)
				inputStream.close();
		}
	}

	private List<NewsItem> readFeed(Context ctx, XmlPullParser parser) throws IOException, XmlPullParserException {
		AppLog.debug(this, "readFeed", "Parsing feed...");
		// Throws XmlPullParserException unless the first element is "rss".
		parser.require(XmlPullParser.START_TAG, namespace, "rss");

		List<NewsItem> news = new ArrayList<>();
		// The date pattern and locale come from Settings; a pubDate that does not match makes
		// readPubDate throw, which marks the item as failed.
		SimpleDateFormat feedDateFormat = new SimpleDateFormat(Settings.getInstance().news_feed_date_format, new Locale(Settings.getInstance().news_feed_date_locale));

		// Temp vars
		String title = null; Date pubDate = null; String author = null; String description = null;
		String encodedContent = null; String link = null; String linkText = null; String category = null;
		String sponsor = null; String guid = null;

		boolean inItem = false;
		boolean failed = false;

		while (!(parser.next() == XmlPullParser.END_DOCUMENT)) {
			if (parser.getEventType() == XmlPullParser.START_TAG || parser.getEventType() == XmlPullParser.END_TAG) {
				if (parser.getName().equals("item")) {
					AppLog.debug(this, "readFeed", "Found item...");

					// A new item start clears a failure left over from the previous item.
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						inItem = true;
						failed = false;
					} else {
						// Add item to the list, but only when a title was read and no exception occurred
						if (title != null && !failed)
							news.add(new NewsItem(guid, title, pubDate, author, description, encodedContent, link, linkText, category, sponsor));

						// Reset all temp variables and continue with the next candidate
						title = null; pubDate = null; author = description = encodedContent = link = linkText = category = sponsor = guid = null;
						inItem = false;
					}
				}

				// This runs on item start tags and any other start or end tags inside an item.
				// Each read helper consumes its element through the end tag, so only unmatched
				// names reach the default branch.
				if (inItem && !failed) {
					String elementName = parser.getName();
					try {
						switch (elementName) {
							case "guid": guid = readGuid(parser); break;
							case "title": title = readTitle(parser); break;
							case "description": description = readDescription(parser); break;
							case "content:encoded": encodedContent = readContent(parser); break;
							case "pubDate": pubDate = readPubDate(parser, feedDateFormat); break;
							case "author": author = readAuthor(parser); break;
							case "link": link = readLink(parser); break;
							case "app:linkText": linkText = readLinkText(parser); break;
							case "app:category": category = readCategory(parser); break;
							case "app:sponsor": sponsor = readSponsor(parser); break;
							default: break;
						}
					} catch (Exception ex) {
						AppLog.debug(this, "readFeed", "Error parsing item " + title);
						ex.printStackTrace();
						// Once set, the rest of this item's elements are ignored and the item is
						// dropped at its end tag.
						failed = true;
					}
				}
			}
		}

		return news;
	}

	private String readSponsor(XmlPullParser parser) throws IOException, XmlPullParserException {
		return readText(parser, "app:sponsor");
	}

	private String readCategory(XmlPullParser parser) throws IOException, XmlPullParserException {
		return readText(parser, "app:category");
	}

	private String readLink(XmlPullParser parser) throws IOException, XmlPullParserException {
		return readText(parser, "link");
	}

	private String readLinkText(XmlPullParser parser) throws IOException, XmlPullParserException {
		return readText(parser, "app:linkText");
	}

	/**
	 * Throws ParseException for text not matching the feed format, including an empty element.
	 */
	private Date readPubDate(XmlPullParser parser, SimpleDateFormat feedDateFormat) throws IOException, ParseException, XmlPullParserException {
		return feedDateFormat.parse(readText(parser, "pubDate"));
	}

	private String readAuthor(XmlPullParser parser) throws IOException, XmlPullParserException {
		return readText(parser, "author");
	}

	private String readDescription(XmlPullParser parser) throws IOException, XmlPullParserException {
		return readText(parser, "description");
	}

	private String readContent(XmlPullParser parser) throws IOException, XmlPullParserException {
		return readText(parser, "content:encoded");
	}

	private String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
		return readText(parser, "title");
	}

	private String readGuid(XmlPullParser parser) throws IOException, XmlPullParserException {
		return readText(parser, "guid");
	}

	/**
	 * Fails with XmlPullParserException if the parser is not on the named start tag, or if the
	 * element holds anything besides plain text. Surrounding whitespace is removed, so "\n  News
	 * \n" becomes "News".
	 */
	private String readText(XmlPullParser parser, String element) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, element);
		String elementText = readTextContent(parser);
		parser.require(XmlPullParser.END_TAG, namespace, element);
		return elementText.trim();
	}

	// For the tags <...> text <...>, extracts the text values.
	private String readTextContent(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		// For an empty element the next event is already the end tag, so an empty string is
		// returned and the parser stays on that end tag.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}
}
