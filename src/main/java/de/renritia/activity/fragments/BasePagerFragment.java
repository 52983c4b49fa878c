/*
 * Hosts a ViewPager over an array of Serializable items, creating one PagerItemFragment per
 * position. It keeps the previous and next menu buttons in step with the current page. onCreate
 * loads the items and the restored position, and onCreateView builds the subclass adapter and
 * jumps to that position. The page-selected callback records the position, tells that page's
 * fragment it was selected and toggles the enabled and disabled button variants. Static helpers
 * decode an image file downsampled toward the screen width and open it full screen on tap.
 */
package de.renritia.activity.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.renritia.AppLog;
import de.renritia.activity.FullScreenImageActivity;
import de.renritia.core.StorageUtils;
import de.tustengern.app.R;

import java.io.Serializable;

public abstract class BasePagerFragment<T extends Serializable> extends BaseFragment implements ViewPager.OnPageChangeListener {
    protected ViewPager pager;
    /**
     * Loaded once in onCreate; null means nothing to show, and every page reads its item from here
     * by position.
     */
    public T[] items;

    /**
     * Index of the page last selected; written to the saved state and read back in onCreate.
     */
    protected int currentPosition;
    protected MenuItem previousItem;
    protected MenuItem previousDisabledItem;
    protected MenuItem nextItem;
    protected MenuItem nextDisabledItem;

    @Override
    protected int getDefaultLayout() {
        return R.layout.fragment_pager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Items must exist before onCreateView, since the adapter constructor sizes its fragment
        // array from them.
        items = loadItems();
        if (items == null) {
            return;
        }
        // With no items the saved position is ignored and stays 0.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(getString(R.string.save_pager_position));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        pager = (ViewPager) view.findViewById(R.id.pager);
        FragmentStatePagerAdapter adapter = createPagerAdapter();
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
        pager.setCurrentItem(currentPosition);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the position is saved; the items are loaded again through loadItems in onCreate.
        outState.putInt(getString(R.string.save_pager_position), currentPosition);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        previousItem = menu.findItem(R.id.action_previous);
        previousDisabledItem = menu.findItem(R.id.action_previous_disabled);
        nextItem = menu.findItem(R.id.action_next);
        nextDisabledItem = menu.findItem(R.id.action_next_disabled);
        // All four buttons are required; a menu lacking any of them fails here rather than later
        // when a page is selected.
        if (previousItem == null || nextItem == null || previousDisabledItem == null || nextDisabledItem == null) {
            throw new RuntimeException("You have to include previous and next buttons in your menu" + " for " + getClass().getSimpleName());
        }
        // Syncs the button states with the current page as soon as the menu exists, since a page
        // may have been selected before the menu was created.
        onPageSelected(currentPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_next:
                // Both directions stop at the ends and still report the item as handled.
                if (pager.getCurrentItem() < items.length - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
                return true;

            case R.id.action_previous:
                if (pager.getCurrentItem() > 0) {
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Does nothing; only page selection is acted on.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    // A page was selected: notify its fragment and update the previous/next buttons
    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
        BasePagerFragment<T>.PagerAdapterBase adapter = (PagerAdapterBase) pager.getAdapter();
        PagerItemFragment fragment = adapter.getFragmentAt(position);
        if (fragment != null) {
            fragment.onItemSelected();
        }
        // The buttons are null until onCreateOptionsMenu has run. For example, with 3 items
        // position 2 shows the disabled next button and position 0 the disabled previous button.
        if (nextItem != null && items != null) {
            if (position < items.length - 1) {
                nextItem.setVisible(true);
                nextDisabledItem.setVisible(false);
            } else {
                nextItem.setVisible(false);
                nextDisabledItem.setVisible(true);
            }
            if (position != 0) {
                previousItem.setVisible(true);
                previousDisabledItem.setVisible(false);
            } else {
                previousItem.setVisible(false);
                previousDisabledItem.setVisible(true);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    protected abstract FragmentStatePagerAdapter createPagerAdapter();

    protected abstract T[] loadItems();

    public abstract class PagerAdapterBase extends FragmentStatePagerAdapter {
        protected PagerItemFragment[] fragments;

        public PagerAdapterBase(FragmentManager fm) {
            super(fm);
            // Sized once from the item count when the adapter is built, so a page position beyond
            // that size cannot be stored.
            fragments = new PagerItemFragment[getCount()];
        }

        @Override
        public int getCount() {
            // Page count is the item count, or 0 when no items were loaded.
            return items == null ? 0 : items.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each new page fragment is recorded by position so page selection can reach it. It
            // receives its position and item as arguments, added to any bundle newInstance already
            // attached.
            PagerItemFragment fragment = BaseFragment.create(getFragmentClass(position), getLayoutId(position), getExtraId(position));

            fragments[position] = fragment;
            Bundle bundle = fragment.getArguments();
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putInt("pos", position);
            bundle.putSerializable("item", items[position]);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            PagerItemFragment itemFragment = (PagerItemFragment) object;
            // When a page is torn down, its bitmap drawable is detached from the image view before
            // the superclass handling runs.
            if (itemFragment != null && itemFragment.imageView != null && itemFragment.imageView.getDrawable() != null
                    && itemFragment.imageView.getDrawable() instanceof BitmapDrawable) {
                ((BitmapDrawable) itemFragment.imageView.getDrawable()).getBitmap();
                itemFragment.imageView.setImageDrawable(null);
                AppLog.debug(this, "destroyItem", "Recycling item at position " + position);
            }
            super.destroyItem(container, position, object);
        }

        public PagerItemFragment getFragmentAt(int position) {
            // Positions past the array, or pages not created yet, yield null.
            if (fragments != null && position < fragments.length) {
                return fragments[position];
            } else {
                return null;
            }
        }

        protected int getExtraId(int position) {
            return 0;
        }

        protected abstract Class<? extends BasePagerFragment.PagerItemFragment> getFragmentClass(int position);

        protected abstract int getLayoutId(int position);
    }

    public static abstract class PagerItemFragment extends BaseFragment {
        protected View rootView;
        protected Object item;
        protected int position;
        public ImageView imageView;
        protected boolean visible;
        protected Point screenSize;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Requires arguments and an attached activity; pos and item come from the bundle
            // written when the adapter created this page.
            position = getArguments().getInt("pos");
            item = getArguments().getSerializable("item");
            screenSize = new Point(getActivity().getWindowManager().getDefaultDisplay().getWidth(), getActivity().getWindowManager()
                    .getDefaultDisplay().getHeight());

        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            if (isVisibleToUser) {
                visible = true;
            } else {
                visible = false;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            view.setTag(Integer.valueOf(position));
            imageView = (ImageView) view.findViewById(getImageViewId());
            rootView = view;
            return view;
        }

        protected int getImageViewId() {
            return 0;
        }

        protected abstract void onItemSelected();
    }

    public static void setImageFromFile(Fragment fragment, View rootView, int imageViewId, String filename, String category, Point screenSize, boolean isFullSizeImage) {
        ImageView image = (ImageView) rootView.findViewById(imageViewId);
        // The bitmap is downsampled by a power of two toward the screen width, and tapping opens
        // it full screen only when isFullSizeImage is true.
        image.setImageBitmap(decodeSampledBitmap(filename, category, screenSize.x));
        image.setOnClickListener(v -> openFullScreen(isFullSizeImage, fragment, filename, category, v));
    }

    private static void openFullScreen(boolean isFullSizeImage, Fragment fragment, String filename, String category, View v) {
        if (isFullSizeImage) {
            Intent intent = new Intent(fragment.getActivity(), FullScreenImageActivity.class);
            intent.putExtra("filename", filename);
            intent.putExtra("folder", category);

            // The intent is started only while the fragment is still attached to an activity.
            if (fragment.getActivity() != null) {
                fragment.getActivity().startActivity(intent);
            }
        }
    }

    public static int calculateSampleSize(BitmapFactory.Options options, int targetWidth) {
        final int width = options.outWidth;
        int inSampleSize = 1;
        // The sample size doubles while half the width divided by it still exceeds the target. For
        // example, width 2000 and target 500 give halfWidth 1000; 1000/1 > 500 gives 2, and 1000/2
        // is not above 500, so the result is 2 and the decoded width of 1000 stays at or above the
        // target. Widths at or under the target keep 1.
        if (width > targetWidth) {
            final int halfWidth = width / 2;
            while ((halfWidth / inSampleSize) > targetWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(String filename, String category, int targetWidth) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options; the second pass, with
        // inJustDecodeBounds cleared, decodes pixels at the chosen sample size.
        options.inJustDecodeBounds = true;
        StorageUtils.decodeBitmap(filename, category, options);
        final int height = options.outHeight;
        final int width = options.outWidth;
        AppLog.debug(BasePagerFragment.class, "decodeSampledBitmapFromResource", "h: " + height + " - w: " + width);
        options.inSampleSize = Math.round(calculateSampleSize(options, targetWidth));
        AppLog.debug(BasePagerFragment.class, "decodeSampledBitmapFromResource", "inSampleSize: " + options.inSampleSize);
        if (options.inSampleSize == 0) {
            options.inSampleSize = 1;
        }
        options.inJustDecodeBounds = false;
        return StorageUtils.decodeBitmap(filename, category, options);
    }
}
