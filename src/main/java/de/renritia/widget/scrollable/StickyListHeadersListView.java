/*
 * Gives the sticky-header list the same scroll tracking as the plain list: a ScrollDelegate
 * created in the constructor sees intercepted and ordinary touches, wraps saved state and filters
 * scroll listeners. Unlike the plain list, the sticky header's top offset follows the top padding
 * and can also be set directly through setTopOffset.
 */
package de.renritia.widget.scrollable;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import de.renritia.AppLog;

public class StickyListHeadersListView extends se.emilsjolander.stickylistheaders.StickyListHeadersListView implements Scrollable {
    private ScrollDelegate scrollHelper;

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollHelper = new ScrollDelegate(this);
        initTouchListener();
    }

    private void initTouchListener() {
        // Touches delivered to this listener are routed into this class's onTouchEvent, so the
        // delegate sees them as well.
        super.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onTouchEvent(event);
            }
        });
        // Starts the sticky header just below the top padding taken from the layout attributes.
        setStickyHeaderTopOffset(getPaddingTop());
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(scrollHelper.restoreState(state));
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return scrollHelper.saveState(super.onSaveInstanceState());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        scrollHelper.handleInterceptTouchEvent(event);
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The list processes the event only when the delegate returns true, since &&
        // short-circuits.
        return scrollHelper.handleTouchEvent(event) && super.onTouchEvent(event);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        // scrollHelper is null if the superclass constructor calls this before the field is
        // assigned; the listener then goes straight to the list.
        if (scrollHelper == null || scrollHelper.registerScrollListener(onScrollListener)) {
            super.setOnScrollListener(onScrollListener);
        }
    }

    @Override
    public void setScrollViewCallbacks(ScrollViewCallbacks listener) {
        scrollHelper.setCallbacks(listener);
    }

    @Override
    public int getCurrentScrollY() {
        return scrollHelper.getScrollY();
    }

    public void setTouchInterceptionViewGroup(ViewGroup viewGroup) {
        scrollHelper.setTouchInterceptionViewGroup(viewGroup);
    }

	@Override
	public void setTopOffset(int offset) {
		AppLog.debug(this, "onScrollChanged", "Setting offset: " + offset);
		setStickyHeaderTopOffset(offset);
	}
	
	public void setPaddingTop(int topPadding) {
		setPadding(getPaddingLeft(), topPadding, getPaddingRight(), getPaddingBottom());
		// Keeps the sticky header aligned with the new top padding.
		setStickyHeaderTopOffset(getPaddingTop());
	}
}
