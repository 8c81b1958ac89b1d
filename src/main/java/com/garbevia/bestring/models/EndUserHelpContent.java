package com.garbevia.bestring.models;

/**
 * The help record the back end saved for an EndUserHelpRequest; its id identifies the request.
 */
public class EndUserHelpContent extends BaseModel {
}
