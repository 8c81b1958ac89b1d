/*
 * Reply envelope whose content Gson reads as SFTStatusResponseContent.
 */
package com.garbevia.bestring.webservices.responses;

public class SFTStatusResponse extends FCSResponse<SFTStatusResponseContent> {
}
