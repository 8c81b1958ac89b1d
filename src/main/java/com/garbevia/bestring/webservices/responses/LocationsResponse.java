/*
 * Reply envelope whose content Gson reads as a list of Location.
 */
package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.models.Location;

import java.util.List;

public class LocationsResponse extends FCSResponse<List<Location>> {
}
