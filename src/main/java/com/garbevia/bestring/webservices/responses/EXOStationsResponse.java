/*
 * Reply envelope whose content Gson reads as a list of EXOStation.
 */
package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.models.EXOStation;

import java.util.List;

public class EXOStationsResponse extends FCSResponse<List<EXOStation>> {
}
