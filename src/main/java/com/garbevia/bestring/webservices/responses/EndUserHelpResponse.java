package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.models.EndUserHelpContent;

/**
 * Reply to an end user help request; content is the help record the server saved.
 */
public class EndUserHelpResponse extends FCSResponse<EndUserHelpContent> {
}
