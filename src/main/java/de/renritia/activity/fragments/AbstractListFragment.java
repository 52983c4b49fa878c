/*
 * Wires a sticky-header list, looked up in the already inflated root view, to a click listener,
 * applies the top padding and hands the list to the toolbar activity for action bar auto-hide.
 */
package de.renritia.activity.fragments;

import android.widget.AdapterView;

import de.renritia.activity.ToolbarActivity;
import de.renritia.widget.scrollable.StickyListHeadersListView;

public abstract class AbstractListFragment extends ListFragmentBase {

	protected StickyListHeadersListView listView;

	public void initList(int listResId, AdapterView.OnItemClickListener listener) {
		if (rootView == null) {
			throw new IllegalStateException("RootView must be inflated before initializing list");
		}
		final ToolbarActivity activity = (ToolbarActivity) getActivity();
		// When the fragment is detached, nothing is bound and listView stays unset.
		if (activity == null) {
			return;
		}
		listView = (StickyListHeadersListView) rootView.findViewById(listResId);
		listView.setOnItemClickListener(listener);
		applyTopPadding(listView);
		activity.enableActionBarAutoHide(listView);
	}

}
