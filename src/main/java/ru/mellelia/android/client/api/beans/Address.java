/*
 * Models a pickup or destination address, built either from a server JSON array or from an order
 * activation's arguments. Its comma-separated description is split into street and region parts,
 * and the type field decides how many trailing parts form the street: two for a full address with
 * a house number, one for a street-only address. Equality and hashing use only the description.
 */
package ru.mellelia.android.client.api.beans;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Address
 * Адрес
 */
public class Address implements Serializable {

    /**
     * Type codes as they come from the server: "s" marks a street-only address and "p" a full
     * address with a house number.
     */
    public static final String TYPE_ADDRESS_STREET = "s";
    public static final String TYPE_ADDRESS_FULL = "p";

    public String id;
    public String type;
    public String description;
    public double lat;
    public double lon;
    public String porch;
    public String countryCode;

    /**
     * A new empty address counts as street-only until a type is set.
     */
    public Address() {
        type = TYPE_ADDRESS_STREET;
    }

    public Address(String description, double lat, double lon, String porch, String countryCode, String type) {
        this.description = description;
        this.lat = lat;
        this.lon = lon;
        this.porch = porch;
        this.countryCode = countryCode;
        this.type = type;
    }

    /**
     * фабрика
     * @param array массив
     * @return Адрес
     */
    public static Address getFromJsonArray(JSONArray array) {
        // Array layout as read: 0 id, 1 type, 2 description, then optional 3 longitude and 4
        // latitude as strings (longitude comes first), then an optional 5 country code. A
        // JSONException, for example with fewer than three items or with exactly four, gives null.
        Address address = new Address();
        try {
            address.id = array.getString(0);
            address.type = array.getString(1);
            address.description = array.getString(2);
            if (array.length() > 3) {
                address.lon = Double.parseDouble(array.getString(3));
                address.lat = Double.parseDouble(array.getString(4));
                if (array.length() > 5)
                    address.countryCode = array.getString(5);
            }
        } catch (JSONException e) {
            address = null;
        }
        return address;
    }

    public static Address getFromActivation(OrderActivation activation) {
        Address address;
        try {
            // Any failure, such as null args or a missing or unparsable lat or lon, is caught and
            // gives null; a result that is not null always has the full type.
            HashMap<String, String> args = activation.getArgs();
            address = new Address();
            address.type = TYPE_ADDRESS_FULL;
            address.description = activation.getTitle();
            address.lat = Double.valueOf(args.get(OrderActivation.ARGS_LAT));
            address.lon = Double.valueOf(args.get(OrderActivation.ARGS_LON));
            address.porch = args.get(OrderActivation.ARGS_PORCH);
        } catch (Exception e) {
            address = null;
        }
        return address;
    }

    /**
     * Получаем адрес в виде улица, номер дома
     * @return адрес
     */
    public String getStreet() {
        String street = "";

        if (description != null && description.length() != 0) {
            // Example: "Moscow, Tverskaya, 7" with the full type gives "Tverskaya, 7", while
            // "Moscow, Tverskaya" with the street type gives "Tverskaya". A null or empty
            // description gives "".
            String parts[] = this.description.split(",");
            if (parts.length >= 2 && isFullAddress()) {
                street = String.format("%s, %s", parts[parts.length - 2].trim(),
                        parts[parts.length - 1].trim());
            } else
                street = parts[parts.length - 1].trim();
        }

        return street;
    }

    /**
     * Полный ли это адрес или только улица
     * @return true если адрес полный с номером дома
     */
    public boolean isFullAddress() {
        return type.equals(TYPE_ADDRESS_FULL);
    }

    /**
     * получаем адрес в виде город, регион
     * @return адрес
     */
    public String getRegion() {
        String region = "";

        if (description != null && description.length() != 0) {
            String parts[] = description.split(",");
            // The trailing parts that form the street are dropped (one part, or two for a full
            // address), and the rest are joined with ", ". Example: "Moscow, Tverskaya, 7" with
            // the full type gives "Moscow". If nothing is left, the result is "".
            int deep = 1;
            if (isFullAddress())
                deep++;
            if (parts.length > deep) {
                StringBuilder str = new StringBuilder();
                for (int i = 0; i < parts.length - deep; i++) {
                    if (i != 0)
                        str.append(", ");
                    str.append(parts[i]);
                }
                region = str.toString();
            }
        }

        return region;
    }

    // ^-----------------------------------------------------------------------------^
    // | Адреса сравниваются только по описанию                                      |
    // ^-----------------------------------------------------------------------------^
    @Override
    public boolean equals(Object o) {
        if (o instanceof Address)
            return description.equals(((Address) o).description);
        return false;
    }

    /**
     * Uses the same field as equals, so two addresses with the same text fall into one entry of a
     * hash set or map.
     */
    @Override
    public int hashCode() {
        return description.hashCode();
    }

    @Override
    public String toString() {
        return description;
    }
}
