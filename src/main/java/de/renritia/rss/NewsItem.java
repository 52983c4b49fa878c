package de.renritia.rss;

import android.text.Html;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * One item of the club's news feed, from the RSS feed or a news push.
 */
public class NewsItem implements Serializable {

	private final String guid;
	private final String title;
	private final Date pubDate;
	private final String author;
	private final String description;
	private final String encodedContent;
	private final String link;
	private final String linkText;
	private final String category;
	private final String sponsor;

	public NewsItem(String guid, String title, Date pubDate, String author, String description, String encodedContent,
			String link, String linkText, String category, String sponsor) {
		this.guid = guid;
		this.title = title;
		this.pubDate = pubDate;
		this.author = author;
		this.description = description;
		this.encodedContent = encodedContent;
		this.link = link;
		this.linkText = linkText;
		this.category = category;
		this.sponsor = sponsor;
	}

	/**
	 * The guid, else the link, else the title: never null.
	 */
	public String getId() {
		if (!TextUtils.isEmpty(guid)) return guid;
		if (!TextUtils.isEmpty(link)) return link;
		return title != null ? title : "";
	}

	public String getTitle() {
		return title;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public String getAuthor() {
		return author;
	}

	public String getDescription() {
		return description;
	}

	public String getEncodedContent() {
		return encodedContent;
	}

	public String getLink() {
		return link;
	}

	public String getLinkText() {
		return linkText;
	}

	public String getCategory() {
		return category;
	}

	/**
	 * The description as plain text, else the content as plain text.
	 */
	public String getPreviewText() {
		String html = !TextUtils.isEmpty(description) ? description : encodedContent;
		return html == null ? "" : Html.fromHtml(html).toString().trim();
	}

	/**
	 * The name of the stored image (a sponsor's PNG) that the item shows, or null.
	 */
	public String getImagePath() {
		return sponsor;
	}
}
