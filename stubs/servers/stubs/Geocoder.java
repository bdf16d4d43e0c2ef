/*
 * Reads the tab-separated file of town, street, house, lat and lon once at construction, making a
 * street per distinct "Town, Street" and placing it at the mean of its houses' coordinates,
 * rounded to six decimals. seek branches on the method name: "back" gives houses within 1000 m of
 * lat, lon, nearest first; "geostreet" gives streets whose "Town, Street" contains every
 * comma-separated word of text, sorted by distance only when lat is sent; "houses" gives every
 * house of a street id, ordered by leading number then by text; "extra" takes the last word as a
 * house prefix and answers one "addr" on an exact, case-insensitive match. Lists are cut to limit
 * (10 by default), except the "houses" list; an unknown method or street id gets a 404 error.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stubs.Stubs.obj;

/**
 * Stand-in for the geocoder at https://geo.cabs.example/seek/ (MelleliaGeo), searching stubs/addresses.tsv (town,
 * street, house, lat, lon). Every answer is {"status":"ok","list":[ADDRESS,...]} or, for "extra" that names one
 * house, {"status":"ok","addr":ADDRESS}; ADDRESS is the array Address.getFromJsonArray reads: [id, "s" (street) or
 * "p" (house), "Town, Street[, House]", "lon", "lat", "ru"].
 */
public final class Geocoder {
    /** How far "back" looks for houses, in metres. */
    private static final double NEAR = 1000;
    private final Map<String, Place> streets = new LinkedHashMap<>();
    private final List<Place> houses = new ArrayList<>();

    /** A street or a house (street: its street id). */
    private static final class Place {
        final String id, type, description, street;
        final String house;
        double lat, lon;

        Place(String id, String type, String description, String street, String house, double lat, double lon) {
            this.id = id;
            this.type = type;
            this.description = description;
            this.street = street;
            this.house = house;
            this.lat = lat;
            this.lon = lon;
        }

        JSONArray json() {
            return new JSONArray().put(id).put(type).put(description).put(String.valueOf(lon)).put(String.valueOf(lat)).put("ru");
        }
    }

    Geocoder(File data) {
        Map<String, Place> byName = new HashMap<>();
        try {
            for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t");
                if (line.startsWith("#") || f.length < 5) {
                    continue;
                }
                String key = f[0] + ", " + f[1];
                Place s = byName.get(key);
                if (s == null) {
                    byName.put(key, s = new Place("s" + (streets.size() + 1), "s", key, null, null, 0, 0));
                    streets.put(s.id, s);
                }
                double lat = Double.parseDouble(f[3]), lon = Double.parseDouble(f[4]);
                houses.add(new Place("h" + (houses.size() + 1), "p", key + ", " + f[2], s.id, f[2], lat, lon));
            }
        } catch (IOException e) {
            throw new IllegalStateException("stubs: cannot read " + data, e);
        }
        for (Place s : streets.values()) {
            List<Place> own = housesOf(s.id);
            for (Place h : own) {
                s.lat += h.lat / own.size();
                s.lon += h.lon / own.size();
            }
            s.lat = Math.round(s.lat * 1e6) / 1e6;
            s.lon = Math.round(s.lon * 1e6) / 1e6;
        }
    }

    Stubs.Reply seek(String method, JSONObject p) throws JSONException {
        int limit = p.optInt("limit", 10);
        final double lat = p.optDouble("lat", 0), lon = p.optDouble("lon", 0);
        List<Place> found = new ArrayList<>();
        String[] words = p.optString("text").toLowerCase(Locale.ROOT).split(",");
        switch (method) {
            case "back":
                for (Place h : houses) {
                    if (meters(lat, lon, h.lat, h.lon) <= NEAR) {
                        found.add(h);
                    }
                }
                byDistance(found, lat, lon);
                break;
            case "geostreet":
                for (Place s : streets.values()) {
                    if (matches(s, words)) {
                        found.add(s);
                    }
                }
                if (p.has("lat")) {
                    byDistance(found, lat, lon);
                }
                break;
            case "houses":
                if (!streets.containsKey(p.optString("id"))) {
                    return Stubs.Reply.error(404, "Улица не найдена");
                }
                found = housesOf(p.optString("id"));
                limit = found.size();
                break;
            case "extra":
                String house = words[words.length - 1].trim();
                for (Place h : houses) {
                    if (matches(streets.get(h.street), Arrays.copyOf(words, words.length - 1))
                            && h.house.toLowerCase(Locale.ROOT).startsWith(house)) {
                        if (h.house.equalsIgnoreCase(house)) {
                            return Stubs.Reply.json(obj("status", "ok", "addr", h.json()));
                        }
                        found.add(h);
                    }
                }
                break;
            default:
                return Stubs.Reply.error(404, "Нет такого метода");
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < found.size() && i < limit; i++) {
            list.put(found.get(i).json());
        }
        return Stubs.Reply.json(obj("status", "ok", "list", list));
    }

    /** Every comma-separated word of the query is part of the street's "Town, Street". */
    private static boolean matches(Place street, String[] words) {
        String d = street.description.toLowerCase(Locale.ROOT);
        for (String w : words) {
            if (!d.contains(w.trim())) {
                return false;
            }
        }
        return true;
    }

    /** Houses of a street by number: 2, 10, 12а. */
    private List<Place> housesOf(String streetId) {
        List<Place> result = new ArrayList<>();
        for (Place h : houses) {
            if (h.street.equals(streetId)) {
                result.add(h);
            }
        }
        Collections.sort(result, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                int c = Integer.compare(number(a.house), number(b.house));
                return c != 0 ? c : a.house.compareTo(b.house);
            }
        });
        return result;
    }

    private static int number(String house) {
        String d = house.replaceAll("^(\\d*).*$", "$1");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    private static void byDistance(List<Place> places, final double lat, final double lon) {
        Collections.sort(places, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return Double.compare(meters(lat, lon, a.lat, a.lon), meters(lat, lon, b.lat, b.lon));
            }
        });
    }

    /** Great-circle distance in metres. */
    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
