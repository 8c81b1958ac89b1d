/*
 * Holds a menu's sponsor loaded funds switch and the accepted sponsor ids in two forms: the raw
 * comma-separated string and the parsed list of Long ids. Each form has its own setter and nothing
 * here derives one from the other. sponsorIds stays null until it is set.
 */
package com.garbevia.bestring.models;

import java.util.List;

/**
 * Sponsor loaded funds settings of a menu: which sponsors' funds the menu accepts.
 */
public class SponsorLoadedFundsTenderType {
    private boolean enabled;
    /**
     * Comma-separated ids as the back end sends them, e.g. "3,17".
     */
    private String allowedSponsors;
    /**
     * The same ids parsed, filled when the options are read back from the database.
     */
    private List<Long> sponsorIds;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAllowedSponsors() {
        return allowedSponsors;
    }

    public void setAllowedSponsors(String allowedSponsors) {
        this.allowedSponsors = allowedSponsors;
    }

    public List<Long> getSponsorIds() {
        return sponsorIds;
    }

    public void setSponsorIds(List<Long> sponsorIds) {
        this.sponsorIds = sponsorIds;
    }
}
