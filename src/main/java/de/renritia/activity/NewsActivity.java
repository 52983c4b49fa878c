/*
 * The club's news: RSSIntentService downloads the feed that the settings name and hands the items
 * back; a tap opens the item in NewsDetailActivity.
 */
package de.renritia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ListView;

import de.renritia.rss.NewsItem;
import de.renritia.rss.NewsListAdapter;
import de.renritia.rss.RSSIntentService;
import de.tustengern.app.R;

import java.util.List;

public class NewsActivity extends ToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		loadNews();
	}

	private void loadNews() {
		findViewById(R.id.connection_warning).setVisibility(View.GONE);
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		Intent intent = new Intent(this, RSSIntentService.class);
		intent.putExtra("receiver", new ResultReceiver(new Handler(Looper.getMainLooper())) {
			@Override
			@SuppressWarnings("unchecked")
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				showNews((List<NewsItem>) resultData.getSerializable("items"));
			}
		});
		startService(intent);
	}

	private void showNews(final List<NewsItem> items) {
		if (isFinishing()) {
			return;
		}
		findViewById(R.id.progress).setVisibility(View.GONE);
		if (items == null) {
			findViewById(R.id.connection_warning).setVisibility(View.VISIBLE);
			return;
		}
		ListView list = findViewById(R.id.news_list);
		list.setAdapter(new NewsListAdapter(this, items));
		list.setOnItemClickListener((parent, view, position, id) -> {
			Intent intent = new Intent(this, NewsDetailActivity.class);
			intent.putExtra(getPackageName() + ".news", items.get(position));
			startActivity(intent);
		});
	}

	public void OnClickConnectionWarning(View source) {
		loadNews();
	}
}
