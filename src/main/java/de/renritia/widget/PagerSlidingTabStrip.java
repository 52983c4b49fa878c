/*
 * Draws a tab row for a ViewPager and keeps it in step with the pager. setViewPager registers a
 * page-change listener and calls updateTabs, which builds one TextView per adapter page inside
 * tabsContainer. While the pager scrolls, the listener stores the page and fraction in
 * currentPosition and currentPositionOffset, and onDraw slides the underline between the current
 * tab and the next. On a page selection the listener bolds that tab and scrolls it into view.
 * setShouldExpand only takes effect on the next updateTabs, because tab widths are fixed when the
 * tabs are built.
 */
package de.renritia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The row of tabs over a ViewPager: one tab per page with the adapter's page title, the selected
 * one underlined. Tapping a tab shows its page; swiping the pager moves the underline.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private final LinearLayout tabsContainer;
	private final Paint indicatorPaint = new Paint();
	private final int indicatorHeight;
	private final int tabPadding;

	private ViewPager pager;
	private boolean shouldExpand;
	private int currentPosition;
	private float currentPositionOffset;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Filling the viewport lets weighted tabs stretch over the full width, and enabling
		// drawing makes onDraw run for the underline.
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);

		// Dip values are converted to pixels for the screen density; at density 2.0 the 3 dip
		// underline is 6 px and the 16 dip padding is 32 px.
		indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		tabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		indicatorPaint.setColor(0xFFFF9800);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// position is the page at the left edge and positionOffset the fraction (0 to 1)
				// scrolled toward the next page, which onDraw uses to place the underline.
				currentPosition = position;
				currentPositionOffset = positionOffset;
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				currentPositionOffset = 0;
				updateTabStyles();
				View tab = tabsContainer.getChildAt(position);
				if (tab != null) {
					// Scrolls the strip so the selected tab's left edge sits at the left of the
					// visible area.
					smoothScrollTo(tab.getLeft(), 0);
				}
				invalidate();
			}
		});
		updateTabs();
	}

	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
	}

	/**
	 * Builds the tabs again from the pager's adapter, for example after the page count changed.
	 */
	public void updateTabs() {
		tabsContainer.removeAllViews();
		// Without a pager or adapter the strip is left empty and onDraw finds no tab to underline.
		PagerAdapter adapter = pager != null ? pager.getAdapter() : null;
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is a per-tab final copy of the loop index, so each tab opens its
					// own page.
					pager.setCurrentItem(position);
				}
			});
			// When expanding, width 0 with weight 1 gives every tab an equal share of the width;
			// otherwise each tab is as wide as its title plus padding.
			tabsContainer.addView(tab, shouldExpand
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		currentPosition = pager.getCurrentItem();
		currentPositionOffset = 0;
		updateTabStyles();
		invalidate();
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			// The bold tab follows the pager's current item rather than currentPosition, which can
			// lag while a swipe is still running.
			tab.setTypeface(null, i == pager.getCurrentItem() ? Typeface.BOLD : Typeface.NORMAL);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View currentTab = tabsContainer.getChildAt(currentPosition);
		if (currentTab == null) {
			return;
		}
		float left = currentTab.getLeft();
		float right = currentTab.getRight();
		View nextTab = tabsContainer.getChildAt(currentPosition + 1);
		// Example: tab 1 spans 100 to 200 and tab 2 spans 200 to 320; at offset 0.25 the underline
		// runs from 125 to 230.
		if (currentPositionOffset > 0f && nextTab != null) {
			left += (nextTab.getLeft() - left) * currentPositionOffset;
			right += (nextTab.getRight() - right) * currentPositionOffset;
		}
		// The bar is indicatorHeight tall and sits on the strip's bottom edge.
		canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
	}
}
