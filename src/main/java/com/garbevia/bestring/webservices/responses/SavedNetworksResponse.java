/*
 * Reply envelope whose content Gson reads as a list of SavedNetwork.
 */
package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.models.SavedNetwork;

import java.util.List;

public class SavedNetworksResponse extends FCSResponse<List<SavedNetwork>> {
}
