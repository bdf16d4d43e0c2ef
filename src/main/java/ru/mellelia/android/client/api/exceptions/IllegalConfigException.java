/*
 * Checked exception that prints its own stack trace as soon as it is constructed.
 */
package ru.mellelia.android.client.api.exceptions;

public class IllegalConfigException extends Exception {

    public IllegalConfigException(String msg)
    {
        super(msg);
        this.printStackTrace();
    }
}
