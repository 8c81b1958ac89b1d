/*
 * Envelope for a full menu download. MenusContent holds the menus to store, their location options
 * and the ids to remove; each is null when the reply leaves it out.
 */
package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.MenuLocationOptions;

import java.util.List;

/**
 * All menus of a location group, with the tender options of each menu at each location.
 */
public class MenusResponse extends FCSResponse<MenusResponse.MenusContent> {

    public static class MenusContent {

        private List<Menu> menus;

        private List<MenuLocationOptions> menuLocationOptions;

        /**
         * Ids of menus archived on the server, to be deleted here.
         */
        private List<Long> archivedMenus;

        /**
         * Returns the list Gson built: an empty list means no menus, and null means the field was
         * absent.
         */
        public List<Menu> getMenus() {
            return menus;
        }

        public List<MenuLocationOptions> getMenuLocationOptions() {
            return menuLocationOptions;
        }

        public List<Long> getArchivedMenus() {
            return archivedMenus;
        }
    }
}
