/*
 * Gson fills these public fields directly. A code missing from the reply, or one the enum does not
 * name, leaves code null. Version numbers missing from the reply read as 0.
 */
package com.garbevia.bestring.webservices.responses;

/**
 * Envelope of every reply of the back end:
 * {"code":"OK","message":...,"content":...,"timestamp":"...","apkVersion":n,"minApkVersion":n}.
 * Each subclass fixes the type of content, so Gson reads content as that type.
 */
public class FCSResponse<T> {

    public enum Code {
        OK,
        ERROR,
        UP_TO_DATE
    }

    public Code code;

    public String message;

    public T content;

    /**
     * The server's data version, kept by the callers as the TIMESTAMP preference and used in
     * tablet-generated order ids.
     */
    public String timestamp;

    /**
     * Version code of the newest build the server offers.
     */
    public int apkVersion;

    /**
     * Lowest version code the server still accepts.
     */
    public int minApkVersion;
}
