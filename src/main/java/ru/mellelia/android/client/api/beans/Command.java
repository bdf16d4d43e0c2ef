/*
 * A single action with no arguments or result, run through execute.
 */
package ru.mellelia.android.client.api.beans;

public interface Command {

    void execute();

}
