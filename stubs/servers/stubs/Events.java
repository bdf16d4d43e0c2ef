package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the long-polling server at https://lp.cab-service.example/event (LongPoolingManager). A request
 * {"time":"T","events":[["client","CID","KEY"]]} (the channel is config's lp.order) is held until an event for
 * that client newer than T arrives, or {@link #holdMillis} pass. Answer: {"time":NOW,"min_time":T,"events":[[TIME,
 * {"type":...}],...]}; T "0" means "from now on". A cursor T ahead of the server's clock (the server lost its
 * events, see {@link #restartClock()}) is answered at once, so that min_time &gt; time (LongPoolingReceiver's
 * invalid timestamp). Times are event numbers.
 */
public final class Events {
    private static final int KEEP = 100;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition changed = lock.newCondition();
    private final Map<Integer, List<Object[]>> queues = new HashMap<>();
    private final Map<Integer, String> keys = new HashMap<>();
    private final Map<Integer, Integer> held = new HashMap<>();
    private int clock;
    private boolean open = true;
    /** How long a request without events is held. */
    public volatile long holdMillis = 5000;

    /** Queues events for the client (answered together) and wakes its held request; returns the last one's time. */
    public int push(int cid, JSONObject... events) {
        lock.lock();
        try {
            List<Object[]> q = queues.get(cid);
            if (q == null) {
                queues.put(cid, q = new ArrayList<>());
            }
            for (JSONObject event : events) {
                q.add(new Object[]{++clock, event});
            }
            while (q.size() > KEEP) {
                q.remove(0);
            }
            changed.signalAll();
            return clock;
        } finally {
            lock.unlock();
        }
    }

    /** Waits up to millis until a long-poll request of this client is held; true if one is. */
    public boolean awaitListener(int cid, long millis) throws InterruptedException {
        lock.lock();
        try {
            long nanos = TimeUnit.MILLISECONDS.toNanos(millis);
            while (!held.containsKey(cid) && nanos > 0) {
                nanos = changed.awaitNanos(nanos);
            }
            return held.containsKey(cid);
        } finally {
            lock.unlock();
        }
    }

    /** The long-polling server lost its events and its clock restarts: held cursors are now ahead of it. */
    public void restartClock() {
        lock.lock();
        try {
            clock = 0;
            queues.clear();
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /** The channel key config hands to this client. */
    String key(int cid) {
        lock.lock();
        try {
            if (!keys.containsKey(cid)) {
                keys.put(cid, UUID.randomUUID().toString().replace("-", ""));
            }
            return keys.get(cid);
        } finally {
            lock.unlock();
        }
    }

    JSONObject poll(JSONObject request) throws JSONException, InterruptedException {
        int since;
        try {
            since = Integer.parseInt(request.optString("time", "0"));
        } catch (NumberFormatException e) {
            since = 0;
        }
        lock.lock();
        try {
            Set<Integer> cids = new HashSet<>();
            JSONArray channels = request.optJSONArray("events");
            for (int i = 0; channels != null && i < channels.length(); i++) {
                JSONArray c = channels.optJSONArray(i);
                if (c != null && c.length() >= 3 && "client".equals(c.optString(0)) && c.optString(1).matches("\\d+")
                        && c.optString(2).equals(keys.get(Integer.valueOf(c.optString(1))))) {
                    cids.add(Integer.valueOf(c.optString(1)));
                }
            }
            int from = since == 0 ? clock : since;
            if (since <= clock) {
                for (int cid : cids) {
                    held.put(cid, held.containsKey(cid) ? held.get(cid) + 1 : 1);
                }
                changed.signalAll();
                try {
                    long nanos = TimeUnit.MILLISECONDS.toNanos(holdMillis);
                    while (open && nanos > 0 && since <= clock && collect(cids, from).length() == 0) {
                        nanos = changed.awaitNanos(nanos);
                    }
                } finally {
                    for (int cid : cids) {
                        int n = held.remove(cid) - 1;
                        if (n > 0) {
                            held.put(cid, n);
                        }
                    }
                }
            }
            JSONArray events = since <= clock ? collect(cids, from) : new JSONArray();
            return new JSONObject().put("time", clock).put("min_time", since).put("events", events);
        } finally {
            lock.unlock();
        }
    }

    private JSONArray collect(Set<Integer> cids, int from) {
        JSONArray result = new JSONArray();
        for (int cid : cids) {
            List<Object[]> q = queues.get(cid);
            for (int i = 0; q != null && i < q.size(); i++) {
                if ((Integer) q.get(i)[0] > from) {
                    result.put(new JSONArray().put(q.get(i)[0]).put(q.get(i)[1]));
                }
            }
        }
        return result;
    }

    void open() {
        lock.lock();
        open = true;
        lock.unlock();
    }

    /** Held requests answer at once (the servers stop). */
    void close() {
        lock.lock();
        try {
            open = false;
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /** Forgets events and channel keys; the clock goes on, so cursors stay valid. */
    void reset() {
        lock.lock();
        try {
            queues.clear();
            keys.clear();
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
