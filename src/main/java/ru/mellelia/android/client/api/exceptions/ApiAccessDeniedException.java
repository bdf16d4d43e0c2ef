/*
 * Checked exception that holds just a message, with no cause or extra fields.
 */
package ru.mellelia.android.client.api.exceptions;

public class ApiAccessDeniedException extends Exception {

    public ApiAccessDeniedException(String msg)
    {
        super(msg);
    }
}
