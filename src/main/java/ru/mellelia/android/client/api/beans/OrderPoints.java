/*
 * Holds an order's oid and boxed coordinates, which may be null; time and car have no getters.
 */
package ru.mellelia.android.client.api.beans;

public class OrderPoints {
    private String oid;
    private String time;
    private String car;
    private Double lat;
    private Double lon;

    public String getOid() {
        return oid;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }
}
