/*
 * Holds a taxi order as exchanged with the server. Gson maps snake_case JSON keys onto camelCase
 * fields through @SerializedName, and most string fields start as "" so absent keys read as empty
 * text. Client code fills route, contact and preference fields through setters, while driver,
 * service, history and timing fields have getters only. Addresses are copied into flat route
 * fields, activations are kept as ids only, and equality and hashing use only the order id.
 */
package ru.mellelia.android.client.api.beans;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Order
 * Заказ
 */
public class Order {

    /**
     * Both flags arrive as integers; canCancelled and canClose treat only 1 as true, so 0, 2 or a
     * missing key all mean false.
     */
    @SerializedName("can_cancelled")
    private int canCancelled;
    @SerializedName("can_close")
    private int canClose;
    @SerializedName("from_lat")
    private double fromLat;
    @SerializedName("from_lon")
    private double fromLon;
    @SerializedName("to_lat")
    private double toLat;
    @SerializedName("to_lon")
    private double toLon;

    private float lat;
    private float lon;
    private int rating;

    private String id = "";

    private String cid = "";

    private String name = "";

    private String phone = "";

    private String comment = "";

    /**
     * setRequirements replaces this map reference, not its contents, and getRequirements hands out
     * the live map, so edits through it change the order.
     */
    private HashMap<Requirements, Integer> requirements = new HashMap<>();

    @SerializedName("booking_time")
    private String bookingTime = "";

    /**
     * Starts as UNKNOWN; getStatus also reports UNKNOWN if a later setStatus or deserialisation
     * stores null.
     */
    private OrderStatus status = OrderStatus.UNKNOWN;

    /**
     * Defaults to the comfort wire value, which is the same category that Category.create falls
     * back to.
     */
    private String category = Category.COMFORT.getValue();

    @SerializedName("rating_comment")
    private String ratingComment = "";

    /**
     * Kept as a string whose default is "0".
     */
    private String payment = "0";

    private String from = "";
    @SerializedName("from_porch")
    private String fromPorch = "";

    private String to = "";
    @SerializedName("to_porch")
    private String toPorch = "";

    private String sid = "";
    @SerializedName("driver_car")
    private String driverCar = "";
    @SerializedName("driver_car_number")
    private String driverCarNumber = "";
    @SerializedName("driver_name")
    private String driverName = "";
    @SerializedName("driver_phone")
    private String driverPhone = "";
    @SerializedName("driver_service")
    private String driverService = "";
    @SerializedName("driver_service_phone")
    private String driverServicePhone = "";

    private String history = "";
    @SerializedName("lp_time")
    private String lpTime = "";
    @SerializedName("seen_status")
    private String seenStatus = "";
    @SerializedName("service_comment")
    private String serviceComment = "";

    private String time = "";

    private String updated = "";

    /**
     * An empty array by default, so callers can loop over tags without a null check when the key
     * is absent.
     */
    private String[] tags = new String[0];

//    Идентификаторы активаций, привязанных к этому заказу
    private ArrayList<String> activations = new ArrayList<>();

    /**
     * The client id can be set through setCid, but the service id from getServiceId can only come
     * from deserialisation.
     */
    public String getClientId() {
        return cid;
    }

    public String getServiceId() {
        return sid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public HashMap<Requirements, Integer> getRequirements() {
        return requirements;
    }

    public void setRequirements(HashMap<Requirements, Integer> requirements) {
        this.requirements = requirements;
    }

    public String getBookingTime() {
        return bookingTime;
    }

    public void setBookingTime(String booking_time) {
        this.bookingTime = booking_time;
    }

    public OrderStatus getStatus() {
        // Maps null to UNKNOWN so callers can switch on the status without a null check.
        return status == null ? OrderStatus.UNKNOWN : status;
    }

    public void setStatus(OrderStatus status) {
        this.status = status;
    }

    @NonNull
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        // Stores null as "", so getCategory, marked non-null, still returns a string after this
        // setter.
        this.category = category == null ? "" : category;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(Address from) {
        // Copies the description, coordinates and porch; the address id, type and country code are
        // not kept. A null address throws NullPointerException.
        setFrom(from.description);
        setFromLat(from.lat);
        setFromLon(from.lon);
        setFromPorch(from.porch);
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public double getFromLat() {
        return fromLat;
    }

    public void setFromLat(double from_lat) {
        this.fromLat = from_lat;
    }

    public double getFromLon() {
        return fromLon;
    }

    public void setFromLon(double from_lon) {
        this.fromLon = from_lon;
    }

    public String getFromPorch() {
        return fromPorch;
    }

    public void setFromPorch(String from_porch) {
        this.fromPorch = from_porch;
    }

    public String getTo() {
        return to;
    }

    public void setTo(Address to) {
        // Copies the same four values as setFrom, into the destination fields.
        setTo(to.description);
        setToLat(to.lat);
        setToLon(to.lon);
        setToPorch(to.porch);
    }

    public void setTo(String to) {
        this.to = to;
    }

    public double getToLat() {
        return toLat;
    }

    public void setToLat(double to_lat) {
        this.toLat = to_lat;
    }

    public double getToLon() {
        return toLon;
    }

    public void setToLon(double to_lon) {
        this.toLon = to_lon;
    }

    public String getToPorch() {
        return toPorch;
    }

    public void setToPorch(String to_porch) {
        this.toPorch = to_porch;
    }

    public String getDriverCar() {
        return driverCar;
    }

    public String getDriverCarNumber() {
        return driverCarNumber;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public String getDriverService() {
        return driverService;
    }

    public String getDriverServicePhone() {
        return driverServicePhone;
    }

    public String getPayment() {
        return payment;
    }

    public String[] getTags() {
        return tags;
    }

    public boolean canCancelled() {
        return canCancelled == 1;
    }

    public boolean canClose() {
        return canClose == 1;
    }

    public String getHistory() {
        return this.history;
    }

    public float getLat() {
        return this.lat;
    }

    public float getLon() {
        return this.lon;
    }

    public String getLpTime() {
        return lpTime;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getRatingComment() {
        return ratingComment;
    }

    public void setRatingComment(String ratingComment) {
        this.ratingComment = ratingComment;
    }

    public String getSeenStatus() {
        return seenStatus;
    }

    public String getServiceComment() {
        return serviceComment;
    }

    public String getTime() {
        return time;
    }

    public String getUpdated() {
        return updated;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public ArrayList<String> getActivations() {
        return activations;
    }

    /**
     * Replaces the earlier ids with each activation's id, in order. The list object stays the
     * same, so a list obtained earlier from getActivations sees the change.
     */
    public void setActivations(ArrayList<OrderActivation> actvs) {
        activations.clear();
        for (OrderActivation a : actvs) {
            activations.add(a.getId());
        }
    }

    // ^-----------------------------------------------------------------------------^
    // | Определение эквивалентности заказа по номеру заказа                         |
    // ^-----------------------------------------------------------------------------^
    @Override
    public boolean equals(Object o) {
        // Two orders whose ids are both the default "" count as equal, so unsaved orders collapse
        // into one in sets or lookups.
        if (o instanceof Order)
            return id.equals(((Order) o).getOrderId());
        return false;
    }

    public String getOrderId() {
        return id;
    }

    /**
     * Uses the same id as equals, which keeps hash-based collections consistent with it.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
