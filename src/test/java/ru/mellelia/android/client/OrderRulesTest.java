/*
 * Checks the order rules with no UI involved: each status name in `Dispatcher.STATUSES` is parsed
 * from JSON through Gson into an `Order`, and its `OrderStatus` is compared against every later
 * status in the list. `OrderHelper` sorts each status into the ending, cancelled, failed and
 * rateable groups. The second test renders the description and title for each status from one
 * shared set of driver, payment and booking fields. The expected strings come from the app's
 * resources, read through the Robolectric application context.
 */
package ru.mellelia.android.client;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.beans.OrderStatus;
import ru.mellelia.android.client.api.helper.OrderHelper;
import stubs.Dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The rules the order screens rest on: status order and groups (OrderStatus, OrderHelper), status titles and texts. */
public class OrderRulesTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Orders as the app reads them from the server's JSON. */
    private static Order order(String status, String more) {
        // The status and `more` are spliced into the JSON unescaped, so `more` must be empty or
        // begin with a comma; `order("request", "")` parses `{"status":"request"}`.
        return new Gson().fromJson("{\"status\":\"" + status + "\"" + more + "}", Order.class);
    }

    @Test
    public void statusesFollowTheOrdersLifeAndFallIntoTheirGroups() {
        List<String> names = Dispatcher.STATUSES;
        for (int i = 0; i < names.size(); i++) {
            OrderStatus a = order(names.get(i), "").getStatus();
            assertNotEquals(names.get(i), OrderStatus.UNKNOWN, a);
            // Every known status ranks after `SENT`, `SENT` ranks after none of them, and no
            // status counts as after null.
            assertTrue(a.after(OrderStatus.SENT) && !OrderStatus.SENT.after(a) && !a.after(null));
            for (int j = i + 1; j < names.size(); j++) {
                OrderStatus b = order(names.get(j), "").getStatus();
                assertTrue(a + " " + b, b.after(a));
                // Where i < j, the earlier status counts as after the later one only when both
                // share `getValue()`, so statuses with equal values rank as peers.
                assertEquals(a + " " + b, a.getValue() == b.getValue(), a.after(b));
            }
        }
        // The list order is part of the test: indexes 3 and up are failed, indexes 0 to 3 are
        // rateable, so "failed" (3) is both failed and rateable, while "timeout" (4) is failed but
        // not rateable.
        List<String> ending = Arrays.asList("complete", "cancelled", "cancelled_user", "failed", "timeout", "error");
        for (String name : names) {
            Order o = order(name, "");
            assertEquals(name, ending.contains(name), OrderHelper.isEnding(o));
            assertEquals(name, name.startsWith("cancelled"), OrderHelper.isCanceled(o));
            assertEquals(name, ending.indexOf(name) >= 3, OrderHelper.isFailed(o));
            assertEquals(name, ending.indexOf(name) >= 0 && ending.indexOf(name) <= 3, OrderHelper.canRate(o));
        }
        // A missing order counts as ended but falls into none of the other groups.
        assertTrue(OrderHelper.isEnding(null));
        assertFalse(OrderHelper.isCanceled(null) || OrderHelper.isFailed(null) || OrderHelper.canRate(null));
    }

    @Test
    public void statusTitlesAndTextsForEachGroup() throws Exception {
        // Only the hour and minute are fixed to 14:05 today; the seconds keep the current clock,
        // and titles show only "HH:mm".
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 14);
        at.set(Calendar.MINUTE, 5);
        // The driver name and car number carry outer blanks; the expected "transporting" and
        // "waiting" texts show them trimmed.
        String more = ",\"driver_name\":\" Иван Петров \",\"driver_car\":\"Skoda Octavia\",\"driver_car_number\":\" А123ВС 77 \","
                + "\"payment\":\"450\",\"booking_time\":\""
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).format(at.getTime()) + "\"";
        // Each row holds the status, the expected description and the expected title;
        // "no_such_status" checks the fallback to the unknown-status text.
        String[][] texts = {
                {"categories", s(R.string.order_status_description_categories), "Заказ на 14:05"},
                {"request", s(R.string.order_status_description_request), "Заказ на 14:05"},
                {"request_waiting", s(R.string.order_status_description_request_waiting), "Заказ на 14:05"},
                {"waves", "WAVES", "Заказ на 14:05"},
                {"nocars_near", s(R.string.order_status_nocars_near), "Заказ на 14:05"},
                {"carack_pause", "CARACK PAUSE", "Заказ на 14:05"},
                {"confirm", s(R.string.order_status_description_confirm), "Заказ принят: Skoda Octavia, подача в 14:05"},
                {"driving", s(R.string.order_status_description_driving), "К вам едет Skoda Octavia, подача в 14:05"},
                {"waiting", s(R.string.order_status_description_waiting), "Вас ожидает Skoda Octavia, номер А123ВС 77"},
                {"transporting", "Водитель Иван Петров везёт вас по указанному адресу", "В пути: Skoda Octavia, номер А123ВС 77"},
                {"complete", s(R.string.order_status_description_complete), "Поездка завершена. К оплате: 450"},
                {"cancelled", s(R.string.order_status_description_canceled), "Заказ отменён"},
                {"cancelled_user", s(R.string.order_status_description_canceled), "Заказ отменён"},
                {"failed", s(R.string.order_status_description_failed), "Машина не найдена"},
                {"timeout", s(R.string.order_status_description_timeout), "Заказ на 14:05"},
                {"error", s(R.string.order_status_description_error), "Заказ на 14:05"},
                {"no_such_status", s(R.string.order_status_unknown), "Заказ на 14:05"}};
        for (String[] t : texts) {
            Order o = order(t[0], more);
            assertEquals(t[0], t[1], OrderHelper.getStatusDescription(context, o));
            assertEquals(t[0], t[2], OrderHelper.getStatusTitle(context, o));
        }
        // Of the three tags, the two with an "error:" prefix in either case add a line each:
        // "categories" is shown as its resource text, free text as given. The "vip" tag adds
        // nothing.
        assertEquals("\n" + s(R.string.error_categories) + "\nНет машин", OrderHelper.getStatusDescription(context,
                order("error", ",\"tags\":[\"ERROR:categories\",\"vip\",\"error:Нет машин\"]")));
        long inHalfAnHour = new Date().getTime() + 30 * 60000;
        // A booking time of "+30" is read as 30 minutes from now, and the check allows up to 5 s
        // of slack.
        assertEquals(inHalfAnHour, OrderHelper.getBookingTime(order("request", ",\"booking_time\":\"+30\"")).getTime(), 5000);
    }

    private String s(int id) {
        return context.getString(id);
    }
}
