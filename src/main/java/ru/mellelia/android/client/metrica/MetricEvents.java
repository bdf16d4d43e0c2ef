/*
 * Holds the event-name strings that callers pass to Metric.reportEvent.
 */
package ru.mellelia.android.client.metrica;

public class MetricEvents {
    public static final String ACTIVATION_APP = "activation_app";
    public static final String ORDER_SENT = "order_sent";
    public static final String ORDER_COMPLETE = "order_complete";
    public static final String ORDER_FAILED = "order_failed";
    public static final String ORDER_CANCEL = "order_cancel";
}
