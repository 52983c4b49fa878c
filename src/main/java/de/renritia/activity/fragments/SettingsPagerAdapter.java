/*
 * Keeps the team pager's pages and titles but reads the selection that decides the squad page from
 * SettingsDefaults.
 */
package de.renritia.activity.fragments;

import androidx.fragment.app.FragmentManager;

import de.renritia.core.DataCache;
import de.renritia.core.SettingsDefaults;

public class SettingsPagerAdapter extends TeamPagerAdapter {

	public SettingsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	protected DataCache getDataCache() {
		return SettingsDefaults.getInstance();
	}
}
