/*
 * Envelope with untyped content plus a top-level apkFileName field; Gson reads both from the same
 * reply.
 */
package com.garbevia.bestring.webservices.responses;

/**
 * Reply whose content nobody reads. The app status check also reads apkFileName, the file of the
 * newest build to download.
 */
public class GenericResponse extends FCSResponse<Object> {

    public String apkFileName;
}
