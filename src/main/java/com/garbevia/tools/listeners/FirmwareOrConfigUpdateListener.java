/*
 * Callback pair that reports how a reader's firmware or configuration update ended: success or
 * cancellation.
 */
package com.garbevia.tools.listeners;

/**
 * Told by EmvSwipeReader how a firmware or configuration update of the reader ended: finished, or
 * given up by the user instead of retrying a failed try.
 */
public interface FirmwareOrConfigUpdateListener
{
    void onFirmwareOrConfigUpdateSuccess();

    void onFirmwareOrConfigUpdateCancel();
}
