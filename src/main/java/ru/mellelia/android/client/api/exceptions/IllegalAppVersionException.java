/*
 * Checked exception with no message or cause; its type alone signals the condition.
 */
package ru.mellelia.android.client.api.exceptions;

public class IllegalAppVersionException extends Exception {
    public IllegalAppVersionException() {
        super();
    }
}
