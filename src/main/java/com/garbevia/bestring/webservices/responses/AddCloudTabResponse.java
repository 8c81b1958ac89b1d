/*
 * Reply envelope whose content Gson reads as AddCloudTabContent.
 */
package com.garbevia.bestring.webservices.responses;

public class AddCloudTabResponse extends FCSResponse<AddCloudTabContent> {
}
