/*
 * Turns an Order's status, driver data, error tags and booking time into the strings and yes/no
 * flags a screen shows. All methods are static and keep no state. Most return an empty string or
 * false for a null order, but isEnding returns true. getStatusTitle and getTimeDescription both
 * get the booking time from getBookingTime, which first reads it as a full timestamp and otherwise
 * as a number of minutes from now. For the ERROR status, getStatusDescription uses the text built
 * by getErrorTagDescription, so server error tags can replace the generic error message.
 */
package ru.mellelia.android.client.api.helper;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import ru.mellelia.android.client.api.R;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.beans.OrderStatus;
import ru.mellelia.android.client.api.utils.DateUtils;

/**
 * Класс представляет функциональность статусов заказа
 */
public class OrderHelper {

    /**
     * Тэг выбрасываемых системой ошибок
     */
    private static final String ERROR_DESCRIPTION_TAG = "error:";

    /**
     * Substring that, when found in an error tag, swaps the tag's own text for the localized
     * geocoding message.
     */
    private static final String ERROR_GEOCODING = "geocoding";

    /**
     * Checked only after the geocoding substring, so a tag that holds both words gets the
     * geocoding message.
     */
    private static final String ERROR_CATEGORIES = "categories";

    /**
     * Получить строчку с описанием сотояния заказа
     *
     * @param order заказ для которого возвращается статус
     * @return описание статуса заказа
     */
    public static String getStatusDescription(Context context, Order order) {
        // A null order gives an empty description rather than a failure.
        if (order == null) {
            return "";
        }

        String desc;
        switch (order.getStatus()) {
            case UNKNOWN:
                desc = context.getString(R.string.order_status_unknown);
                break;
            case NOCARS_NEAR:
                desc = context.getString(R.string.order_status_nocars_near);
                break;
            case SENT:
                desc = context.getString(R.string.order_status_description_sended);
                break;
            case DRIVING:
                desc = context.getString(R.string.order_status_description_driving);
                break;
            case REQUEST:
                desc = context.getString(R.string.order_status_description_request);
                break;
            case REQUEST_WAITING:
                desc = context.getString(R.string.order_status_description_request_waiting);
                break;
            case TRANSPORTING:
                // The driver name is trimmed before it goes into the format string, so it must not
                // be null in this status.
                desc = String.format(context.getString(R.string.order_status_description_transporting), order.getDriverName().trim());
                break;
            case TIMEOUT:
                desc = context.getString(R.string.order_status_description_timeout);
                break;
            case WAITING:
                desc = context.getString(R.string.order_status_description_waiting);
                break;
            case CATEGORIES:
                desc = context.getString(R.string.order_status_description_categories);
                break;
            case COMPLETE:
                desc = context.getString(R.string.order_status_description_complete);
                break;
            case CANCELED:
                desc = context.getString(R.string.order_status_description_canceled);
                break;
            // CANCELED_USER reuses the CANCELED text, so the description does not tell the two
            // cancel states apart.
            case CANCELED_USER:
                desc = context.getString(R.string.order_status_description_canceled);
                break;
            case CONFIRM:
                desc = context.getString(R.string.order_status_description_confirm);
                break;
            case FAILED:
                desc = context.getString(R.string.order_status_description_failed);
                break;
            case ERROR:
                // Error tags, if any, replace the generic error text; an empty result means no tag
                // began with the error prefix.
                desc = getErrorTagDescription(context, order);
                if ("".equals(desc)) {
                    desc = context.getString(R.string.order_status_description_error);
                }
                break;
            default:
                // A status with no branch of its own is shown from its enum name: the first
                // character is upper-cased and the underscores in the rest become spaces, so
                // NEW_STATE reads "NEW STATE". Names of one character are left as they are.
                desc = order.getStatus().toString();
                if (desc.length() > 1) {
                    desc = String.valueOf(desc.charAt(0)).toUpperCase()
                            + desc.substring(1, desc.length()).replaceAll("_", " ");
                }
        }
        return desc;
    }

    /**
     * Collects every tag that begins with "error:", in any letter case, and puts a line break
     * before each one, so a non-empty result always starts with "\n". The geocoding and categories
     * checks are case-sensitive and run on the original tag.
     */
    private static String getErrorTagDescription(Context context, Order order) {
        if (order == null || order.getTags() == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String tag : order.getTags()) {
            if (tag.toLowerCase().startsWith(ERROR_DESCRIPTION_TAG)) {
                sb.append("\n");
                if (tag.contains(ERROR_GEOCODING)) {
                    sb.append(context.getString(R.string.error_geocoding));
                } else if (tag.contains(ERROR_CATEGORIES)) {
                    sb.append(context.getString(R.string.error_categories));
                } else {
                    // Drops the six prefix characters and keeps the original casing, so
                    // "ERROR:Busy" becomes "Busy".
                    sb.append(tag.substring(ERROR_DESCRIPTION_TAG.length()));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Доступен ли звонок в любой момент времени (т.е. заказ помощи для пользователя)
     *
     * @param order заказ для которого возвращается статус
     * @return истина - при наличии номера телефона тех. помощи, иначе ложь
     */
    public static boolean isCanServiceCall(final Order order) {
        // Depends only on a non-empty service phone; the order status is not checked.
        return order != null && order.getDriverServicePhone() != null && !"".equals(order.getDriverServicePhone());
    }

    /**
     * Доступен ли звонок в момент времени, когда можно позвонить водителю
     *
     * @param order заказ для которого возвращается статус
     * @return истина - при наличии номера телефона водителя, иначе ложь
     */
    public static boolean isCanCall(final Order order) {
        // Needs both a non-empty driver phone and one of CONFIRM, DRIVING or WAITING; TRANSPORTING
        // is left out.
        return order != null && order.getDriverPhone() != null && !"".equals(order.getDriverPhone()) &&
                (order.getStatus() == OrderStatus.CONFIRM || order.getStatus() == OrderStatus.DRIVING || order.getStatus() == OrderStatus.WAITING);
    }


    /**
     * Можно оценить заказ или нет
     *
     * @param order заказ для которого возвращается статус
     * @return истина - если в текущем состоянии заказа стоит поставить оценку
     */
    public static boolean canRate(final Order order) {
        // TIMEOUT and ERROR are not rateable here, even though isEnding treats them as final.
        return order != null &&
                (
                        order.getStatus() == OrderStatus.COMPLETE ||
                                order.getStatus() == OrderStatus.FAILED ||
                                order.getStatus() == OrderStatus.CANCELED_USER ||
                                order.getStatus() == OrderStatus.CANCELED
                );
    }


    /**
     * Является текущий заказ завершающим (более не получая сообщений или изменений статуса)
     *
     * @param order заказ для которого возвращается статус
     * @return истина - заказ завершен и не подразумеваются дальнейшие действия с ним
     */
    public static boolean isEnding(final Order order) {
        // Unlike the other checks, a null order counts as ending, so a caller with no order treats
        // it as finished.
        return order == null || order.getStatus() == OrderStatus.COMPLETE ||
                order.getStatus() == OrderStatus.CANCELED ||
                order.getStatus() == OrderStatus.CANCELED_USER ||
                order.getStatus() == OrderStatus.FAILED ||
                order.getStatus() == OrderStatus.TIMEOUT ||
                order.getStatus() == OrderStatus.ERROR;
    }

    /**
     * Заказ отменен
     *
     * @param order заказ для которого возвращается статус
     * @return истина - отменен
     */
    public static boolean isCanceled(final Order order) {
        return order != null &&
                (order.getStatus() == OrderStatus.CANCELED ||
                        order.getStatus() == OrderStatus.CANCELED_USER);

    }

    /**
     * Заказ не удался (таймаут, ошибка или сбой)
     *
     * @param order заказ для которого возвращается статус
     * @return истина - заказ не удался
     */
    public static boolean isFailed(final Order order) {
        return order != null &&
                (order.getStatus() == OrderStatus.TIMEOUT ||
                        order.getStatus() == OrderStatus.ERROR ||
                        order.getStatus() == OrderStatus.FAILED);
    }

    /**
     * Пользователь может отменить заказ
     *
     * @param order заказ для которого возвращается статус
     * @return нажатие кнопки отмены - активно?
     */
    public static boolean isCanCanceled(final Order order) {
        // Decided entirely by Order.canCancelled; no status is checked here.
        return order != null && order.canCancelled();
    }


    /**
     * Builds the headline for the current status. DRIVING, CONFIRM and the default case pass the
     * Date object itself as a format argument, so how it prints depends on the specifier in the
     * string resource.
     */
    public static String getStatusTitle(final Context context, final Order order) {
        if (order == null) {
            return "";
        }

        String desc;

        switch (order.getStatus()) {

            case DRIVING:
                desc = String.format(
                        context.getString(R.string.order_status_title_driving),
                        order.getDriverCar(),
                        getBookingTime(order)
                );
                break;
            case TRANSPORTING:
                // TRANSPORTING trims both the car and its number, and WAITING trims only the
                // number; a null value where trim is called throws.
                desc = String.format(
                        context.getString(R.string.order_status_title_transporting),
                        order.getDriverCar().trim(),
                        order.getDriverCarNumber().trim()
                );
                break;
            case WAITING:
                desc = String.format(
                        context.getString(R.string.order_status_title_waiting),
                        order.getDriverCar(),
                        order.getDriverCarNumber().trim()
                );
                break;
            case COMPLETE:
                desc = String.format(
                        context.getString(R.string.order_status_title_compete),
                        order.getPayment()
                );
                break;
            // Both cancel states share the user-cancel title.
            case CANCELED:
                desc = context.getString(R.string.order_status_title_canceled_user);
                break;
            case CANCELED_USER:
                desc = context.getString(R.string.order_status_title_canceled_user);
                break;
            case CONFIRM:
                desc = String.format(
                        context.getString(R.string.order_status_title_confirm),
                        order.getDriverCar(),
                        getBookingTime(order)
                );
                break;
            case FAILED:
                desc = context.getString(R.string.order_status_title_failed);
                break;
            // Every status not listed above, including ERROR, TIMEOUT and REQUEST, gets the
            // default title with the booking time.
            default:
                desc = String.format(
                        context.getString(R.string.order_status_title_default),
                        getBookingTime(order)
                );
        }
        return desc;
    }


    /**
     * Tries the full timestamp first. On a ParseException, which a null booking time also raises,
     * it removes every non-digit and adds that many minutes to now, so "15 min" gives now plus 15
     * minutes and a minus sign is lost. If that also fails (no digits, a number too large for an
     * int, or null), it returns the current time.
     */
    public static Date getBookingTime(final Order order) {
        Date date;
        try {
            date = getBookingTime(order.getBookingTime());
        } catch (ParseException ignored) {
            try {
                Calendar cal = new GregorianCalendar();
                cal.add(Calendar.MINUTE, Integer.valueOf(order.getBookingTime().replaceAll("\\D", "")));
                date = cal.getTime();
            } catch (Exception e) {
                date = new Date();
            }
        }
        return date;
    }

    /**
     * The pattern needs an RFC 822 offset such as +0300 right after the seconds, with no space
     * before it.
     */
    public static Date getBookingTime(final String booking_time) throws ParseException {
        if (booking_time == null) {
            // Null is reported as a ParseException so that the caller's minutes fallback handles
            // it too.
            throw new ParseException("Time is null", 0);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault());
        return sdf.parse(booking_time);
    }


    /**
     * Получить описание времени/даты в зависимости от стпуени дальности
     *
     * @param context Контекст (для перевода)
     * @param order Заказ
     * @return времени/дата на русском языке
     */
    public static String getTimeDescription(Context context, Order order) {
        String dateDesc;

        Date date = getBookingTime(order);

        // Day offsets from -2 to 2 get a relative word followed by the HH:mm time; any other
        // offset returns the day, month name and time in one string.
        switch (DateUtils.getDaysDiff(date)) {
            case -2:
                dateDesc = context.getString(R.string.before_yesterday);
                break;
            case -1:
                dateDesc = context.getString(R.string.yesterday);
                break;
            case 0:
                dateDesc = context.getString(R.string.today);
                break;
            case 1:
                dateDesc = context.getString(R.string.tomorrow);
                break;
            case 2:
                dateDesc = context.getString(R.string.after_tomorrow);
                break;
            default:
                // The Cyrillic word lies outside A-Z and a-z, so SimpleDateFormat copies it as
                // literal text; the month name follows the default locale.
                return new SimpleDateFormat("dd MMMM в HH:mm", Locale.getDefault()).format(date);

        }

        SimpleDateFormat formatDiff = new SimpleDateFormat("HH:mm", Locale.getDefault());

        // Result has the form "<relative word>, HH:mm".
        return String.format("%s, %s", dateDesc, formatDiff.format(date));
    }
}
