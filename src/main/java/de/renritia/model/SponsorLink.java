package de.renritia.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import de.renritia.AppUtils;
import de.renritia.activity.SponsorsActivity;

import java.io.Serializable;

/**
 * a sponsor with its links
 */
public class SponsorLink implements Serializable {
    public String logoUrl;
    public String name;
    public String url;
    public int rank;
    public String imageUrl;
    public String secondaryUrl;
    public String tertiaryUrl;
    public String quaternaryUrl;

    public SponsorLink(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public SponsorLink(String logoUrl, String name, String url, int rank) {
        this.logoUrl = logoUrl;
        this.name = name;
        this.url = url;

        this.rank = rank;
    }

    /**
     * Note the parameter order: imageUrl comes before url.
     */
    public SponsorLink(String logoUrl, String name, String imageUrl, String url, String secondaryUrl,
            String tertiaryUrl, String quaternaryUrl) {
        this.logoUrl = logoUrl;
        this.name = name;
        this.imageUrl = imageUrl;
        this.url = url;
        this.secondaryUrl = secondaryUrl;
        this.tertiaryUrl = tertiaryUrl;
        this.quaternaryUrl = quaternaryUrl;
    }

    public void openUrl(Context activity) {
        launchUrls(activity, this.url);
    }

    public void openSecondaryUrl(Context activity) {
        launchUrls(activity, this.secondaryUrl);
    }

    public void openTertiaryUrl(Context activity) {
        launchUrls(activity, this.tertiaryUrl);
    }

    public void openQuaternaryUrl(Context activity) {
        launchUrls(activity, this.quaternaryUrl);
    }

    public void openSponsorOrUrl(Context ctx) {
        if (!TextUtils.isEmpty(this.url) && this.url.startsWith("sponsors://") && this.url.length() > 11) {
            String sponsorId = this.url.substring(11);
            Intent i = new Intent();
            i.setClass(ctx, SponsorsActivity.class);
            i.putExtra("sponsorId", sponsorId);
            ctx.startActivity(i);
        }
        else {
           openUrl(ctx);
        }
    }

    private void launchUrls(Context activity, String url) {
        // A null context or empty URL returns before the click is counted.
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }

        // Counted once per call, before any piece is tried and whether or not one opens.
        AppUtils.countSponsorClick();
        
        // split takes a regex, so the pipe is escaped.
        String[] pieces = url.split("\\|");

        // Pieces are tried from last to first: for "a|b", b is tried, then a only if b found no
        // handler; if none works nothing opens.
        for (int i = pieces.length - 1; i >= 0; i--) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(pieces[i]));
                activity.startActivity(browserIntent); // throws, if nothing
                                                       // can handle pieces[i]
                break;
                // it worked! break, now!
            }
            catch (Exception e) {
                // activity not found. try next
            }// try
        }// for
    }
}
