/*
 * Gathers the list operations both list subclasses expose, so code holding a Scrollable can track
 * position, jump to a position and set a top offset without knowing which list it has.
 */
package de.renritia.widget.scrollable;

import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;

/**
 * A list view whose scrolling is tracked by a {@link ScrollDelegate}.
 */
public interface Scrollable {
	void setOnScrollListener(AbsListView.OnScrollListener onScrollListener);

	void setScrollViewCallbacks(ScrollViewCallbacks listener);

	ViewParent getParent();

	int getFirstVisiblePosition();

	int getLastVisiblePosition();

	View getListChildAt(int index);

	int getListChildCount();

	int getCurrentScrollY();

	void setSelectionFromTop(int position, int offset);

	boolean post(Runnable runnable);

	void setTopOffset(int offset);

}
