// Stand-in for the Firebase Realtime Database (not served by a registry here): why a listener was
// cancelled.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }

    /**
     * Firebase declares DatabaseException as a top-level class of this package, not nested in
     * DatabaseError.
     */
    public static class DatabaseException extends RuntimeException {
        DatabaseException(String message) {
            super(message);
        }
    }
}
