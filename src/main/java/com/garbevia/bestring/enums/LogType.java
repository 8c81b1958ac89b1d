/*
 * Six plain constants carrying no data; NETWORK_EVENT reports carry a NetworkEventAction.
 */
package com.garbevia.bestring.enums;

/**
 * Event type of a tablet status report sent to the back end.
 */
public enum LogType
{
    AUTOMATIC_REPORT,
    USER_HELP_REQUEST,
    ORDER_PROCESSING,
    CARD_READ_FAILED,
    RFID_SCAN_FAILED,
    NETWORK_EVENT
}
