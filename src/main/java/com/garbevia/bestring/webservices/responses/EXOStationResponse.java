package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.models.EXOStation;

/**
 * Reply to a station update; content is the station as the server stored it.
 */
public class EXOStationResponse extends FCSResponse<EXOStation> {
}
