/*
 * A checked exception, so every method that throws it must declare it, and callers must catch or
 * declare it too.
 */
package com.garbevia.bestring.exceptions;

/**
 * Thrown when data an order needs is missing or inconsistent, for example no stored location
 * group. Callers show the data integrity error dialog.
 */
public class DataIntegrityException extends Exception
{
    public DataIntegrityException(String message)
    {
        super(message);
    }
}
