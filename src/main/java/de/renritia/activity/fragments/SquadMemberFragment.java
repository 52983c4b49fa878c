/*
 * One pager page showing a single squad member's image. reloadImage shows a placeholder when there
 * is no member, uses the cached file when it is current, and otherwise starts a
 * QualificationSaveTask whose result comes back in onQualificationSaved. retryPending records a
 * failed fetch, so later reloads show a connection warning and don't fetch again until the page is
 * selected or retryLoad is called. Subclasses can change the cache key, the placeholder and
 * circular display.
 */
package de.renritia.activity.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.renritia.AppLog;
import de.renritia.core.Settings;
import de.renritia.liveticker.QualificationCallback;
import de.renritia.liveticker.QualificationSaveTask;
import de.renritia.model.KeyValue;
import de.tustengern.app.R;

public abstract class SquadMemberFragment extends BasePagerFragment.PagerItemFragment
        implements QualificationCallback
{
    protected boolean retryPending = false;

    protected KeyValue member;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The image state is set up each time the view is created.
        reloadImage();

        return rootView;
    }

    private void reloadImage()
    {
        AppLog.debug(this, "reloadImage", "Reloading image: " + ((member != null) ? member.key : null));

        View connectionWarning = rootView.findViewById(R.id.squad_connection_warning);
        View progressView = rootView.findViewById(R.id.squad_progress_view);

        connectionWarning.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);

        if (member == null)
        {
            try
            {
                // Running out of memory while loading the placeholder shows the connection warning
                // and keeps the app running.
                imageView.setImageResource(getPlaceholderResId());
            }
            catch (OutOfMemoryError e)
            {
                AppLog.error(this, "reloadImage", "Could not load placeholder image");
                connectionWarning.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (Settings.fileNeedsUpdate(member, getImageKey()))
            {
                if (retryPending)
                {
                    connectionWarning.setVisibility(View.VISIBLE);
                }
                else
                {
                    progressView.setVisibility(View.VISIBLE);
                    // The old image is cleared so it doesn't stay on screen during the download.
                    imageView.setImageDrawable(null);
                    new QualificationSaveTask(this, getImageKey(), member).execute();
                }
            }
            else
            {
                // The file is decoded only when nothing is shown yet, so repeated reloads don't
                // decode it again.
                if (imageView.getDrawable() == null)
                    BasePagerFragment.setImageFromFile(this, rootView, R.id.squad_member_image, member.key, getImageKey(), screenSize, useCircle());

                // A 1x1 drawable shows the connection warning while that drawable stays in place.
                if (imageView.getDrawable() != null &&
                        imageView.getDrawable().getIntrinsicHeight() == 1 &&
                        imageView.getDrawable().getIntrinsicWidth() == 1)
                    connectionWarning.setVisibility(View.VISIBLE);
            }
        }
    }

    public void retryLoad()
    {
        // Works only after a failed fetch; clearing the flag lets reloadImage start a new
        // download.
        if(retryPending)
        {
            retryPending = false;
            reloadImage();
        }
    }

    @Override
    public void onQualificationSaved(KeyValue file, boolean success)
    {
        retryPending = !success;
        reloadImage();
    }

    @Override
    protected void onItemSelected()
    {
        // Selecting the page clears any earlier failure, scrolls to the top and loads the image
        // again.
        retryPending = false;
        scrollToTop();
        reloadImage();
    }

    private void scrollToTop()
    {
        rootView.findViewById(R.id.squad_member_scrollview).scrollTo(0, 0);
    }

    protected String getImageKey()
    {
        return "squads";
    }

    protected int getPlaceholderResId()
    {
        return R.drawable.no_image_portrait;
    }

    protected boolean useCircle()
    {
        return false;
    }
}
