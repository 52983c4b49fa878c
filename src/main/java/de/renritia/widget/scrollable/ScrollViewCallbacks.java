package de.renritia.widget.scrollable;

public interface ScrollViewCallbacks {

	/**
	 * Called when the Scrollable's scroll position changes.
	 */
	void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

	/**
	 * Called when a touch gesture begins.
	 */
	void onDownMotionEvent();

	/**
	 * Receives the scroll direction state when the gesture ends.
	 */
	void onUpOrCancelMotionEvent(ScrollDelegate.ScrollState scrollState);

}
