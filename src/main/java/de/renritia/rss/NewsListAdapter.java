/*
 * Binds a list of news items to rows of a ListView, reusing inflated rows through a view holder
 * stored in each row's tag. Every visible field is reset for each position, because a recycled row
 * still shows the previous item's title, preview, date and image.
 */
package de.renritia.rss;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.renritia.AppUtils;
import de.renritia.core.Settings;
import de.renritia.core.StorageUtils;
import de.tustengern.app.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class NewsListAdapter extends BaseAdapter {
	private final Context context;
	private final List<NewsItem> items;

	public NewsListAdapter(Context context, List<NewsItem> items) {
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs are not stable if the list changes order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		NewsViewHolder holder = null;

		if (view == null) {
			view = View.inflate(context, R.layout.fragment_news_item, null);
			holder = new NewsViewHolder();

			holder.titleView = (TextView)view.findViewById(R.id.rss_item_title);
			holder.previewView = (TextView)view.findViewById(R.id.rss_item_preview);
			holder.infoView = (TextView)view.findViewById(R.id.rss_item_info);
			holder.imageView = (ImageView)view.findViewById(R.id.rss_item_image_left);

			view.setTag(holder);
		} else {
			holder = (NewsViewHolder)view.getTag();
		}

		holder.titleView.setText(items.get(position).getTitle());
		if (items.get(position).getDescription() != null)
			holder.previewView.setText(items.get(position).getPreviewText());
		else
			holder.previewView.setText(null);

		// Rows without a publication date hide the info line entirely, rather than leaving an
		// empty gap.
		if (items.get(position).getPubDate() != null) {
			SimpleDateFormat display = new SimpleDateFormat(Settings.getInstance().news_datetime_format, AppUtils.getLocale());
			holder.infoView.setText(display.format(items.get(position).getPubDate()));
			holder.infoView.setVisibility(View.VISIBLE);
		}
		else
			holder.infoView.setVisibility(View.GONE);

		// Take default image (app icon) or load image
		holder.imageView.setImageResource(context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName()));
		// The launcher icon set above stays when there is no image path or the bitmap cannot be
		// loaded.
		if (!TextUtils.isEmpty(items.get(position).getImagePath())) {
			Bitmap bitmap = StorageUtils.loadPngBitmap(items.get(position).getImagePath());
			if (bitmap != null)
				holder.imageView.setImageBitmap(bitmap);
		}

		return view;
	}

	static class NewsViewHolder {
		TextView titleView;
		TextView previewView;
		TextView infoView;
		ImageView imageView;
	}
}
