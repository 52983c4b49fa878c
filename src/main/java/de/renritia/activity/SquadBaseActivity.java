/*
 * Base of the squad and management pagers: the squad (or management data) comes in the extra
 * <package>.squad, and the pager fragment that getFragmentClass names pages through it.
 */
package de.renritia.activity;

import android.os.Bundle;
import android.view.View;

import de.renritia.activity.fragments.BaseFragment;
import de.renritia.activity.fragments.PagerFragment;
import de.renritia.model.MatchBase;
import de.tustengern.app.R;

public abstract class SquadBaseActivity<T extends MatchBase> extends ToolbarActivity {

	public T squad;

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, since fragments restored there read it when attached.
		squad = (T) getIntent().getSerializableExtra(getPackageName() + ".squad");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_management);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, BaseFragment.create(getFragmentClass(), 0, getMenuRes()))
					.commit();
		}
	}

	protected abstract Class<? extends BaseFragment> getFragmentClass();

	/**
	 * The pager's menu, which must hold the previous and next items.
	 */
	protected int getMenuRes() {
		return R.menu.squad_staff;
	}

	public void OnClickReloadSquadImage(View source) {
		((PagerFragment) getSupportFragmentManager().findFragmentById(R.id.container)).refreshCurrentPage();
	}
}
