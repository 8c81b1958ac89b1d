// Stand-in for the USB smart card reader library's reader error (not served by a registry here):
// thrown by the stand-in Reader when a command cannot reach the card.
package com.acs.smartcard;

public class ReaderException extends Exception {

    public ReaderException(String message) {
        super(message);
    }
}
