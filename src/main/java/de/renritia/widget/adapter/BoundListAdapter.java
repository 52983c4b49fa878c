package de.renritia.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Extends {@link SimpleAdapter} to support header for
 * {@link StickyListHeadersListView}
 * 
 */
public class BoundListAdapter extends SimpleAdapter implements StickyListHeadersAdapter {

	private int[] toIds;
	private String[] fromKeys;
	private String headerKey;
	private LayoutInflater inflater;
	private int headerLayout;
	private int rowLayout;

	public BoundListAdapter(Context context, List<? extends Map<String, ?>> data, int headerLayout, int rowLayout, String[] from, int[] to, String key) {

		super(context, data, rowLayout, from, to);
		this.headerKey = key;
		this.headerLayout = headerLayout;
		this.rowLayout = rowLayout;
		this.fromKeys = from;
		this.toIds = to;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		View view =  inflater.inflate(headerLayout, parent, false);
		bindViews(position, view);
		return view;
	}

	@Override
	public long getHeaderId(int position) {

		Map item = null;

		try {
			item = (Map) getItem(position);
		} catch (IndexOutOfBoundsException iob) {
			// indicates that list view hasn't been properly inflated, still
			// return 0
		}

		// indicates that list view hasn't been properly inflated, still return
		// 0
		if (item == null) {
			return 0;
		}

		Object headerObject = item.get(headerKey);

		if (headerObject == null) {
			return 0;
		}

		return headerObject.hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(rowLayout, parent, false);
		}

		bindViews(position, convertView);
		return convertView;
	}

	/**
	 * Bind the item's values to the views given by the from/to mapping
	 * 
	 * @param position
	 * @param view
	 */
	private void bindViews(int position, View view) {

		Map item = null;

		try {
			item = (Map) getItem(position);
		} catch (IndexOutOfBoundsException iob) {
			// indicates that list view hasn't been properly inflated
		}

		// indicates that list view hasn't been properly inflated, nothing to
		// bind
		if (item == null) {
			return;
		}

		SimpleAdapter.ViewBinder binder = getViewBinder();
		final String[] from = fromKeys;
		final int[] to = toIds;
		int count = to.length;

		for (int i = 0; i < count; i++) {
			final View v = view.findViewById(to[i]);
			if (v != null) {
				final Object data = item.get(from[i]);
				String text = data == null ? "" : data.toString();
				if (text == null) {
					text = "";
				}

				boolean bound = false;
				if (binder != null) {
					bound = binder.setViewValue(v, data, text);
				}
				if (!bound) {
					if (v instanceof Checkable) {
						if (data instanceof Boolean) {
							((Checkable) v).setChecked(((Boolean) data).booleanValue());
						} else if (v instanceof TextView) {
							// Note: keep the instanceof TextView check at the
							// bottom of these ifs since
							// a lot of views are TextViews (e.g. CheckBoxes).
							setViewText((TextView) v, text);
						} else {
							throw new IllegalStateException(v.getClass().getName() + " should be bound to a Boolean, not a " + (data == null ? "<unknown type>" : data.getClass()));
						}
					} else if (v instanceof TextView) {
						// Note: keep the instanceof TextView check at the
						// bottom of these ifs since
						// a lot of views are TextViews (e.g. CheckBoxes).
						setViewText((TextView) v, text);
					} else if (v instanceof ImageView) {
						if (data instanceof Integer) {
							setViewImage((ImageView) v, ((Integer) data).intValue());
						} else {
							setViewImage((ImageView) v, text);
						}
					} else {
						throw new IllegalStateException(v.getClass().getName() + " is not a " + " view that can be bounds by this SimpleAdapter");
					}
				}
			}
		}

	}

	public void setFromKeys(String[] fromKeys) {
		this.fromKeys = fromKeys;
	}

	public void setToIds(int[] toIds) {
		this.toIds = toIds;
	}

	public void setHeaderKey(String headerKey) {
		this.headerKey = headerKey;
	}

	public void setHeaderLayout(int headerLayout) {
		this.headerLayout = headerLayout;
	}

	/**
	 * @return the rowLayout
	 */
	public int getRowLayout() {
		return rowLayout;
	}
}
