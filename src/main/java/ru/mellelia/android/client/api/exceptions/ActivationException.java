/*
 * Checked exception that carries only a caller-supplied message and adds nothing else.
 */
package ru.mellelia.android.client.api.exceptions;

public class ActivationException extends Exception {

    public ActivationException(String message) {
        super(message);
    }

}
