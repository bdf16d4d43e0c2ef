/*
 * Sends analytics to YandexMetrica: init activates the library with METRIC_KEY, and the event and
 * activity lifecycle calls pass straight through to it. Every public method first checks
 * isMetricOn, so an empty key turns each of them into a no-op.
 */
package ru.mellelia.android.client.metrica;

import android.app.Activity;
import android.content.Context;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;

import ru.mellelia.android.client.api.beans.Order;

public class Metric {

	private static final String METRIC_KEY = "YOUR_APPMETRICA_API_KEY";

	public static void init(Context context) {
		if (isMetricOn()) {
			YandexMetrica.activate(context, METRIC_KEY);
		}
	}

	private static boolean isMetricOn() {
		// The key is compared with the empty string rather than null because it is a compile-time
		// constant that is never null.
		return !"".equals(METRIC_KEY);
	}
	/**
	 *
	 * @param events
	 * @param order - current order or order to cancel
	 */
	public static void reportEvent(String events, final Order order) {
		if (isMetricOn()) {
			// The anonymous HashMap fills its attributes in an instance initializer, so order must
			// be non-null. Its getters run when the map is built, before the report is sent.
			YandexMetrica.reportEvent(events, new HashMap<String, Object>() {{
				put("app", "demotaxi");
				put("service_id", order.getServiceId());
				put("service", order.getDriverService());
				put("category", order.getCategory());
			}});
		}
	}

	/**
	 * @param events - один из events из списка констант
	 */
	public static void reportEvent(String events) {
		if (isMetricOn()) {
			YandexMetrica.reportEvent(events);
		}
	}

	public static void onResumeActivity(Activity activity) {
		if (isMetricOn()) {
			YandexMetrica.onResumeActivity(activity);
		}
	}

	public static void onPauseActivity(Activity activity) {
		if (isMetricOn()) {
			YandexMetrica.onPauseActivity(activity);
		}
	}

}
