/*
 * Base activity that applies a colored theme chosen in the preferences, wires the layout's toolbar
 * in as the support action bar, swaps menu icons for light action bars, and can hide the toolbar
 * while a list scrolls. setContentView must run before the other toolbar methods, because it fills
 * the toolbar, headerView and viewPager fields that getSupportActionBar, enableActionBarAutoHide
 * and getHeaderViewHeight rely on. Pausing starts the application's session timer and resuming
 * stops it, first calling onResumeFromBackground if the session expired. During a drag, the header
 * moves with the scroll, limited to between minus the toolbar height and 0. On release it animates
 * fully shown or fully hidden, and the top offset of every list is updated to match.
 */
package de.renritia.activity;

import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import de.renritia.activity.fragments.ListPagerAdapter;
import de.renritia.core.Prefs;
import de.renritia.core.Settings;
import de.renritia.core.StorageUtils;
import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.widget.scrollable.Scrollable;
import de.renritia.widget.scrollable.ScrollViewCallbacks;
import de.renritia.widget.scrollable.ScrollDelegate.ScrollState;
import de.tustengern.app.R;

public abstract class ToolbarActivity extends AppCompatActivity {
	private Toolbar toolbar;
	private View headerView;
	private ViewPager viewPager;

	// Menu item order -> icon for light colored action bars
	private SparseIntArray lightIcons = new SparseIntArray();

	/**
	 * Keys are menu item order values, not item ids, so every menu item in a subclass needs an
	 * order listed here to get a light icon. Entries with value 0 still count as present, so items
	 * with those orders are never reported as missing.
	 */
	public ToolbarActivity() {
		lightIcons.put(200, R.drawable.ic_refresh_black_36dp);
		lightIcons.put(250, R.drawable.ic_local_library_black_36dp);

		lightIcons.put(300, 0);
		lightIcons.put(350, R.drawable.ic_star_black_36dp);

		lightIcons.put(369, R.drawable.ic_person_add_black_36dp);
		lightIcons.put(388, R.drawable.ic_action_qualification_light);
		lightIcons.put(400, R.drawable.ic_settings_black_36dp);
		lightIcons.put(500, R.drawable.ic_attach_money_black_36dp);
		lightIcons.put(600, R.drawable.ic_action_handshake2_light);
		lightIcons.put(700, R.drawable.ic_circled_user_black_36dp);
		lightIcons.put(900, R.drawable.ic_info_outline_black_36dp);

		lightIcons.put(1100, R.drawable.ic_action_add_to_calendar_light);
		lightIcons.put(1125, R.drawable.ic_action_remove_from_calendar_light);
		lightIcons.put(1135, R.drawable.ic_action_stopwatch_light);
		lightIcons.put(1150, R.drawable.ic_action_goalscorers_light);
		lightIcons.put(1200, R.drawable.ic_share_black_36dp);
		lightIcons.put(1250, R.drawable.ic_person_add_black_36dp);
		lightIcons.put(1300, 0);
		lightIcons.put(1400, R.drawable.ic_public_black_36dp);
		lightIcons.put(1500, R.drawable.ic_public_black_36dp);

		lightIcons.put(2100, R.drawable.ic_info_outline_black_36dp);
		lightIcons.put(2200, R.drawable.ic_share_black_36dp);

		lightIcons.put(3100, R.drawable.ic_swap_horiz_black_36dp);

		lightIcons.put(4200, R.drawable.ic_refresh_black_36dp);

		lightIcons.put(5100, R.drawable.ic_share_black_36dp);
		lightIcons.put(5200, R.drawable.ic_public_black_36dp);

		lightIcons.put(6200, R.drawable.ic_refresh_black_36dp);

		lightIcons.put(7100, R.drawable.ic_chevron_left_black_36dp);
		lightIcons.put(7150, R.drawable.ic_chevron_left_white_36dp);
		lightIcons.put(7200, R.drawable.ic_chevron_right_black_36dp);
		lightIcons.put(7250, R.drawable.ic_chevron_right_white_36dp);

		lightIcons.put(8100, R.drawable.ic_refresh_black_36dp);
		lightIcons.put(8200, R.drawable.ic_cloud_upload_black_36dp);

		lightIcons.put(9100, R.drawable.ic_find_user_black_36dp);
		lightIcons.put(9150, R.drawable.ic_find_user_female_black_36dp);
		lightIcons.put(9600, R.drawable.ic_phone_contact_black_36dp);
		lightIcons.put(9700, R.drawable.ic_directions_black_36dp);

		lightIcons.put(10100, R.drawable.ic_refresh_black_36dp);
		lightIcons.put(10200, R.drawable.ic_chevron_left_black_36dp);
		lightIcons.put(10300, R.drawable.ic_chevron_right_black_36dp);
		lightIcons.put(11100, R.drawable.ic_done_black_36dp);
		lightIcons.put(11600, R.drawable.ic_done_black_36dp);

		lightIcons.put(11700, R.drawable.ic_qrcode_black_36dp);
		lightIcons.put(11750, R.drawable.ic_delete_black_36dp);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the views created afterwards use it; for
		// any style other than colored, the theme from the manifest stays in place.
		if (Prefs.getString(getString(R.string.pref_key_ui_styles), getString(R.string.pref_default_ui_style))
				.equals(getString(R.string.pref_entryValue_ui_style_colored))) {
			if (getResources().getBoolean(R.bool.actionbar_color_light)) {
				setTheme(R.style.AppThemeColoredLight);
			}
			else {
				setTheme(R.style.AppThemeColoredDark);
			}
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The timer starts whenever the activity leaves the foreground; onResume later reads
		// whether it ran out.
		Application app = (Application) getApplication();
		app.startSessionTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Application app = (Application) getApplication();
		// The expiry flag is read before stopSessionTimer is called, so the subclass hook sees the
		// state from the time in the background.
		if (app.sessionExpired) {
			onResumeFromBackground();
		}
		app.stopSessionTimer();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow of the screens below the start screen goes back
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Empty by default; subclasses override it to refresh data after the session expired.
	 */
	protected void onResumeFromBackground() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On LG devices the menu key is handled here and opens the options menu on key up
		if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
			openOptionsMenu();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		// A layout without R.id.toolbar makes this throw, so every subclass layout has to include
		// a toolbar.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar == null) {
			throw new IllegalStateException("StyledActionBarActivity must implement toolbar");
		} else {
			setSupportActionBar(toolbar);
		}
		// Layouts without a separate header use the toolbar itself as the view that gets
		// translated and measured.
		headerView = findViewById(R.id.viewHeader);
		if (headerView == null) {
			headerView = toolbar;
		}

		// Stays null for layouts without a pager; syncListsOffset checks for that.
		viewPager = (ViewPager) findViewById(R.id.pager);
	}

	@Override
	public ActionBar getSupportActionBar() {
		// Throws instead of returning null, so callers never need their own null check.
		ActionBar b = super.getSupportActionBar();
		if (b == null) {
			throw new IllegalAccessError("Must call setContentView before getting action bar!");
		}
		return b;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String uiStyle = Prefs.getString(getString(R.string.pref_key_ui_styles), getString(R.string.pref_default_ui_style));

		// The same check is repeated inside setLightMenuIcons, which can also be called on its own
		// after the menu changes.
		if (getResources().getBoolean(R.bool.actionbar_color_light) && uiStyle.equals(getString(R.string.pref_entryValue_ui_style_colored))) {
			// Menu has been created already, so let's replace all the icons with the light versions
			setLightMenuIcons(menu);

			// Also set the dropdown button to a light variant
			if (findViewById(R.id.spinner_dropdown_icon) != null) {
				((ImageView)findViewById(R.id.spinner_dropdown_icon)).setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	public void setLightMenuIcons(Menu menu) {
		String uiStyle = Prefs.getString(getString(R.string.pref_key_ui_styles), getString(R.string.pref_default_ui_style));

		if (getResources().getBoolean(R.bool.actionbar_color_light) && uiStyle.equals(getString(R.string.pref_entryValue_ui_style_colored))) {
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				// The loop stops at the first null item, so any items after it keep their dark
				// icons.
				if (item == null) {
					return; // Probably our Spinner
				}
				// -1 is the lookup default and marks an order with no entry. Such items are
				// reported through Application.reportException, and the loop goes on to the next
				// item.
				if (lightIcons.get(item.getOrder(), -1) != -1) {
					item.setIcon(lightIcons.get(item.getOrder()));
				} else {
					Application.reportException(new Exception("Menu item with order " + item.getOrder() + " in class " + this.getClass().getSimpleName() + " has no light version!"));
				}
			}

			// Also set the dropdown button to a light variant
			if (findViewById(R.id.spinner_dropdown_icon) != null) {
				((ImageView)findViewById(R.id.spinner_dropdown_icon)).setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
			}
		}
	}

	public void enableActionBarAutoHide(final Scrollable scrollable) {
		// Auto-hide is only turned on in landscape and when isMediumScreen is false; in every
		// other case the toolbar stays fixed.
		if (!AppUtils.isLandscape()) return;
		if (AppUtils.isMediumScreen()) return;

		if (toolbar == null) {
			throw new IllegalStateException("SetContentView must have been called in order to enable auto-hiding toolbar");
		}

		AppLog.debug(this, "enableActionBarAutoHide", "Enabling...");

		// The list starts with its content pushed down by the full header height.
		scrollable.setTopOffset(getHeaderViewHeight());
		scrollable.setScrollViewCallbacks(new ScrollViewCallbacks() {

			// Per-gesture state: the scroll position and header translation at the first scroll
			// event, plus how many events the drag has produced.
			private int baseScroll;
			private float startHeaderTransY;
			private int scrollCount;


			@Override
			public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
				if (dragging) {

					int toolbarHeight = toolbar.getHeight();
					// The toolbar height is added to both the base and the current value, so the
					// difference between them is only the distance scrolled.
					int currentScroll = scrollY + toolbarHeight;

					float currentHeaderTransY = ViewCompat.getTranslationY(headerView);
					if (firstScroll) {
						baseScroll = currentScroll;
						startHeaderTransY = currentHeaderTransY;
						scrollCount = 1;
					} else {
						scrollCount++;
					}

					float headerTransY;
					// Example with toolbarHeight 56 and the header shown: baseScroll 100 and
					// currentScroll 130 give -30; currentScroll 200 gives -100, which is limited
					// to -56.
					if (currentScroll > baseScroll && startHeaderTransY >= 0) {

						// The header view was at the top and the underlying scrollable has scrolled down:
						// move the header up by the scrolled distance, but never further than -toolbarHeight
						headerTransY = Math.min(0, Math.max(-toolbarHeight, -(currentScroll - baseScroll)));
					} else if (currentScroll < baseScroll && startHeaderTransY <= -toolbarHeight) {

						// In this case we want to scroll up and the header view was previously hidden completely
						// We need to count back from there to get the new headerTransY
						headerTransY = Math.min(0, Math.max(-toolbarHeight, -toolbarHeight - (currentScroll - baseScroll)));
					} else {
						// A header that was partly visible at the start, or a scroll against its
						// starting state, leaves the translation unchanged.
						headerTransY = currentHeaderTransY;
					}

					// A running show or hide animation is cancelled so it cannot overwrite the
					// translation set by the drag.
					ViewCompat.animate(headerView).cancel();
					ViewCompat.setTranslationY(headerView, headerTransY);

					AppLog.debug(this, "onScrollChanged", "firstScroll: " + firstScroll + " - baseTrans: " + baseScroll + " - scroll: " + currentScroll + " - headerTransY: " + headerTransY);

					int headerViewHeight = getHeaderViewHeight();

					AppLog.debug(this, "onScrollChanged", "headerViewHeight: " + headerViewHeight);

					// The list's top offset follows the header; for example, a header 104 px high
					// translated by -30 gives an offset of 74.
					scrollable.setTopOffset((int) (headerViewHeight + headerTransY));
				}
			}

			@Override
			public void onDownMotionEvent() {

			}

			@Override
			public void onUpOrCancelMotionEvent(ScrollState scrollState) {
				// Reset so the next drag records a fresh base on its first scroll.
				baseScroll = 0;

				if (headerView != null && toolbar != null) {
					int toolbarHeight = toolbar.getHeight();


					float currentHeaderTransY = ViewCompat.getTranslationY(headerView);
					if (scrollState == ScrollState.DOWN) {
						showToolbar();
					} else if (scrollState == ScrollState.UP) {
						// Java integer division truncates toward zero, so with toolbarHeight 56
						// the limits are -28 and -18. A drag with fewer than 5 scroll events hides
						// the toolbar whatever its position.
						if ((currentHeaderTransY <= -toolbarHeight / 2 && scrollable.getCurrentScrollY() > -toolbarHeight / 3) || scrollCount < 5) { // Last condition also hides the toolbar after only a few scroll events
							hideToolbar();
						} else {
							showToolbar();
						}

					} else {
						// Even if onScrollChanged occurs without scrollY changing, toolbar should be adjusted
						if (!isHeaderShown() && !isHeaderHidden()) {
							// Toolbar is neither completely shown nor hidden: show it
							showToolbar();
						} else {
							// If toolbar is completely shown or hidden, just sync the other lists' offset
							syncListsOffset(isHeaderShown());
						}
					}
				}

			}

			// Offset is the header height, minus the toolbar height when hidden. Lists on the
			// other pager pages (standings at 0, results at 1, schedule at 2) keep their first
			// visible row but move it under the new offset. The current page's list is skipped
			// because it is the scrollable already updated above.
			private void syncListsOffset(boolean isShown) {
				int headerViewHeight = getHeaderViewHeight();
				int toolbarHeight = toolbar.getHeight();

				scrollable.setTopOffset(headerViewHeight - (isShown ? 0 : toolbarHeight));
				// Check if the view pager has been set up and apply the actionbar space to the lists of the other pages
				if (viewPager != null && viewPager.getAdapter() instanceof ListPagerAdapter) {
					((ListPagerAdapter) viewPager.getAdapter()).setToolbarOffset((isShown ? 0 : toolbarHeight));
					Scrollable lv;
					if (viewPager.getCurrentItem() != 0) {
						lv = (Scrollable) findViewById(R.id.standings_list);
						if (lv != null) {
							lv.setSelectionFromTop(lv.getFirstVisiblePosition(), headerViewHeight - (isShown ? 0 : toolbarHeight));
							lv.setTopOffset(headerViewHeight - (isShown ? 0 : toolbarHeight));
						}
					}
					if (viewPager.getCurrentItem() != 1) {
						lv = (Scrollable) findViewById(R.id.results_list);
						if (lv != null) {
							lv.setSelectionFromTop(lv.getFirstVisiblePosition(), headerViewHeight - (isShown ? 0 : toolbarHeight));
							lv.setTopOffset(headerViewHeight - (isShown ? 0 : toolbarHeight));
						}
					}
					if (viewPager.getCurrentItem() != 2) {
						lv = (Scrollable) findViewById(R.id.schedule_list);
						if (lv != null) {
							lv.setSelectionFromTop(lv.getFirstVisiblePosition(), headerViewHeight - (isShown ? 0 : toolbarHeight));
							lv.setTopOffset(headerViewHeight - (isShown ? 0 : toolbarHeight));
						}
					}
				}
			}

			private boolean isHeaderShown() {
				// Exact float comparisons: a header stopped partway counts as neither shown nor
				// hidden, which sends the release handler into showToolbar.
				return ViewCompat.getTranslationY(headerView) == 0;
			}

			private boolean isHeaderHidden() {
				return ViewCompat.getTranslationY(headerView) == (-toolbar.getHeight());
			}

			// Animates to 0 over 200 ms only if not already there. The list offsets are updated at
			// once, without waiting for the animation.
			private void showToolbar() {
				float headerTranslationY = ViewCompat.getTranslationY(headerView);
				if (headerTranslationY != 0) {
					ViewCompat.animate(headerView).cancel();
					ViewCompat.animate(headerView).translationY(0).setDuration(200L).start();
				}
				syncListsOffset(true);
			}

			private void hideToolbar() {
				float headerTranslationY = ViewCompat.getTranslationY(headerView);
				int toolbarHeight = toolbar.getHeight();
				// Animates the header up by exactly the toolbar height, so anything in the header
				// below the toolbar stays visible.
				if (headerTranslationY != -toolbarHeight) {
					ViewCompat.animate(headerView).cancel();
					ViewCompat.animate(headerView).translationY(-toolbarHeight).setDuration(200L).start();
				}
				syncListsOffset(false);
			}
		});
	}

	/**
	 * Note: This method can be called when the header height was changed, too
	 *
	 * @return The height of the headerView view (header for pager views)
	 */
	public int getHeaderViewHeight() {
		View shadowToolbar = headerView.findViewWithTag("viewShadow");
		// Use tags to identify the header view style

		int headerHeight = headerView.getHeight();
		// A height of 0 means the header has not been laid out yet, so it is estimated from
		// dimensions. The listHeader tag picks the taller dimension, and a missing tabStrip tag
		// subtracts the tab strip height.
		if (headerHeight == 0) {
			headerHeight = (int) (headerView.findViewWithTag("listHeader") != null
					? getResources().getDimension(R.dimen.height_actionBarWithPagerTabStripAndListHeader)
					: getResources().getDimension(R.dimen.height_actionBarWithPagerTabStrip));
			if (headerView.findViewWithTag("tabStrip") == null) {
				headerHeight -= getResources().getDimension(R.dimen.height_pagertabstrip);
			}
		} else {
			// View exists already
			headerHeight -= shadowToolbar != null ? shadowToolbar.getHeight() : 0;
		}
		return headerHeight;
	}

	protected void setWatermarkImage() {
		// The team background from the Settings singleton is shown in the layout's R.id.watermark
		// view.
		StorageUtils.showImage(this, R.id.watermark, Settings.getInstance().getTeamBackground(Settings.getInstance().background_image));
	}
}
