/*
 * Checked exception that passes its message straight to Exception and adds nothing.
 */
package ru.mellelia.android.client.api.exceptions;

public class BrokenOrderException extends Exception {
    public BrokenOrderException(String message) {
        super(message);
    }
}
