/*
 * Holds one pending log entry as a JSON string; it can be built with that JSON or built empty and
 * filled through setJson.
 */
package com.garbevia.bestring.models;

/**
 * A log row waiting for upload. The json is a serialized TabletStatusReport.
 */
public class BatchedLog extends BaseModel {
    private String json;

    public BatchedLog() {}

    public BatchedLog(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
