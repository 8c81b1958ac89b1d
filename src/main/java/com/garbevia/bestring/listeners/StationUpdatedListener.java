/*
 * A single callback with no arguments; it reports no failure.
 */
package com.garbevia.bestring.listeners;

/**
 * Called once a station has been associated with this tablet.
 */
public interface StationUpdatedListener
{
    void onStationUpdated();
}
