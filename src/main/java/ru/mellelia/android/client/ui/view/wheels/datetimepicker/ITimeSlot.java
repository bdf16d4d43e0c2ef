/*
 * Supplies the earliest and latest selectable times for the date-time picker.
 */
package ru.mellelia.android.client.ui.view.wheels.datetimepicker;

import java.util.Date;

public interface ITimeSlot
{
	public Date getStartTime();

	public Date getStopTime();
}
