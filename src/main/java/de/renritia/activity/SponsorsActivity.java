/*
 * The club's sponsors from the settings, each with its image and name. A tap opens the sponsor's
 * link. Opened with the extra "sponsorId" (a sponsors://<id> link), it shows that sponsor first
 * in view.
 */
package de.renritia.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.renritia.core.Settings;
import de.renritia.core.StorageUtils;
import de.renritia.model.SponsorLink;
import de.tustengern.app.R;

public class SponsorsActivity extends ToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sponsors);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		final Settings settings = Settings.getInstance();
		if (!TextUtils.isEmpty(settings.sponsors_section_text)) {
			setTitle(settings.sponsors_section_text);
		}
		StorageUtils.showImage(this, R.id.watermark, settings.getTeamBackground(settings.sponsors_background_image));

		final SponsorLink[] sponsors = settings.sponsors != null ? settings.sponsors : new SponsorLink[0];
		ListView list = findViewById(R.id.sponsors_list);
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return sponsors.length;
			}

			@Override
			public Object getItem(int position) {
				return sponsors[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.activity_sponsors_row, parent, false);
				Bitmap image = StorageUtils.loadPngBitmap(sponsors[position].name);
				((ImageView) view.findViewById(R.id.image)).setImageBitmap(image);
				((TextView) view.findViewById(R.id.title)).setText(sponsors[position].imageUrl);
				return view;
			}
		});
		list.setOnItemClickListener((parent, view, position, id) -> sponsors[position].openUrl(this));

		String sponsorId = getIntent().getStringExtra("sponsorId");
		for (int i = 0; i < sponsors.length; i++) {
			if (sponsors[i].logoUrl != null && sponsors[i].logoUrl.equals(sponsorId)) {
				list.setSelection(i);
			}
		}
	}
}
