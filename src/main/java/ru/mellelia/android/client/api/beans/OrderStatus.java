/*
 * Lists order states with the wire names Gson maps them from, plus numeric ranks that put them in
 * order. after compares ranks, so a status counts as after any status of equal or lower rank.
 */
package ru.mellelia.android.client.api.beans;

import com.google.gson.annotations.SerializedName;

public enum OrderStatus {

    UNKNOWN(0),
    SENT(1),
    @SerializedName("categories") CATEGORIES(5),
    @SerializedName("request") REQUEST(10),
    @SerializedName("request_waiting") REQUEST_WAITING(11),
    @SerializedName("waves") WAVES(12),
    @SerializedName("nocars_near") NOCARS_NEAR(13),
    @SerializedName("seek") SEEK(14),
    @SerializedName("carack_pause") CARACK_PAUSE(15),
    @SerializedName("send_setcar") SEND_SETCAR(16),
    @SerializedName("confirm") CONFIRM(20),
    @SerializedName("driving") DRIVING(30),
    @SerializedName("waiting") WAITING(40),
    @SerializedName("transporting") TRANSPORTING(50),
    @SerializedName("complete") COMPLETE(60),
    /**
     * Shares rank 60 with COMPLETE, so COMPLETE.after(CANCELED) and CANCELED.after(COMPLETE) are
     * both true.
     */
    @SerializedName("cancelled") CANCELED(60),
    @SerializedName("cancelled_user") CANCELED_USER(70),
    @SerializedName("failed") FAILED(70),
    @SerializedName("timeout") TIMEOUT(70),
    @SerializedName("error") ERROR(70);

    private final int value;

    OrderStatus(int val) {
        value = val;
    }

    public String toString() {
        return this.name();
    }

    public int getValue() {
        return value;
    }

    /**
     * Null gives false. For example, DRIVING (30) is after CONFIRM (20) but not after WAITING
     * (40).
     */
    public boolean after(OrderStatus status) {
        return status != null && this.value >= status.getValue();
    }
}
