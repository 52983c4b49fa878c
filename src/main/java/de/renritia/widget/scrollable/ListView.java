/*
 * Wraps the platform list view so that a ScrollDelegate created in the constructor sees every
 * intercepted and ordinary touch, wraps saved instance state and decides which scroll listener
 * reaches the list; callers get scroll updates through setScrollViewCallbacks and read the tracked
 * offset from getCurrentScrollY.
 */
package de.renritia.widget.scrollable;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class ListView extends android.widget.ListView implements Scrollable
{
	private ScrollDelegate scrollHelper;

	public ListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		scrollHelper = new ScrollDelegate(this);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		// The delegate unwraps its own saved data before the superclass sees the state, mirroring
		// saveState.
		super.onRestoreInstanceState(scrollHelper.restoreState(state));
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		return scrollHelper.saveState(super.onSaveInstanceState());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		scrollHelper.handleInterceptTouchEvent(event);
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Because && short-circuits, the list handles the event only when the delegate returns
		// true.
		return scrollHelper.handleTouchEvent(event) && super.onTouchEvent(event);
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener)
	{
		// If the superclass constructor calls this, scrollHelper is still null and the listener
		// goes straight through; otherwise the delegate decides whether to pass it on.
		if (scrollHelper == null || scrollHelper.registerScrollListener(onScrollListener))
		{
			super.setOnScrollListener(onScrollListener);
		}
	}

	@Override
	public void setScrollViewCallbacks(ScrollViewCallbacks listener)
	{
		scrollHelper.setCallbacks(listener);
	}

	@Override
	public int getListChildCount()
	{
		return getChildCount();
	}

	@Override
	public View getListChildAt(int index)
	{
		return getChildAt(index);
	}

	@Override
	public int getCurrentScrollY()
	{
		return scrollHelper.getScrollY();
	}

	public void setTouchInterceptionViewGroup(ViewGroup viewGroup)
	{
		scrollHelper.setTouchInterceptionViewGroup(viewGroup);
	}

	public void setPaddingTop(int topPadding)
	{
		setPadding(getPaddingLeft(), topPadding, getPaddingRight(), getPaddingBottom());
	}
	
	@Override
	public void setTopOffset(int offset) {
		// A plain list has no sticky header to offset.
	}
}
