/*
 * One-method callback interface that takes a UID string and returns a string.
 */
package com.garbevia.bestring.interfaces;

public interface DeviceReaderGetUIDTaskListener {
    String getTagUIDComplete(String uid);
}
