/*
 * Base for squad screens: subclasses supply the data through loadData and bind their own views,
 * and this class handles the squad image. updateContent loads the data, then shows the cached
 * image, starts a QualificationSaveTask when the file needs updating, or shows a connection
 * warning when the last fetch failed. The task reports through onQualificationSaved, which stores
 * failure in loadFailed and runs updateContent again without rebinding, so a failed fetch ends in
 * a warning, not a retry loop. Helpers build titled HTML text sections that hide when empty.
 */
package de.renritia.activity.fragments;

import android.graphics.Point;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.core.Settings;
import de.renritia.liveticker.QualificationCallback;
import de.renritia.liveticker.QualificationSaveTask;
import de.renritia.model.KeyValue;
import de.renritia.model.MatchBase;
import de.tustengern.app.R;

public abstract class BaseSquadFragment<T extends MatchBase> extends ListFragmentBase
        implements QualificationCallback
{
    protected T data;

    /**
     * Set from the last save task's result; cleared on a rebind so the next full update fetches
     * again.
     */
    protected boolean loadFailed = false;
    /**
     * Stays null when there is no default display; it is passed on to setImageFromFile.
     */
    protected Point screenSize;

    @Override
    public void setupListView(LayoutInflater inflater)
    {
        applyTopPadding(rootView);

        if (getActivity().getWindowManager().getDefaultDisplay() != null)
        {
            screenSize = new Point(getActivity().getWindowManager().getDefaultDisplay().getWidth(),
                    getActivity().getWindowManager().getDefaultDisplay().getHeight());
        }
    }

    @Override
    public void updateContent(boolean rebind)
    {
        AppLog.debug(this, "update", "Updating view content");
        data = loadData();

        // A null result stops the update and leaves all views as they were.
        if (data == null)
            return;

        View connectionWarning = rootView.findViewById(R.id.squad_connection_warning);
        View progressView = rootView.findViewById(R.id.squad_progress_view);

        ImageView squadImage = (ImageView)rootView.findViewById(R.id.squad_image);

        // Both indicators are reset before the image state is decided, so only one of them can
        // show.
        connectionWarning.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);

        if (data.info != null)
        {
            if (Settings.fileNeedsUpdate(data.info, getCacheKey()))
            {
                if (loadFailed)
                {
                    connectionWarning.setVisibility(View.VISIBLE);
                }
                else
                {
                    progressView.setVisibility(View.VISIBLE);
                    // When the task ends, onQualificationSaved calls updateContent(false); if the
                    // file is then current, the else branch shows it.
                    new QualificationSaveTask(this, getCacheKey(), data.info).execute();
                }
            }
            else
            {
                BasePagerFragment.setImageFromFile(this, rootView, R.id.squad_image, data.info.key, getCacheKey(), screenSize, true);
            }
        }
        else
        {
            // Without info the placeholder shows and any earlier click handler is removed.
            squadImage.setImageResource(R.drawable.no_image);
            squadImage.setOnClickListener(null);
        }

        if (rebind)
        {
            // Reset after the image decision above, so a warning shown on this pass stays, but the
            // next update tries again.
            loadFailed = false;
            bindViews();
            bindSeparators();
        }

        AppLog.debug(this, "update", "Finished updating view content");
    }

    @Override
    public void onQualificationSaved(KeyValue file, boolean success)
    {
        loadFailed = !success;
        updateContent(false);
    }

    protected void setTextSection(TextView tv, String title, String text)
    {
        // Hidden when the text is empty, and formatHtml then returns null.
        tv.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        tv.setText(formatHtml(title, text));
    }

    protected Spanned formatHtml(String title, String text)
    {
        if (TextUtils.isEmpty(text))
        {
            return null;
        }
        else
        {
            // Both \n and \r\n become <br />; e.g. title "T" and text "a\r\nb" give
            // "<strong>T</strong><p>a<br />b</p>".
            return Html.fromHtml(String.format(AppUtils.getLocale(), "<strong>%s</strong><p>%s</p>", title, text.replaceAll("\\r?\\n", "<br />")));
        }
    }

    protected abstract T loadData();

    protected abstract void bindViews();

    protected abstract void bindSeparators();

    protected String getCacheKey()
    {
        return "squads";
    }
}
