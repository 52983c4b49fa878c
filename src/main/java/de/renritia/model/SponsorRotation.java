package de.renritia.model;

import de.renritia.activity.Application;
import de.renritia.core.Prefs;
import de.tustengern.app.R;

import java.io.Serializable;

/**
 * A rotation over sponsor links; the current position is saved in the preferences
 */
public class SponsorRotation implements Serializable {
    private String rotationKey;
    private SponsorLink[] sponsors;

    public SponsorRotation(SponsorLink[] sponsors, String rotationKey) {
        this.rotationKey = rotationKey;
        this.sponsors = sponsors;
    }

    public int size() {
        return this.sponsors.length;
    }

    /**
     * @return the current sponsor
     */
    public SponsorLink currentSponsor() {
        // Also throws if sponsors is null, because size() reads its length.
        if(this.size() == 0) {
            return null;
        }

        int nextIndex = this.getSavedIndex();
    
        // A stored index past the end, for example after the list shrank from 5 to 3, restarts the
        // rotation at the first sponsor.
        if(nextIndex == 0 || nextIndex > this.sponsors.length) {
            // first call or overflow
            return advanceSponsor();
        }
        
        return this.sponsors[nextIndex - 1];
    }    

    /**
     * @return the current sponsor
     */
    public SponsorLink advanceSponsor() {
        // Wraps from the last sponsor back to 1; with 3 sponsors the sequence is 1, 2, 3, 1.
        int nextIndex = this.getSavedIndex() + 1;
        
        if(nextIndex > this.sponsors.length) {
            nextIndex = 1;
        }
        
        this.saveIndex(nextIndex);
        
        return this.currentSponsor();
    }


    /**
     * get the saved rotation index
     */
    public int getSavedIndex() {
        // The key is the shared prefix plus rotationKey, so rotations with distinct keys keep
        // separate positions.
        return Prefs.getInt(Application.getInstance().getString(R.string.save_last_loading_sponsor) + this.rotationKey, 0);
    }
    
    /**
     * saves the rotation index for the next call
     */
    public void saveIndex(int index) {
        Prefs.putInt(Application.getInstance().getString(R.string.save_last_loading_sponsor) + this.rotationKey, index);
    }
    
    /**
     * resets the rotation
     */
    public void reset() {
        this.saveIndex(0);
    }
    
    /**
     * @return true if the rotation contains no sponsor links
     */
    public boolean isEmpty() {
        return this.sponsors == null || this.sponsors.length == 0;
    }
}
