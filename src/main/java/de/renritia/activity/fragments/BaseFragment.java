/*
 * Builds fragments by reflection, storing their layout and menu resource ids in the arguments,
 * then reads those ids back to inflate the view and, when the menu id is positive, the options
 * menu.
 */
package de.renritia.activity.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.renritia.activity.ToolbarActivity;

public abstract class BaseFragment extends Fragment {

	/**
	 * The class needs a public no-argument constructor; otherwise the reflective call fails and is
	 * rethrown as a RuntimeException naming the class. Passing 0 for layout or menu means none.
	 */
	public static <T extends BaseFragment> T create(Class<T> cls,
			int layout, int menu) {
		T instance;
		try {
			instance = cls.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("You have to choose a valid class for instantiating. " +
					"Invalid class: " + cls.getSimpleName());
		}
		Bundle args = new Bundle();
		args.putInt("layout", layout);
		args.putInt("menu", menu);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null && getArguments().getInt("menu") > 0) {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (rootView == null) {
			// A positive layout argument wins; otherwise getDefaultLayout is used, which throws
			// unless a subclass overrides it. attachToRoot is false because the fragment framework
			// attaches the returned view itself.
			rootView = inflater.inflate(getArguments() != null && getArguments().getInt("layout") > 0
					? getArguments().getInt("layout")
					: getDefaultLayout(), container, false);
		}
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (getArguments() != null && getArguments().getInt("menu") > 0) {
			inflater.inflate(getArguments().getInt("menu"), menu);
		}
		if (getActivity() != null && getActivity() instanceof ToolbarActivity) {
			((ToolbarActivity) getActivity()).setLightMenuIcons(menu);
		}
	}

	protected int getDefaultLayout() {
		throw new RuntimeException("You have to override getDefaultLayout if you are not specifing a layout for " + getClass().getSimpleName());
	}
}
