/*
 * Stores small app values in a private SharedPreferences file and keeps a history of up to ten
 * addresses as a serialized queue in app storage. Each accessor takes a Context and reopens the
 * preferences or the file, so nothing is cached between calls and each read sees the last
 * committed write. Address changes read the whole queue with getAddresses, change it in memory and
 * write it back whole.
 */
package ru.mellelia.android.client.api.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.ArrayBlockingQueue;

import ru.mellelia.android.client.api.beans.Address;

/**
 * A single-constant enum, so INSTANCE is the one shared manager and needs no lazy creation or
 * locking.
 */
public enum PreferenceManager {

    INSTANCE;

    public static final String KEY_OID = "oid";
    public static final String KEY_LAST_ORDER = "last_order";
    public static final String KEY_CID = "cid";
    public static final String KEY_CID_REG = "cid_on_register";
    public static final String KEY_NAME = "name";
    public static final String KEY_PHONE = "phone";
    private static final String SP_NAME = "urlManager";

    /**
     * Capacity of a newly created queue and the size at which putAddress evicts; a queue read back
     * from the file keeps the capacity it was serialized with.
     */
    private final int STORED_ADDRESSES_CAPACITY = 10;
    private final String ADDRESSES_HISTORY_FILE = "addresses.history";

    public String getString(Context context, String key) {
        // Missing keys come back as an empty string, not null.
        return getString(context, key, "");
    }

    public String getString(Context context, String key, String defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, defaultValue);
    }

    public void putString(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously and blocks the calling thread until the value is stored; its
        // boolean result is ignored.
        sp.edit().putString(key, value).commit();
    }

    public Long getLong(Context context, String key) {
        // A missing key reads as 0, so callers cannot tell it from a stored zero.
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getLong(key, 0);
    }

    public void putLong(Context context, String key, Long value) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sp.edit().putLong(key, value).commit();
    }

    public void clear(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sp.edit().remove(key).commit();
    }

    public void putAddress(Context context, Address address) {
        ArrayBlockingQueue<Address> addresses = getAddresses(context);
        // An address already present, as judged by Address equality, leaves the history and the
        // file untouched.
        if (!addresses.contains(address)) {
            if (addresses.size() == STORED_ADDRESSES_CAPACITY) {
                // Drops the head, the oldest entry, because offer on a full ArrayBlockingQueue
                // returns false and the new address would be lost.
                addresses.poll();
            }
            addresses.offer(address);
            writeAddressesToStore(context, addresses);
        }
    }

    /**
     * The file is rewritten only when the address was present.
     */
    public void removeAddress(Context context, Address address) {
        ArrayBlockingQueue<Address> addresses = getAddresses(context);
        if (addresses.contains(address)) {
            addresses.remove(address);
            writeAddressesToStore(context, addresses);
        }
    }

    @SuppressWarnings("unchecked")
    public ArrayBlockingQueue<Address> getAddresses(Context context) {
        ArrayBlockingQueue<Address> result;
        ObjectInputStream input = null;
        FileInputStream fileIn = null;
        try {
            fileIn = context.openFileInput(ADDRESSES_HISTORY_FILE);
            input = new ObjectInputStream(fileIn);
            result = (ArrayBlockingQueue<Address>) input.readObject();
        } catch (Exception e) {
            // Any failure, such as no file yet, a damaged file or a changed class, yields an empty
            // queue, so callers never get null.
            result = new ArrayBlockingQueue<>(STORED_ADDRESSES_CAPACITY);
        } finally {
            // Closing the object stream closes the file; a file whose header could not be read
            // is closed by itself.
            try {
                if (input != null) {
                    input.close();
                } else if (fileIn != null) {
                    fileIn.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private void writeAddressesToStore(Context context, ArrayBlockingQueue<Address> addresses) {
        ObjectOutputStream output = null;
        try {
            // MODE_PRIVATE replaces the previous file contents, so the queue written here is the
            // whole history.
            FileOutputStream fileOut = context.openFileOutput(ADDRESSES_HISTORY_FILE, Context.MODE_PRIVATE);
            output = new ObjectOutputStream(fileOut);
            output.writeObject(addresses);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
