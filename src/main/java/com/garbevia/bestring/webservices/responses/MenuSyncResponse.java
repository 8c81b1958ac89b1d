/*
 * Wraps the reply to a menu sync. MenuSyncContent bundles the menu, its location group, the
 * options per location and two access flags, all filled by Gson from the content object.
 */
package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.MenuLocationOptions;

import java.util.List;

/**
 * One menu brought up to date, with its location group and whether the current user and location
 * may still use it. Code UP_TO_DATE comes without content.
 */
public class MenuSyncResponse extends FCSResponse<MenuSyncResponse.MenuSyncContent> {

    public static class MenuSyncContent {

        /**
         * Content itself must be checked for null before the menu is read, because an UP_TO_DATE
         * reply carries none.
         */
        private Menu menu;

        private LocationGroup locationGroup;

        private List<MenuLocationOptions> menuLocationOptions;

        /**
         * False when the reply leaves the flag out, since Gson keeps a missing boolean at its
         * default.
         */
        private boolean validUser;

        /**
         * Read the same way as validUser: an absent flag means false.
         */
        private boolean validLocation;

        public Menu getMenu() {
            return menu;
        }

        public LocationGroup getLocationGroup() {
            return locationGroup;
        }

        public List<MenuLocationOptions> getMenuLocationOptions() {
            return menuLocationOptions;
        }

        public boolean isValidUser() {
            return validUser;
        }

        public boolean isValidLocation() {
            return validLocation;
        }
    }
}
