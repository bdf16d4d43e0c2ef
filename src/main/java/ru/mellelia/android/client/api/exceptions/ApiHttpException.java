/*
 * Checked exception that wraps an underlying cause together with a descriptive message.
 */
package ru.mellelia.android.client.api.exceptions;

public class ApiHttpException extends Exception {
    public ApiHttpException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
