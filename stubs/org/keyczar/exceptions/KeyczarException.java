// Stand-in for Keyczar (not served by a registry here): a key set could not be read or a value
// could not be encrypted or decrypted.
package org.keyczar.exceptions;

public class KeyczarException extends Exception {
    public KeyczarException(String message) {
        super(message);
    }

    public KeyczarException(String message, Throwable cause) {
        super(message, cause);
    }
}
