/*
 * Checked exception that carries a message only, with no cause or extra state.
 */
package ru.mellelia.android.client.api.exceptions;

public class OrderNotFoundException extends Exception {

    public OrderNotFoundException(String message) {
        super(message);
    }
}
