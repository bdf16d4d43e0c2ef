/*
 * Callbacks the host activity must implement; StepFragment casts its activity to this type on
 * attach and calls it to move between steps.
 */
package ru.mellelia.android.client.ui.fragments.base;

import android.support.v4.app.Fragment;

import ru.mellelia.android.client.api.beans.Command;
import ru.mellelia.android.client.beans.Events;

public interface OnInteractionHelper {
    public void viewNextFragment();
    public void viewNextFragment(Events event);
    public void replaceFragment(Fragment fragment);
    public void startLpService(Command command);
}
