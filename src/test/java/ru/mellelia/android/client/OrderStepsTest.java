/*
 * Drives the running app through Robolectric, from sign-in to the order summary and then through
 * each order step. `toOrder` reaches the summary. Each test then opens a step screen by clicking
 * its summary row and works its controls with synthetic touch sequences from `bar`, `drag` and
 * `tap`. It returns with `button_next`, then checks both the summary texts and the `Order` held by
 * the `OrderManager` singleton. Each touch helper sends its events with rising timestamps and then
 * calls `Host.run` before the next assertion.
 */
package ru.mellelia.android.client;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.beans.Requirements;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.ui.fragments.CategoryFragment;
import ru.mellelia.android.client.ui.fragments.CommentFragment;
import ru.mellelia.android.client.ui.fragments.OrderFragment;
import ru.mellelia.android.client.ui.fragments.RequirementsFragment;
import ru.mellelia.android.client.ui.fragments.TimeFragment;
import ru.mellelia.android.client.ui.fragments.TimePickerFragment;
import ru.mellelia.android.client.ui.view.wheels.datetimepicker.DateTimePicker;
import ru.mellelia.android.client.ui.view.wheels.datetimepicker.DateTimePickerParams;
import ru.mellelia.android.client.ui.view.wheels.datetimepicker.adapter.DaysWheelAdapter;
import ru.mellelia.android.wheel.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 to 9: booking time, category, requirements and comment, each shown on the summary. */
public class OrderStepsTest extends AppTest {

    @Test
    public void bookingTimeFromTheBarAndFromTheWheels() throws Exception {
        toOrder();
        click(R.id.order_time);
        await(TimeFragment.class);
        assertEquals("15 минут", text(R.id.time)); // the new order's "+15"
        // The bar has steps 0 to 3. Step 2 is 30 minutes, and step 3 opens the wheel picker
        // instead of a fixed delay.
        bar(2);
        assertEquals("30 минут", text(R.id.time));
        click(R.id.button_next);
        await(OrderFragment.class);
        assertEquals("+30", order().getBookingTime());
        String shown = text(R.id.order_time); // refreshed every 5 s
        // The second form allows for a minute boundary passing between the app's last refresh and
        // this check.
        assertTrue(shown, shown.equals("Сегодня, " + hhmm(30 * 60)) || shown.equals("Сегодня, " + hhmm(30 * 60 - 6)));

        click(R.id.order_time);
        await(TimeFragment.class);
        assertEquals(2, ((SeekBar) view(R.id.time_bar)).getProgress()); // restored from "+30"
        bar(3);
        assertEquals("Время подачи", text(R.id.time_title));
        click(R.id.button_next);
        await(TimePickerFragment.class);
        // The minute wheel has 12 rows of 5 minutes each, so one row up from 55 wraps to 00 while
        // the hour wheel stays as it was.
        WheelView day = wheel(R.id.day), hour = wheel(R.id.hours), minute = wheel(R.id.minute);
        int d = day.getCurrentItem(), h = hour.getCurrentItem(), m = minute.getCurrentItem();
        drag(day, 1);
        drag(minute, 1);
        assertEquals(d + 1, day.getCurrentItem());
        assertEquals((m + 1) % 12, minute.getCurrentItem());
        assertEquals(h, hour.getCurrentItem());
        click(R.id.button_next);
        await(OrderFragment.class);
        Calendar booked = Calendar.getInstance();
        // The picker stores an absolute time, formatted with its zone offset, instead of a "+N"
        // delay.
        booked.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault()).parse(order().getBookingTime()));
        assertEquals(((DaysWheelAdapter) day.getViewAdapter()).getCurrentDayOfYear(d + 1), booked.get(Calendar.DAY_OF_YEAR));
        assertEquals(h, booked.get(Calendar.HOUR_OF_DAY));
        // For example, m = 3 (15 min) dragged one row gives item 4, so the booked minute is 20.
        assertEquals(5 * ((m + 1) % 12), booked.get(Calendar.MINUTE));
        assertTrue(text(R.id.order_time).endsWith(String.format(Locale.ROOT, "%02d:%02d", h, 5 * ((m + 1) % 12))));
    }

    /** The day wheel labels the days around today and greys those outside the allowed range. */
    @Test
    public void dayWheelLabelsAndGreysDays() {
        toPicker();
        WheelView day = wheel(R.id.day);
        DaysWheelAdapter days = (DaysWheelAdapter) day.getViewAdapter();
        // Day rows are addressed by their index relative to today's, which the adapter finds from
        // a date.
        int today = days.getItemIndex(new Date());
        String[] labels = {"ПОЗАВЧЕРА", "ВЧЕРА", "СЕГОДНЯ", "ЗАВТРА", "ПОСЛЕЗАВТРА", ""};
        for (int i = -2; i <= 3; i++) {
            View row = days.getItem(today + i, null, (android.view.ViewGroup) day.getParent());
            TextView label = (TextView) row.findViewById(R.id.comment);
            // A label counts only when visible; three days ahead shows no word, which is why the
            // last expected entry is "".
            assertEquals("day " + i, labels[i + 2], label.getVisibility() == View.VISIBLE ? label.getText().toString() : "");
            int colour = ((TextView) row.findViewById(R.id.monthday)).getCurrentTextColor();
            if (i != 0) { // today is out too in the last minutes before midnight
                // Past days are drawn light grey; future days are not.
                assertEquals("day " + i, i < 0, colour == activity.getResources().getColor(R.color.light_grey));
            }
        }
    }

    /** A time before the earliest (now + 10 min, on the 5 min step) snaps to the earliest. */
    @Test
    public void pickerSnapsAnEarlierTimeToTheEarliest() throws Exception {
        toPicker();
        // The time is taken before the drag, so time spent in the UI can only push the booking
        // further past the 10-minute floor.
        long now = System.currentTimeMillis();
        drag(wheel(R.id.day), -1); // yesterday
        Host.run(700);
        click(R.id.button_next);
        await(OrderFragment.class);
        Date booked = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault()).parse(order().getBookingTime());
        long ahead = booked.getTime() - now;
        // For example, at 14:03:30 the earliest is 14:13:30, rounded up to 14:15, which is 11.5
        // minutes ahead; rounding adds under 5 minutes, and the 16-minute bound leaves room for
        // elapsed test time.
        assertTrue("booked " + booked, ahead > 10 * 60000 && ahead <= 16 * 60000);
        // `getMinutes` reads the local-time minute, which must fall on the 5-minute step.
        assertEquals(0, booked.getMinutes() % 5);
    }

    /** In a range over New Year the day after 31 December is 1 January of the next year. */
    @Test
    public void pickerDayAfterNewYearKeepsItsYear() {
        toPicker();
        HashMap<String, String> range = new HashMap<>();
        range.put("startTime", "2030-12-30 10:00:00");
        range.put("stopTime", "2031-01-02 10:00:00");
        range.put("time", "2030-12-31 12:00:00");
        ((DateTimePicker) view(R.id.time_picker)).setParams(new DateTimePickerParams(activity, range));
        drag(wheel(R.id.day), 1);
        click(R.id.button_next);
        await(OrderFragment.class);
        // The time of day carries over unchanged when the day changes.
        assertTrue(order().getBookingTime(), order().getBookingTime().startsWith("2031-01-01 12:00:00"));
    }

    @Test
    public void categoryChosenOnTheWheel() {
        toOrder();
        assertEquals("Категория: Стандарт", text(R.id.order_category)); // the client's first tariff
        click(R.id.order_category);
        await(CategoryFragment.class);
        WheelView wheel = wheel(R.id.option);
        assertEquals(0, wheel.getCurrentItem());
        // Two rows up selects item 2, which the summary shows as "Бизнес" and the order stores as
        // "business".
        drag(wheel, 2);
        click(R.id.button_next);
        await(OrderFragment.class);
        assertEquals("Категория: Бизнес", text(R.id.order_category));
        assertEquals("business", order().getCategory());

        click(R.id.order_category);
        await(CategoryFragment.class);
        wheel = wheel(R.id.option);
        assertEquals(2, wheel.getCurrentItem()); // the stored category
        // From item 2, the row just below the middle is item 3, "Дети".
        tap(wheel, 1); // the row below the middle
        click(R.id.button_next);
        await(OrderFragment.class);
        assertEquals("Категория: Дети", text(R.id.order_category));
    }

    @Test
    public void requirementsToggledByWheelAndIcons() {
        toOrder();
        assertEquals(View.VISIBLE, view(R.id.add_requirements).getVisibility());
        click(R.id.order_requirements_list);
        await(RequirementsFragment.class);
        WheelView wheel = wheel(R.id.option);
        tap(wheel, 0); // no_smoking
        // After the first tap on item 0, five rows up brings item 5 to the middle for the next
        // tap.
        drag(wheel, 5);
        tap(wheel, 0); // wifi
        tap(wheel, 1); // card
        assertEquals(View.VISIBLE, view(R.id.requirements_card).getVisibility());
        click(R.id.requirements_card); // changed my mind
        assertEquals(View.GONE, view(R.id.requirements_card).getVisibility());
        assertTrue(order().getRequirements().isEmpty()); // handed over on next only
        click(R.id.button_next);
        await(OrderFragment.class);
        // The "add" prompt is hidden once at least one requirement is set.
        assertEquals(View.GONE, view(R.id.add_requirements).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.requirements_no_smoking).getVisibility());
        assertEquals(View.GONE, view(R.id.requirements_smoking).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.requirements_wifi).getVisibility());
        assertEquals(View.GONE, view(R.id.requirements_card).getVisibility());
        // A chosen requirement is stored as 1 under its key.
        assertEquals(Integer.valueOf(1), order().getRequirements().get(Requirements.WIFI));
    }

    /** No smoking and smoking exclude each other: one entry, one icon of the two shown. */
    @Test
    public void smokingIconsExcludeEachOther() {
        toOrder();
        click(R.id.order_requirements_list);
        await(RequirementsFragment.class);
        tap(wheel(R.id.option), 0);
        assertEquals(View.VISIBLE, view(R.id.requirements_no_smoking).getVisibility());
        assertEquals(View.GONE, view(R.id.requirements_smoking).getVisibility());
        // Clicking the no-smoking icon switches it to the smoking icon instead of clearing it, so
        // exactly one of the two stays shown.
        click(R.id.requirements_no_smoking);
        assertEquals(View.GONE, view(R.id.requirements_no_smoking).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.requirements_smoking).getVisibility());
        click(R.id.button_next);
        await(OrderFragment.class);
        // Smoking allowed is kept as `NO_SMOKING` set to 0, not as a separate key.
        assertEquals(Integer.valueOf(0), order().getRequirements().get(Requirements.NO_SMOKING));
        // smoking allowed alone counts as no requirement on the summary
        assertEquals(View.VISIBLE, view(R.id.add_requirements).getVisibility());
        assertEquals(View.GONE, view(R.id.requirements).getVisibility());
    }

    @Test
    public void commentTypedShowsOnTheSummary() {
        toOrder();
        click(R.id.order_comment);
        await(CommentFragment.class);
        assertEquals("Назад", text(R.id.button_next));
        type(R.id.order_comment, "   ");
        // The button reads "Назад" (back) while the comment is empty or blank, and "Готово" (done)
        // once it holds text.
        assertEquals("Назад", text(R.id.button_next)); // blanks are no comment
        type(R.id.order_comment, "Подъезд 2, код 45");
        assertEquals("Готово", text(R.id.button_next));
        click(R.id.button_next);
        await(OrderFragment.class);
        assertEquals("Подъезд 2, код 45", text(R.id.order_comment));
        click(R.id.order_comment);
        await(CommentFragment.class);
        // Reopening the step fills the field with the stored comment.
        assertEquals("Подъезд 2, код 45", text(R.id.order_comment));
    }

    /** Signs in, gives a location fix and takes the pickup address: the order summary shows. */
    private void toOrder() {
        launch();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Both location providers are switched on in the shadow before sign-in; then a network fix
        // at 57° N, 41° E is delivered.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        signIn("Борис", "9002223344");
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(57.0);
        fix.setLongitude(41.0);
        shadowOf(locations).simulateLocation(fix);
        // The address field filling in marks the point where the fix has been turned into a pickup
        // address.
        waitFor("the address", () -> text(R.id.address).length() > 0);
        click(R.id.button_next);
        await(OrderFragment.class);
    }

    private void toPicker() {
        toOrder();
        click(R.id.order_time);
        await(TimeFragment.class);
        // Step 3 of the bar is the one that leads to the wheel picker.
        bar(3);
        click(R.id.button_next);
        await(TimePickerFragment.class);
    }

    private Order order() {
        return OrderManager.getInstance().getOrder();
    }

    private static String hhmm(int secondsAhead) {
        // Formats the local clock time a given number of seconds from now, as the summary shows
        // it.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis() + secondsAhead * 1000L));
    }

    private WheelView wheel(int id) {
        return (WheelView) view(id);
    }

    /** Drags the time bar to a step of its four. */
    private void bar(int step) {
        View bar = view(R.id.time_bar);
        // The bar's inner width is split into three gaps for steps 0 to 3; with a width of 300 and
        // no padding, step 2 touches x = 200.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * step / 3f;
        float y = bar.getHeight() * 0.75f;
        long t = SystemClock.uptimeMillis();
        touch(bar, MotionEvent.ACTION_DOWN, t, x, y);
        touch(bar, MotionEvent.ACTION_MOVE, t + 100, x, y);
        touch(bar, MotionEvent.ACTION_UP, t + 200, x, y);
        Host.run(50);
    }

    /** Drags a wheel up by that many rows (down when negative), slowly, so it does not fling. */
    private void drag(WheelView wheel, int rows) {
        // A positive row count gives a negative dy, moving the finger up to bring later rows to
        // the middle; with 2 rows of height 50, dy is -100.
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f, dy = -rows * wheel.getItemHeight();
        long t = SystemClock.uptimeMillis();
        touch(wheel, MotionEvent.ACTION_DOWN, t, x, y);
        // The move happens in two halves, then the finger rests on the end point for 450 ms before
        // lifting.
        touch(wheel, MotionEvent.ACTION_MOVE, t + 200, x, y + dy / 2);
        touch(wheel, MotionEvent.ACTION_MOVE, t + 400, x, y + dy);
        touch(wheel, MotionEvent.ACTION_MOVE, t + 850, x, y + dy); // held still: no fling
        touch(wheel, MotionEvent.ACTION_UP, t + 900, x, y + dy);
        Host.run(600);
    }

    /** Taps the row that many rows below the middle one. */
    private void tap(WheelView wheel, int rows) {
        // Down and up land on the same point 50 ms apart with no move between them, so the wheel
        // sees a tap on that row rather than a scroll.
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f + rows * wheel.getItemHeight();
        long t = SystemClock.uptimeMillis();
        touch(wheel, MotionEvent.ACTION_DOWN, t, x, y);
        touch(wheel, MotionEvent.ACTION_UP, t + 50, x, y);
        Host.run(100);
    }
}
