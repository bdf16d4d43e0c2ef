package stubs;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stubs.Stubs.obj;

/**
 * Stand-in for the dispatcher and drivers' side of the service (not rebuilt): moves an order through the statuses
 * the app knows (OrderStatus JSON names), assigns a driver and reports his position. Every move reaches the app as
 * long-polling events: "order_change" {oid}, then "order_points" {oid, time, car, lat, lon} while a driver is on
 * the way. For a person (query or form parameters; order defaults to the newest):
 * {@code curl http://127.0.0.1/stub/dispatch -d order=ID -d status=S} (also driver, car, color, number, phone, lat,
 * lon, tag, payment; --data-urlencode for Cyrillic), /stub/points (order, lat, lon), /stub/event (cid, type, code...),
 * /stub/orders, /stub/reset.
 */
public final class Dispatcher {
    /** Every status name OrderStatus reads, in the order an order goes. */
    public static final List<String> STATUSES = Arrays.asList("categories", "request", "request_waiting", "waves",
            "nocars_near", "seek", "carack_pause", "send_setcar", "confirm", "driving", "waiting", "transporting",
            "complete", "cancelled", "cancelled_user", "failed", "timeout", "error");
    static final List<String> ENDING = Arrays.asList("complete", "cancelled", "cancelled_user", "failed", "timeout", "error");
    private static final List<String> ON_THE_WAY = Arrays.asList("confirm", "driving", "waiting", "transporting");
    /** Drivers handed out in turn: name, car, colour, number, phone. */
    private static final String[][] DRIVERS = {
            {"Иван Петров", "Skoda Octavia", "белый", "А123ВС 77", "+79001112233"},
            {"Сергей Смирнов", "Kia Rio", "жёлтый", "К456МН 77", "+79004445566"},
            {"Олег Васильев", "Hyundai Solaris", "серый", "О789РТ 77", "+79007778899"}};

    private final Api api;
    private final Events events;

    Dispatcher(Api api, Events events) {
        this.api = api;
        this.events = events;
    }

    /** The newest order's id, or null. */
    public String lastOrderId() {
        synchronized (api) {
            String id = null;
            for (String k : api.orders.keySet()) {
                id = k;
            }
            return id;
        }
    }

    /** A copy of the order as order_card answers it. */
    public JSONObject order(String oid) throws JSONException {
        synchronized (api) {
            return new JSONObject(find(oid).toString());
        }
    }

    /** Moves the order to a status ("searching" = request, "assigned" = confirm, or any of STATUSES). */
    public JSONObject move(String oid, String status) throws JSONException {
        return move(oid, status, Collections.<String, String>emptyMap());
    }

    /**
     * Moves the order to a status. Extra values: driver, car, color, number, phone (the driver; a default one is
     * assigned at the first status on the way), lat, lon (his position; by default near the pickup, at it, half
     * way, at the destination), tag (status "error": tag "error:TAG"), payment (status "complete": by default a fare
     * by distance). Returns the order.
     */
    public JSONObject move(String oid, String status, Map<String, String> extra) throws JSONException {
        String s = status.equals("searching") ? "request" : status.equals("assigned") ? "confirm" : status;
        if (!STATUSES.contains(s)) {
            throw new IllegalArgumentException("Unknown status " + status + "; known: " + STATUSES);
        }
        synchronized (api) {
            JSONObject o = find(oid);
            if (extra.containsKey("driver")) {
                driver(o, extra.get("driver"), extra.get("car"), extra.get("color"), extra.get("number"), extra.get("phone"));
            } else if (o.getString("driver_name").isEmpty() && (ON_THE_WAY.contains(s) || s.equals("complete"))) {
                String[] d = DRIVERS[Integer.parseInt(o.getString("id")) % DRIVERS.length];
                driver(o, d[0], d[1], d[2], d[3], d[4]);
            }
            double fLat = o.getDouble("from_lat"), fLon = o.getDouble("from_lon");
            double tLat = o.getDouble("to_lat") == 0 ? fLat : o.getDouble("to_lat");
            double tLon = o.getDouble("to_lon") == 0 ? fLon : o.getDouble("to_lon");
            double[] at = s.equals("waiting") ? new double[]{fLat, fLon}
                    : s.equals("transporting") ? new double[]{(fLat + tLat) / 2, (fLon + tLon) / 2}
                    : s.equals("complete") ? new double[]{tLat, tLon} : new double[]{fLat + 0.008, fLon + 0.006};
            if (extra.containsKey("lat")) {
                at = new double[]{Double.parseDouble(extra.get("lat")), Double.parseDouble(extra.get("lon"))};
            }
            if (s.equals("error") && extra.containsKey("tag")) {
                o.put("tags", new JSONArray().put("error:" + extra.get("tag")));
            }
            if (s.equals("complete")) {
                long fare = 100 + Math.round(25 * Geocoder.meters(fLat, fLon, tLat, tLon) / 1000);
                o.put("payment", extra.containsKey("payment") ? extra.get("payment") : String.valueOf(fare));
            }
            status(o, s);
            JSONObject change = obj("type", "order_change", "oid", o.getString("id"));
            if (!o.getString("driver_name").isEmpty() && (ON_THE_WAY.contains(s) || s.equals("complete"))) {
                events.push(o.getInt("cid"), change, points(o, at[0], at[1]));
            } else {
                events.push(o.getInt("cid"), change);
            }
            return new JSONObject(o.toString());
        }
    }

    /** Sets the driver of the order (name, car model, car colour, car number, phone) without moving it. */
    public void driver(String oid, String name, String car, String color, String number, String phone) throws JSONException {
        synchronized (api) {
            driver(find(oid), name, car, color, number, phone);
        }
    }

    /** The driver's car is at lat, lon: an "order_points" event. */
    public void position(String oid, double lat, double lon) throws JSONException {
        synchronized (api) {
            JSONObject o = find(oid);
            events.push(o.getInt("cid"), points(o, lat, lon));
        }
    }

    /** Sends any event to a client, e.g. {"type":"http_error","code":"BROKEN_CLIENT"}. */
    public void push(int cid, JSONObject event) {
        events.push(cid, event);
    }

    /** An "http_error" event with this code (LongPoolingReceiver's ER_* values). */
    public void httpError(int cid, String code) {
        events.push(cid, obj("type", "http_error", "code", code));
    }

    /** Puts the car at lat, lon and makes the "order_points" event. */
    private static JSONObject points(JSONObject o, double lat, double lon) throws JSONException {
        o.put("lat", lat).put("lon", lon);
        return obj("type", "order_points", "oid", o.getString("id"), "time", Api.time(new Date()),
                "car", o.getString("driver_car_number"), "lat", lat, "lon", lon);
    }

    private static void driver(JSONObject o, String name, String car, String color, String number, String phone)
            throws JSONException {
        o.put("driver_name", name).put("driver_car", car == null ? "" : car).put("driver_car_color", color == null ? "" : color)
                .put("driver_car_number", number == null ? "" : number).put("driver_phone", phone == null ? "" : phone)
                .put("sid", "1").put("driver_service", "Диспетчерская Энск").put("driver_service_phone", "+79990000000");
    }

    /** Sets status and what follows from it: can_cancelled until transporting, can_close once it ends. */
    static void status(JSONObject o, String s) throws JSONException {
        boolean ending = ENDING.contains(s);
        o.put("status", s).put("can_cancelled", ending || s.equals("transporting") ? 0 : 1)
                .put("can_close", ending ? 1 : 0).put("updated", Api.time(new Date()));
    }

    private JSONObject find(String oid) {
        JSONObject o = oid == null ? null : api.orders.get(oid);
        if (o == null) {
            throw new IllegalArgumentException("No order " + oid);
        }
        return o;
    }
}
