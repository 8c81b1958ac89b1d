/*
 * id stays 0 until setId is called, so a new model reports id 0.
 */
package com.garbevia.bestring.models;

/**
 * Base of every model stored in SQLite: the row id, also the id the back end gives.
 */
public class BaseModel {
    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
