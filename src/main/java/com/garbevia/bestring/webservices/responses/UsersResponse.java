/*
 * Envelope for an incremental user download. It carries users to add or update, ids to delete and
 * the marker for the next request; each is null when absent.
 */
package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.models.User;

import java.util.List;

/**
 * Users of a location group changed since lastUpdate (all of them on a first download).
 */
public class UsersResponse extends FCSResponse<UsersResponse.UsersContent> {

    public static class UsersContent {

        /**
         * New or changed users; null rather than empty when the reply leaves the field out.
         */
        private List<User> users;

        /**
         * Ids of users deleted since the last download.
         */
        private List<Long> deletedUsers;

        /**
         * The value to send as lastUpdate on the next download.
         */
        private String lastUpdate;

        public List<User> getUsers() {
            return users;
        }

        public List<Long> getDeletedUsers() {
            return deletedUsers;
        }

        public String getLastUpdate() {
            return lastUpdate;
        }
    }
}
