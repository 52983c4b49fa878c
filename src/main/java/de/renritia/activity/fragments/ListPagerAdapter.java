package de.renritia.activity.fragments;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pager over list pages. ToolbarActivity hands it the toolbar offset that it applies to the lists
 * when the toolbar auto-hides, so that pages built later can take it over.
 */
public abstract class ListPagerAdapter extends FragmentPagerAdapter {

	protected int toolbarOffset;

	public ListPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setToolbarOffset(int toolbarOffset) {
		this.toolbarOffset = toolbarOffset;
	}
}
