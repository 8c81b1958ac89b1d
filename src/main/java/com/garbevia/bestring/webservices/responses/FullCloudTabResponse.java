/*
 * Reply envelope whose content Gson reads as one FullCloudTabContent.
 */
package com.garbevia.bestring.webservices.responses;

public class FullCloudTabResponse extends FCSResponse<FullCloudTabContent> {
}
