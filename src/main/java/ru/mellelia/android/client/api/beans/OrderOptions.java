/*
 * Holds an order's options as Gson parses them from a JSON string: pickup address, name, phone,
 * pin, requirement choices, tariff categories and activations. getOptionsFromJson is the entry
 * point, and the getters then expose the nested holder objects flatly. getRequirements and
 * getTariffs read the chosen sets, while the getAvailable methods read what may be offered.
 * Activations are kept as one list, which the auto and non-auto getters split by isAuto.
 */
package ru.mellelia.android.client.api.beans;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderOptions implements Serializable {

    private OptionAddress from;
    /**
     * These empty defaults remain when Gson finds no matching key, because Gson runs the implicit
     * no-arg constructor before filling fields.
     */
    private String name = "";
    private String phone = "";
    private String pin = "";
    private OrderRequirements requirements = new OrderRequirements();
    private OrderTariffs tariffs = new OrderTariffs();
    private ArrayList<OrderActivation> activations =  new ArrayList<>();

    /**
     * Returns null when the JSON has no string under "options", because the JSONException is
     * caught; otherwise the whole string is handed to Gson.
     */
    public static OrderOptions getOptionsFromJson(JSONObject json) {
        OrderOptions result = null;
        try {
            String options = json.getString("options");
            Gson gson = new Gson();
            result = gson.fromJson(options, OrderOptions.class);
        } catch (JSONException ex) { }
        return result;
    }

    /**
     * Builds a new list of the activations whose isAuto is false, in their original order;
     * together with getAutoActivations it places every activation in exactly one list.
     */
    public ArrayList<OrderActivation> getNoAutoActivations() {
        ArrayList<OrderActivation> result = new ArrayList<>();
        for (OrderActivation activation : getActivations()) {
            if (!activation.isAuto()) {
                result.add(activation);
            }
        }
        return result;
    }

    public ArrayList<OrderActivation> getActivations() {
        return this.activations;
    }

    public ArrayList<OrderActivation> getAutoActivations() {
        ArrayList<OrderActivation> result = new ArrayList<>();
        for (OrderActivation activation : getActivations()) {
            if (activation.isAuto()) {
                result.add(activation);
            }
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String value) {
        this.phone = value;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String value) {
        this.pin = value;
    }

    /**
     * Converts the stored address into an Address of the full type. Any exception yields null
     * instead, including the null-pointer one when no address was set or parsed.
     */
    public Address getFrom() {
        Address addr = null;
        try {
            addr = new Address(from.address, from.lat, from.lon, from.porch, from.lang, Address.TYPE_ADDRESS_FULL);
        } catch (Exception ignored) { }
        return addr;
    }

    public void setFrom(OptionAddress value) {
        this.from = value;
    }

    /**
     * Returns the holder's own map rather than a copy, so changes made by callers alter these
     * options.
     */
    public HashMap<Requirements, Integer> getRequirements() {
        return this.requirements.select;
    }

    public void setRequirements(OrderRequirements value) {
        requirements = value;
    }

    public ArrayList<Requirements> getAvailableRequirements() {
        return this.requirements.available;
    }

    public ArrayList<Category> getAvailableCategory() {
        return this.tariffs.available;
    }

    public ArrayList<Category> getTariffs() {
        return this.tariffs.select;
    }

    public void setTariffs(OrderTariffs value) {
        this.tariffs = value;
    }

    private class OptionAddress implements Serializable {
        public String address;
        public double lat;
        public double lon;
        public String lang;
        public String porch;
    }

    public class OrderRequirements implements Serializable {
        private HashMap<Requirements, Integer> select = new HashMap<>();
        private ArrayList<Requirements> available = new ArrayList<>();
    }

    public class OrderTariffs implements Serializable {
        private ArrayList<Category> select = new ArrayList<>();
        private ArrayList<Category> available = new ArrayList<>();
    }

}
