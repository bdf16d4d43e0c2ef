package stubs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stubs.Stubs.obj;

/**
 * Stand-in for the taxi service API at BuildConfig.BASE_URL (https://m.cab-service.example/service-json/N/KEY/) and
 * for its SMS gateway (codes are printed and kept in {@link #sms()}). Paths come from client/config's "url":
 * prefix + "client/" + method. Without a session (cookie "sid" set by "code") the client's methods answer 401
 * {"status":"error","where":"auth"}; other errors answer {"status":"error","message":...}. State lives in memory.
 */
public final class Api {
    static final List<String> CATEGORIES = Arrays.asList("standard", "comfort", "business", "child", "minivan");
    static final List<String> REQUIREMENTS = Arrays.asList("no_smoking", "has_conditioner", "child_chair",
            "animal_transport", "universal", "wifi", "card", "check", "noncash", "special_number", "no_brand");
    static final String SMS_SENDER = "sms-sender.example";
    private static final String[] URLS = {"code", "activate", "drop_activation", "register", "put_order",
            "order_card", "current_orders", "cancel_order", "close_order", "options", "put_options"};
    /**
     * Activation codes the service knows: code (digits and hyphens, all that AddActivationFragment's field lets
     * in), type, title, count, auto, args (lat,lon,porch).
     */
    private static final String[][] CODES = {
            {"2024-25", "corp-noncash", "ООО «Ромашка», безналичный расчёт", "25", "0", null},
            {"2024-10", "corp-cash", "ООО «Ромашка», оплата наличными", "10", "0", null},
            {"100-1", "service", "Скидка 100 ₽ на поездку", "1", "0", null},
            {"10-10", "fixed-from", "Энск, улица Ленина, 10", "", "1", "57.0,41.0045,2"}};
    private static final long PAUSE_MILLIS = 60000;

    private final Events events;
    private final Random random = new Random();
    final Map<Integer, Client> clients = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final List<String[]> sms = new ArrayList<>();
    private int nextCid = 101, nextOrder = 1001, nextActivation = 1;
    /** What client/config answers: lp section on or off, and min_version. */
    public volatile boolean lp = true;
    public volatile String minVersion = "1.0";

    Api(Events events) {
        this.events = events;
    }

    /** A registered client of the service. */
    static final class Client {
        final int cid;
        String name, phone, code;
        Date codeSent;
        JSONObject requirements = new JSONObject();
        List<String> tariffs = new ArrayList<>(Arrays.asList("standard", "comfort"));
        final List<JSONObject> activations = new ArrayList<>();

        Client(int cid) {
            this.cid = cid;
        }
    }

    synchronized void reset() {
        clients.clear();
        sessions.clear();
        orders.clear();
        sms.clear();
        lp = true;
        minVersion = "1.0";
    }

    /** SMS sent, oldest first: {phone, sender, text}. */
    public synchronized List<String[]> sms() {
        return new ArrayList<>(sms);
    }

    /** The activation code sent by SMS to this phone (any format) and not used yet, or null. */
    public synchronized String lastCode(String phone) {
        Client c = byPhone(digits(phone));
        return c == null ? null : c.code;
    }

    /** The client registered with this phone, or 0. */
    public synchronized int cid(String phone) {
        Client c = byPhone(digits(phone));
        return c == null ? 0 : c.cid;
    }

    synchronized JSONArray orders() {
        JSONArray list = new JSONArray();
        for (JSONObject o : orders.values()) {
            list.put(o);
        }
        return list;
    }

    synchronized Stubs.Reply call(String prefix, String name, Stubs.Request r) throws JSONException {
        JSONObject p = r.params;
        Integer cid = sessions.get(r.cookie("sid"));
        if (!name.equals("config") && !Arrays.asList(URLS).contains(name)) {
            return Stubs.Reply.error(404, "Нет такого метода");
        } else if (name.equals("config")) {
            return config(prefix, cid);
        } else if (name.equals("register")) {
            return register(p.optString("name").trim(), digits(p.optString("phone")));
        } else if (name.equals("code")) {
            return code(p.optString("cid"), p.optString("code").trim());
        }
        Client c = cid == null ? null : clients.get(cid);
        if (c == null) {
            return Stubs.Reply.json(401, obj("status", "error", "where", "auth"));
        }
        if (p.has("cid") && !p.optString("cid").equals(String.valueOf(c.cid))) {
            return Stubs.Reply.error(403, "Чужой клиент");
        }
        switch (name) {
            case "options":
                return ok("options", options(c).toString());
            case "put_options":
                return putOptions(c, p);
            case "current_orders":
                JSONArray list = new JSONArray();
                List<JSONObject> own = own(c);
                for (int i = own.size() - 1; i >= 0; i--) {
                    list.put(own.get(i));
                }
                return ok("list", list);
            case "put_order":
                return putOrder(c, p);
            case "activate":
                String error = activate(c.cid, p.optString("code").trim());
                events.push(c.cid, error == null ? obj("type", "activation") : obj("type", "activation-error", "code", error));
                return ok();
            case "drop_activation":
                boolean dropped = false;
                for (Iterator<JSONObject> it = c.activations.iterator(); it.hasNext(); ) {
                    JSONObject a = it.next();
                    if (a.getString("id").equals(p.optString("id")) && a.getInt("removable") == 1) {
                        it.remove();
                        dropped = true;
                    }
                }
                events.push(c.cid, dropped ? obj("type", "activation") : obj("type", "activation-error", "code", "ER_BAD_REQUEST"));
                return ok();
        }
        JSONObject order = orders.get(p.optString("id"));
        if (order == null || order.getInt("cid") != c.cid) {
            return Stubs.Reply.error(404, "Заказ не найден");
        } else if (name.equals("order_card")) {
            return Stubs.Reply.json(order);
        } else if (name.equals("cancel_order")) {
            if (order.getInt("can_cancelled") != 1) {
                return Stubs.Reply.error(400, "Заказ уже нельзя отменить");
            }
            Dispatcher.status(order, "cancelled_user");
            events.push(c.cid, obj("type", "order_change", "oid", order.getString("id")));
            return ok();
        }
        if (!Dispatcher.ENDING.contains(order.getString("status"))) {
            return Stubs.Reply.error(400, "Заказ ещё не завершён");
        }
        int rating = p.optInt("rating", 0);
        if (rating >= 1 && rating <= 5) {
            order.put("rating", rating);
        }
        order.put("rating_comment", p.optString("comment")).put("can_close", 0).put("updated", time(new Date()));
        return ok();
    }

    private Stubs.Reply config(String prefix, Integer cid) throws JSONException {
        JSONObject url = new JSONObject();
        for (String u : URLS) {
            url.put(u, prefix + "client/" + u);
        }
        JSONObject config = obj("status", "ok", "min_version", minVersion, "url", url);
        JSONArray channel = new JSONArray();
        if (cid != null) {
            config.put("cid", cid.intValue());
            channel.put("client").put(String.valueOf(cid)).put(events.key(cid));
        }
        if (lp) {
            config.put("lp", obj("host", Stubs.LP_HOST, "order", channel));
        }
        return Stubs.Reply.json(config);
    }

    private Stubs.Reply register(String name, String phone) {
        if (name.isEmpty()) {
            return Stubs.Reply.error(400, "Укажите имя");
        } else if (phone.length() != 11) {
            return Stubs.Reply.error(400, "Укажите корректный номер телефона");
        }
        Client c = byPhone(phone);
        if (c == null) {
            c = new Client(nextCid++);
            c.phone = "+" + phone;
            clients.put(c.cid, c);
        }
        c.name = name;
        Date now = new Date();
        String sent = "pause";
        if (c.code == null || c.codeSent == null || now.getTime() - c.codeSent.getTime() >= PAUSE_MILLIS) {
            c.code = String.format(Locale.US, "%04d", random.nextInt(10000));
            c.codeSent = now;
            String text = "Ваш код активации: " + c.code;
            sms.add(new String[]{c.phone, SMS_SENDER, text});
            System.out.println("[stubs] SMS to " + c.phone + " from " + SMS_SENDER + ": " + text);
            sent = "sent";
        }
        return ok("cid", c.cid, "code", sent);
    }

    private Stubs.Reply code(String cid, String code) {
        Client c = cid.matches("\\d+") ? clients.get(Integer.valueOf(cid)) : null;
        if (c == null) {
            return Stubs.Reply.error(404, "Клиент не найден");
        } else if (c.code == null || !c.code.equals(code)) {
            return Stubs.Reply.error(400, "Неверный код активации");
        }
        c.code = null;
        String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        sessions.put(sid, c.cid);
        return ok("cid", c.cid).with("Set-Cookie", "sid=" + sid + "; Path=/");
    }

    /** The "options" string: the Gson shape of OrderOptions. */
    private JSONObject options(Client c) throws JSONException {
        return obj("name", c.name, "phone", c.phone, "pin", "",
                "requirements", obj("select", c.requirements, "available", new JSONArray(REQUIREMENTS)),
                "tariffs", obj("select", new JSONArray(c.tariffs), "available", new JSONArray(CATEGORIES)),
                "activations", new JSONArray(c.activations));
    }

    private Stubs.Reply putOptions(Client c, JSONObject p) throws JSONException {
        Object req = p.opt("requirements");
        JSONObject select = req instanceof JSONObject ? (JSONObject) req : new JSONObject(req == null ? "{}" : req.toString());
        for (Iterator<String> it = select.keys(); it.hasNext(); ) {
            if (!REQUIREMENTS.contains(it.next())) {
                return Stubs.Reply.error(400, "Неизвестное требование");
            }
        }
        JSONArray t = p.optJSONArray("tariffs");
        List<String> tariffs = new ArrayList<>();
        for (int i = 0; t != null && i < t.length(); i++) {
            String v = t.optString(i).toLowerCase(Locale.US);
            if (!CATEGORIES.contains(v)) {
                return Stubs.Reply.error(400, "Неизвестный тариф: " + t.opt(i));
            }
            tariffs.add(v);
        }
        if (tariffs.isEmpty()) {
            return Stubs.Reply.error(400, "Не выбран тариф");
        }
        if (!p.optString("name").trim().isEmpty()) {
            c.name = p.optString("name").trim();
        }
        c.requirements = select;
        c.tariffs = tariffs;
        return ok();
    }

    /**
     * Adds an activation code to the client, as the "activate" method does. Returns null, or the error code
     * that the "activation-error" event carries (ER_BAD_REQUEST, ER_EXISTS, ER_BROKEN_CODE).
     */
    public synchronized String activate(int cid, String code) throws JSONException {
        Client c = clients.get(cid);
        if (c == null || code.isEmpty()) {
            return "ER_BAD_REQUEST";
        }
        for (JSONObject a : c.activations) {
            if (a.getString("code").equalsIgnoreCase(code)) {
                return "ER_EXISTS";
            }
        }
        for (String[] k : CODES) {
            if (k[0].equalsIgnoreCase(code)) {
                JSONObject a = obj("id", String.valueOf(nextActivation++), "code", k[0], "type", k[1], "title", k[2],
                        "count", k[3], "auto", k[4], "created", time(new Date()), "need_check", 0, "removable", 1);
                if (k[5] != null) {
                    String[] ll = k[5].split(",");
                    a.put("args", obj("lat", ll[0], "lon", ll[1], "porch", ll[2]));
                }
                c.activations.add(a);
                return null;
            }
        }
        return "ER_BROKEN_CODE";
    }

    private Stubs.Reply putOrder(Client c, JSONObject p) throws JSONException {
        for (JSONObject o : own(c)) {
            if (!Dispatcher.ENDING.contains(o.getString("status"))) {
                return orderError("ORDER_EXISTS", "У вас уже есть активный заказ");
            }
        }
        JSONObject client = p.optJSONObject("client"), from = p.optJSONObject("from"), to = p.optJSONObject("to");
        JSONObject requirement = p.optJSONObject("requirement"), messenger = p.optJSONObject("messenger");
        String category = messenger == null ? "" : messenger.optString("category");
        Date booking = booking(p.optString("booking_time"));
        if (client == null || client.optString("name").trim().isEmpty()) {
            return orderError("BROKEN_CLIENT_NAME", "Не указано имя");
        } else if (digits(client.optString("phone")).length() != 11) {
            return orderError("BROKEN_CLIENT_PHONE", "Неверный номер телефона");
        } else if (!place(from) || (to != null && !place(to))) {
            return orderError("BROKEN_FROM_TO", "Неверный адрес подачи или назначения");
        } else if (booking == null) {
            return orderError("BROKEN_BOOKING_TIME", "Неверное время подачи");
        } else if (!CATEGORIES.contains(category)) {
            return orderError("BROKEN_CATEGORIES", "Неизвестный тариф");
        }
        JSONObject requirements = requirement == null ? new JSONObject() : requirement;
        for (Iterator<String> it = requirements.keys(); it.hasNext(); ) {
            if (!REQUIREMENTS.contains(it.next())) {
                return orderError("BROKEN_REQUIREMENTS", "Неизвестное требование");
            }
        }
        JSONArray activations = new JSONArray(), asked = p.optJSONArray("activations");
        for (JSONObject a : c.activations) {
            for (int i = 0; asked != null && i < asked.length(); i++) {
                if (a.getString("id").equals(asked.optString(i))) {
                    activations.put(a.getString("id"));
                }
            }
        }
        String id = String.valueOf(nextOrder++), now = time(new Date());
        JSONObject o = obj("id", id, "cid", String.valueOf(c.cid), "sid", "", "name", client.optString("name").trim(),
                "phone", client.optString("phone"), "comment", client.optString("comment"),
                "requirements", requirements, "booking_time", time(booking), "category", category,
                "from", from.optString("address"), "from_lat", from.optDouble("lat"), "from_lon", from.optDouble("lon"),
                "from_porch", from.optString("porch"), "to", to == null ? "" : to.optString("address"),
                "to_lat", to == null ? 0 : to.optDouble("lat"), "to_lon", to == null ? 0 : to.optDouble("lon"),
                "to_porch", to == null ? "" : to.optString("porch"), "rating", 0, "rating_comment", "", "payment", "0",
                "driver_name", "", "driver_car", "", "driver_car_color", "", "driver_car_number", "", "driver_phone", "",
                "driver_service", "", "driver_service_phone", "", "lat", 0, "lon", 0, "history", "", "lp_time", "",
                "seen_status", "", "service_comment", "", "time", now, "updated", now, "tags", new JSONArray(),
                "activations", activations);
        Dispatcher.status(o, "request");
        orders.put(id, o);
        events.push(c.cid, obj("type", "order_change", "oid", id));
        return ok("id", id);
    }

    private static boolean place(JSONObject p) {
        return p != null && !p.optString("address").trim().isEmpty() && p.optDouble("lat", 0) != 0 && p.optDouble("lon", 0) != 0;
    }

    /** "+N" minutes from now, or "yyyy-MM-dd HH:mm:ssZ" (TimePickerFragment); null if neither. */
    private static Date booking(String s) {
        if (s.matches("\\+\\d{1,4}")) {
            return new Date(new Date().getTime() + 60000L * Integer.parseInt(s.substring(1)));
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The time format OrderHelper.getBookingTime parses. */
    static String time(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).format(d);
    }

    List<JSONObject> own(Client c) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : orders.values()) {
            if (o.getInt("cid") == c.cid) {
                list.add(o);
            }
        }
        return list;
    }

    private Client byPhone(String digits) {
        for (Client c : clients.values()) {
            if (c.phone.equals("+" + digits)) {
                return c;
            }
        }
        return null;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static Stubs.Reply orderError(String code, String message) {
        return Stubs.Reply.json(400, obj("status", "error", "code", code, "message", message));
    }

    private static Stubs.Reply ok(Object... kv) {
        JSONObject o = obj(kv);
        try {
            o.put("status", "ok");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return Stubs.Reply.json(o);
    }
}
