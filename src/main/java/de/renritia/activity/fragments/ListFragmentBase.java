/*
 * Base for fragments built around one list. onCreateView lets the subclass set up its list and
 * then fills it with updateContent(true). applyTopPadding pushes the list down by the toolbar
 * header height unless no height applies.
 */
package de.renritia.activity.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.renritia.AppLog;
import de.renritia.activity.BaseTeamActivity;
import de.renritia.activity.ToolbarActivity;
import de.renritia.widget.scrollable.StickyListHeadersListView;

public abstract class ListFragmentBase extends BaseFragment {
    protected View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // setupListView runs first so updateContent can rely on the list and any footer already
        // existing.
        setupListView(inflater);
        updateContent(true);
        AppLog.debug(this, "onCreateView", "View created");
        return rootView;
    }

    public abstract void setupListView(LayoutInflater inflater);

    public abstract void updateContent(boolean updateAdapterContent);

    protected void applyTopPadding(View listView) {
        int listPaddingTop = getListPaddingTop();
        // -1 means no padding is applied, leaving the list's current top padding unchanged.
        if (listPaddingTop == -1) return;

        if (listView instanceof StickyListHeadersListView) {
            ((StickyListHeadersListView) listView).setPaddingTop(getListPaddingTop());
        } else {
            listView.setPadding(listView.getPaddingLeft(), listPaddingTop, listView.getPaddingRight(), listView.getPaddingBottom());
        }
    }

    protected int getListPaddingTop() {
        ToolbarActivity act = (ToolbarActivity) getActivity();
        // With no activity, or a team activity showing its team sidebar, -1 is returned; any other
        // ToolbarActivity supplies its header height.
        if (act == null || (act instanceof BaseTeamActivity && ((BaseTeamActivity) act).hasTeamSidebar())) return -1;

        int height = act.getHeaderViewHeight();
        AppLog.debug(this, "updateList", "Height: " + height);
        return height;
    }
}
