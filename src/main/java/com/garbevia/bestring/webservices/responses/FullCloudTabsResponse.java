/*
 * Reply envelope whose content Gson reads as a list of FullCloudTabContent.
 */
package com.garbevia.bestring.webservices.responses;

import java.util.List;

public class FullCloudTabsResponse extends FCSResponse<List<FullCloudTabContent>> {
}
