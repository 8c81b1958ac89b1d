/*
 * Plain Gson target for the health body; status stays null when the reply names a value that
 * ServerStatus lacks.
 */
package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.enums.ServerStatus;

/**
 * Body of the order handler's /management/health endpoint, {"status":"UP"}. It is not wrapped in
 * an FCSResponse.
 */
public class ServerHealthResponse {

    public ServerStatus status;
}
