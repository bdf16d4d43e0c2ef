/*
 * Lets the user choose the start or destination address of the current order, either from
 * addresses kept by PreferenceManager or from server lookups driven by typing. Each text change
 * goes through the TextWatcher to updateAddressesList, which either filters the last server list
 * locally or asks MelleliaGeo for a street or extra lookup. Replies land in apiCallback, which
 * either sets mAddress or rebuilds the list. Picking a partial address puts its street in the
 * field and asks for houses, while a full one goes to nextStep, which writes it into the order.
 * userEdit and canDismiss are flags shared by these paths: one marks a text change made by code,
 * the other marks that the list holds saved addresses.
 */
package ru.mellelia.android.client.ui.fragments;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.Address;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.callback.ApiCallback;
import ru.mellelia.android.client.api.helper.MelleliaGeo;
import ru.mellelia.android.client.api.preference.PreferenceManager;
import ru.mellelia.android.client.beans.Events;
import ru.mellelia.android.client.helper.LocationHelper;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.ui.fragments.base.StepFragment;
import ru.mellelia.android.client.ui.view.itemlists.AddressItem;
import ru.mellelia.android.client.ui.view.touchlistener.SwipeDismissListViewTouchListener;
import ru.mellelia.android.itemlists.ItemAdapter;
import ru.mellelia.android.itemlists.item.Item;

public class GetAddressFragment extends StepFragment {
    /**
     * Defaults to the start point, so an instance created without getInstance fills the order's
     * from address.
     */
    private Type type = Type.ADDRESS_FROM;
    private EditText addressView;
    private ListView addressList;
    /**
     * The last list returned by the server. The local filter in updateAddressesList searches only
     * this list, never the saved addresses shown first.
     */
    private ArrayList<Item> addresses = new ArrayList<>();
    /**
     * Set at the end of initView and read by apiCallback, which skips rebuilding the list once the
     * held context is gone.
     */
    private WeakReference<Context> weakReference;
    private Location lastLocation;
    /**
     * False only for the one text change made when a partial address is picked, and
     * afterTextChanged sets it back to true right after.
     */
    private boolean userEdit = true;
    /**
     * True only while the list shows saved addresses, so only those rows can be swiped away and
     * removed from preferences.
     */
    private boolean canDismiss;

    /**
     * The address picked from the list or resolved by the server. nextStep does nothing while it
     * is null, and a failed request clears it.
     */
    private Address mAddress;

    public static GetAddressFragment getInstance(Type type) {
        GetAddressFragment fragment = new GetAddressFragment();
        fragment.type = type;
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_get_address;
    }

    @Override
    protected void nextStep() {
        if (mAddress == null) {
            return;
        }

        Order order = OrderManager.getInstance().getOrder();

        switch (type) {
            case ADDRESS_FROM:
                order.setFrom(mAddress);
                break;
            case ADDRESS_TO:
                order.setTo(mAddress);
                break;
            default:
                order.setFrom(mAddress);
        }

        // The same store that loadSavedAddresses reads and that swipe dismissal removes from.
        PreferenceManager.INSTANCE.putAddress(mContext, mAddress);

        // Called only after the order holds the address, so the base step already sees it.
        super.nextStep();
    }

    @Override
    protected void initView(View view) {

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    hideKeyboard();
                    // A full address resolved by the server is taken; otherwise the step goes back.
                    if (mAddress != null && mAddress.isFullAddress()) {
                        nextStep();
                    } else {
                        mListener.viewNextFragment(Events.onBack);
                    }
                }
            }
        });

        addressView = (EditText) view.findViewById(R.id.address);
        addressView.addTextChangedListener(textWatcher);

        addressList = (ListView) view.findViewById(R.id.address_list);
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAddress = ((AddressItem) parent.getAdapter().getItem(position)).getAddress();
                if (mAddress.isFullAddress()) {
                    hideKeyboard();
                    nextStep();
                } else {
                    // Blocks the setText below from starting a new lookup; afterTextChanged only
                    // moves the cursor.
                    userEdit = false;
                    // For a street "Main St" the field becomes "Main St, ". The next keystroke
                    // then has a comma with mAddress set, so it filters the houses list locally.
                    addressView.setText(mAddress.getStreet() + ", ");
                    // The reply goes to apiCallback, which sorts by house number because mAddress
                    // is no longer null.
                    MelleliaGeo.houses(mContext, mAddress.id, apiCallback);
                }
            }
        });

        setDismissListener();
        loadSavedAddresses();

        weakReference = new WeakReference<>(mContext);
    }

    private void setDismissListener() {
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(addressList,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        return canDismiss;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        ItemAdapter adapter = (ItemAdapter) listView.getAdapter();
                        // Positions arrive in descending order, so removing the higher ones first
                        // keeps the lower indexes valid.
                        for (int position : reverseSortedPositions) {
                            AddressItem item = (AddressItem) adapter.getItem(position);
                            adapter.remove(item);
                            PreferenceManager.INSTANCE.removeAddress(mContext, item.getAddress());
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
        addressList.setOnTouchListener(touchListener);
        addressList.setOnScrollListener(touchListener.makeScrollListener());
    }

    private void loadSavedAddresses() {
        // The queue is drained with poll, leaving it empty afterwards.
        ArrayBlockingQueue<Address> list = PreferenceManager.INSTANCE.getAddresses(mContext);
        if (list.size() != 0) {
            ArrayList<Item> items = new ArrayList<>();
            Address address;
            while ((address = list.poll()) != null) {
                // Saved rows get an empty string where server rows get the typed text.
                items.add(new AddressItem(address, ""));
            }

            setAdapter(items, new AddressComparator());

            // saved addresses
            canDismiss = true;
        }
    }

    private void setAdapter(ArrayList<Item> itemList, Comparator<Item> comparator) {
        ItemAdapter adapter = new ItemAdapter(mContext, itemList);
        if (comparator != null) {
            adapter.sort(comparator);
        }
        addressList.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The last location is requested on every resume and the helper is stopped on pause.
        getLastGPSLocation();
        updateView();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocationHelper.getInstance(mContext).stop();
    }

    private void getLastGPSLocation() {
        LocationHelper.getInstance(mContext).getLastGPSLocation(new LocationHelper.Callback() {
            @Override
            public void onLocationChanged(Location location) {
                // Until this runs, lastLocation stays null. Street lookups are then sent without a
                // position, and LocationComparator treats all pairs as equal.
                lastLocation = location;
            }
        });
    }

    private void updateView() {
        // The border stays red until mAddress is a full address, and only then turns yellow.
        int backgroundId = R.drawable.text_red_border;
        if (mAddress != null && mAddress.isFullAddress()) {
            backgroundId = R.drawable.text_yellow_border;
        }
        addressView.setBackground(mContext.getResources().getDrawable(backgroundId));
    }

    private final ApiCallback apiCallback = new ApiCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            try {
                // A reply without a status field is accepted. A status other than "ok" is dropped,
                // which keeps the current list and mAddress.
                if (response.has("status") && !response.getString("status").equals("ok"))
                    return;

                String text = addressView.getText().toString();

                Comparator<Item> comparator;
                // The comparator is chosen before mAddress may be replaced below. A street lookup
                // with no address picked yet sorts by distance, and a houses or extra lookup sorts
                // by house number.
                if (mAddress == null) {
                    comparator = new LocationComparator();
                } else {
                    comparator = new AddressComparator();
                }

                addresses = new ArrayList<>();

                // A single resolved address replaces mAddress and enables next. addresses stays
                // empty, so the list shown below is cleared.
                if (response.has("addr")) {
                    mAddress = Address.getFromJsonArray(response.getJSONArray("addr"));
                    nextButton.setEnabled(true);
                } else if (response.has("list")) {
                    JSONArray list = response.getJSONArray("list");
                    Address a;
                    for (int i = 0; i < list.length(); i++) {
                        a = Address.getFromJsonArray((JSONArray) list.get(i));
                        // Entries for which getFromJsonArray returns null are skipped.
                        if (a != null) {
                            addresses.add(new AddressItem(a, text));
                        }
                    }
                }

                Context context = weakReference.get();
                if (context == null) {
                    return;
                }

                setAdapter(addresses, comparator);

                // addresses list
                canDismiss = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Throwable error, String content) {
            // With mAddress null, the next button goes back instead of advancing.
            mAddress = null;
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Typing does not clear mAddress, so the border keeps reflecting the last picked or
            // resolved address.
            updateView();
            if (userEdit) {
                updateAddressesList(s.toString());
            } else {
                // Puts the cursor after the ", " inserted by code.
                addressView.setSelection(s.length());
            }

            userEdit = true;
        }
    };

    private void updateAddressesList(String text) {
        String[] splits = text.split(",");

        // Keeps items whose description contains the whole typed text exactly as typed, case
        // included.
        if (mAddress != null && text.contains(",")) {
            ArrayList<Item> filteredList = new ArrayList<>();
            Address address;
            for (Item item : addresses) {
                address = ((AddressItem) item).getAddress();

                if (address.description.contains(text)) {
                    filteredList.add(new AddressItem(address, text));
                }
            }

            setAdapter(filteredList, new AddressComparator());

        } else if ((splits.length > 2 && splits[0].trim().length() > 0 && splits[1].trim().length() > 0 && splits[2].trim().length() > 0)) {

            // Reached only while mAddress is null or the text has no comma. "A, B, C" qualifies,
            // but "A, B, " does not: split drops the trailing empty part, and the third part " "
            // is blank after trimming.
            MelleliaGeo.extra(mContext, text, apiCallback);

        } else {

            // Every other text, including a blank one, becomes a street lookup near the last known
            // location, which may be null.
            MelleliaGeo.street(mContext, lastLocation, text, apiCallback);
        }
    }

    public enum Type {ADDRESS_FROM, ADDRESS_TO}

    /**
     * Two full addresses compare by the leading digits of the street's last comma part as a
     * number, then by the rest of that part. Any other pair compares by description.
     */
    private class AddressComparator implements Comparator<Item> {
        /**
         * Both rows must be AddressItem, or the cast throws.
         */
        @Override
        public int compare(Item lhs, Item rhs) {
            Address lAddress = ((AddressItem) lhs).getAddress();
            Address rAddress = ((AddressItem) rhs).getAddress();

            if (lAddress.isFullAddress() && rAddress.isFullAddress()) {
                String lHouse = getHouse(lAddress.getStreet());
                String rHouse = getHouse(rAddress.getStreet());

                // Integer.decode throws on an empty house string, and the catch falls through to
                // the suffix comparison. It also reads a leading zero as octal: "010" decodes to
                // 8, and "08" throws.
                try {
                    //noinspection ConstantConditions
                    int integerCompare = Integer.decode(lHouse).compareTo(Integer.decode(rHouse));
                    if (integerCompare != 0) {
                        return integerCompare;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                String lStreet = lAddress.getStreet(), rStreet = rAddress.getStreet();
                // Removes the leading digits so that only the suffix is compared. For house "12a"
                // the comparison uses "a".
                String lNotIntegers = lStreet.substring(lStreet.lastIndexOf(',') + 1).trim().substring(lHouse.length());
                String rNotIntegers = rStreet.substring(rStreet.lastIndexOf(',') + 1).trim().substring(rHouse.length());

                return lNotIntegers.compareTo(rNotIntegers);
            }

            return lAddress.description.compareTo(rAddress.description);
        }

        /**
         * Returns the leading digits of the last comma part: "Main St, 12a" gives "12", and a part
         * starting with a letter gives "".
         */
        private String getHouse(String street) {
            String[] splits = street.split(",");
            StringBuilder builder = new StringBuilder();
            String house = splits[splits.length - 1].trim();
            for (int i = 0; i < house.length(); i++) {
                String simbol = house.substring(i, i + 1);
                if ("01234567890".contains(simbol)) {
                    builder.append(simbol);
                } else {
                    break;
                }
            }
            return builder.toString();
        }
    }

    /**
     * Orders rows by distance from lastLocation. Without a location, or for rows that are not
     * AddressItem, every pair compares as equal.
     */
    private class LocationComparator implements Comparator<Item> {

        @Override
        public int compare(Item lhs, Item rhs) {
            return (lhs instanceof AddressItem && rhs instanceof AddressItem && lastLocation != null) ?
                    Double.compare(
                            getDistance(((AddressItem) lhs).getAddress()),
                            getDistance(((AddressItem) rhs).getAddress())) : 0;
        }

        private double getDistance(Address address) {
            // The provider name only labels this Location, which carries just the address
            // coordinates.
            Location addressLocation = new Location(LocationManager.GPS_PROVIDER);

            addressLocation.setLatitude(address.lat);
            addressLocation.setLongitude(address.lon);

            return LocationHelper.getDistanceInMeters(lastLocation, addressLocation);
        }
    }
}
