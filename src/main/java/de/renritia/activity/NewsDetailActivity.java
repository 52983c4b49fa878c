/*
 * One news item (extra <package>.news): title, date, author, category, its content and its link,
 * with the sponsor banner where the settings ask for it.
 */
package de.renritia.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.renritia.AppUtils;
import de.renritia.core.Settings;
import de.renritia.model.Sport;
import de.renritia.rss.NewsItem;
import de.tustengern.app.R;

import java.text.SimpleDateFormat;

public class NewsDetailActivity extends ToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final NewsItem news = (NewsItem) getIntent().getSerializableExtra(getPackageName() + ".news");
		if (news == null) {
			finish();
			return;
		}
		Settings settings = Settings.getInstance();
		setText(R.id.news_title, news.getTitle());
		setText(R.id.news_date, news.getPubDate() == null ? null
				: new SimpleDateFormat(settings.news_datetime_format, AppUtils.getLocale()).format(news.getPubDate()));
		setText(R.id.news_author, news.getAuthor());
		setText(R.id.news_category, news.getCategory());

		String content = !TextUtils.isEmpty(news.getEncodedContent()) ? news.getEncodedContent() : news.getDescription();
		TextView contentView = findViewById(R.id.news_content);
		contentView.setText(content == null ? null : Html.fromHtml(content));
		contentView.setMovementMethod(LinkMovementMethod.getInstance());

		Button link = findViewById(R.id.news_link);
		if (TextUtils.isEmpty(news.getLink())) {
			link.setVisibility(View.GONE);
		} else {
			link.setText(!TextUtils.isEmpty(news.getLinkText()) ? news.getLinkText() : news.getLink());
			link.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(news.getLink()))));
		}

		if (settings.show_default_sponsors_in_news) {
			AppUtils.showSponsorInView(this, findViewById(R.id.news_sponsor), R.id.news_sponsor_image, Sport.SPORT_NONE);
		} else {
			findViewById(R.id.news_sponsor).setVisibility(View.GONE);
		}
	}

	private void setText(int id, String text) {
		TextView view = findViewById(id);
		view.setText(text);
		view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}
}
