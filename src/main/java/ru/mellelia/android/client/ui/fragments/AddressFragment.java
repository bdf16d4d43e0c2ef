/*
 * Lets the user choose a pickup address by moving a map, turning the map centre into readable
 * addresses through reverse geocoding with MelleliaGeo.back. loadAddress starts location tracking,
 * which onPause stops. It scrolls to the order's saved pickup point when both coordinates are
 * non-zero, and otherwise to the last GPS fix. Each geocoding reply refills a queue of full
 * addresses; the first is shown, and tapping the address text moves through the rest. nextStep
 * writes the chosen description and the exact map centre into the shared order and into
 * preferences. Map drag callbacks hide and show the controls, and onChange geocodes again only
 * after a real move.
 */
package ru.mellelia.android.client.ui.fragments;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.Address;
import ru.mellelia.android.client.api.beans.Command;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.callback.ApiCallback;
import ru.mellelia.android.client.api.helper.MelleliaGeo;
import ru.mellelia.android.client.api.preference.PreferenceManager;
import ru.mellelia.android.client.beans.Events;
import ru.mellelia.android.client.helper.LocationHelper;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.ui.fragments.base.ApiRequestFragment;
import ru.mellelia.android.client.ui.view.MapAddressView;
import ru.mellelia.android.client.ui.view.MapCircleView;
import ru.mellelia.android.client.ui.view.MapView;
import ru.mellelia.android.client.utils.Dialogs;

public class AddressFragment extends ApiRequestFragment
        implements MapView.OnChangeLocationListener, MapAddressView.OnMapMoveCallback {

    private static final String TAG = AddressFragment.class.getSimpleName();

    /**
     * onChange skips geocoding when the new centre is closer than this to the last geocoded
     * centre: a 3 m drift is ignored, a 6 m move sends a request.
     */
    private static final double MIN_DISTANCE_TO_UPDATE = 5f; // meters

    /**
     * Fields below hold view references that initView fills from the layout.
     */
    private MapAddressView mapView;
    private MapCircleView circleView;
    private TextView addressView;

    private ImageButton locationMove;
    private ImageButton locationRestart;

    // address and current address view description
    private Address mAddress;

    // list of all addresses for current location
    private LinkedList<Address> addressesList = new LinkedList<>();

    /**
     * Used only to delay showing the circle overlay after a drag ends.
     */
    private Handler handler = new Handler();
    /**
     * Last map centre sent for geocoding, the reference point for the minimum-distance check in
     * onChange.
     */
    private Location lastLocation;

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, because onPause stops the location helper.
        loadAddress();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocationHelper.getInstance(mContext).stop();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_address;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        mapView = (MapAddressView) view.findViewById(R.id.map_view);
        mapView.setChangeLocationListener(this);
        mapView.setOnMoveCallback(this);

        circleView = (MapCircleView) view.findViewById(R.id.map_circle_view);
        addressView = (TextView) view.findViewById(R.id.address);

        locationMove = (ImageButton) view.findViewById(R.id.location_move);
        locationMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the first address resolves there is no point to return to.
                if (mAddress != null) {
                    mapView.scrollTo(mAddress.lat, mAddress.lon);
                }
            }
        });

        locationRestart = (ImageButton) view.findViewById(R.id.location_restart);
        locationRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadAddress();
            }
        });

        Button choiceLocation = (Button) view.findViewById(R.id.choise_location);
        choiceLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.viewNextFragment(Events.onGetUserData);
            }
        });

        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a lookup is running. Otherwise each tap shows the next
                // queued address, and an empty queue starts a fresh lookup. With three addresses
                // in a reply, the first is shown at once, two taps show the other two, and a third
                // tap reloads.
                if (!backgroundProcesses.contains(PROCESS_GET_ADDRESS)) {
                    if (addressesList.size() != 0) {
                        mAddress = addressesList.poll();
                        onGetAddress();
                    } else {
                        loadAddress();
                    }
                }
            }
        });
    }

    @Override
    protected void nextStep() {
        // Without a resolved address the step does not advance.
        if (mAddress != null) {
            // Coordinates come from the map centre, not from the address, so the order keeps the
            // exact pin while the description names the nearest resolved address.
            IGeoPoint point = mapView.getMapCenter();

            Order order = OrderManager.getInstance().getOrder();
            order.setFrom(mAddress.description);
            order.setFromLat(point.getLatitude());
            order.setFromLon(point.getLongitude());

            PreferenceManager.INSTANCE.putAddress(mContext, mAddress);

            super.nextStep();
        }
    }

    private void onGetAddress() {
        addressView.setText(getAddressDescription());
        // Ends the progress state that loadAddress started, which lets address taps work again.
        stopHttpProgress(PROCESS_GET_ADDRESS);
    }

    private String getAddressDescription() {
        String addressDescription = "";
        if (mAddress != null && mapView != null) {
            IGeoPoint mapCenter = mapView.getMapCenter();
            // Distance between the resolved address point and the current map centre, used to
            // qualify the street text.
            double distance = LocationHelper.getDistanceInMeters(
                    getLocation(mAddress.lat, mAddress.lon),
                    getLocation(mapCenter.getLatitude(), mapCenter.getLongitude()));

            addressDescription = mAddress.getStreet();
            // Under 50 m the street is shown alone. From 50 m to under 500 m the whole metres are
            // appended, so 123.7 m shows as 123. From 500 m it shows kilometres to one decimal, so
            // 2340 m shows as 2.3. String.format uses the default locale, so the decimal separator
            // can differ.
            if (!(distance < 50)) {
                if (distance < 500) {
                    addressDescription =
                            String.format("около %s (~%dм)", addressDescription, (int) distance);
                } else {
                    addressDescription =
                            String.format("около %s (~%.1fкм)", addressDescription, distance / 1000);
                }
            }
        }

        return addressDescription;
    }

    private void loadAddress() {
        // The PROCESS_GET_ADDRESS flag blocks the address-text taps until onGetAddress clears it.
        startHttpProgress(PROCESS_GET_ADDRESS);

        checkGpsEnabled();
        LocationHelper.getInstance(mContext).start();

        Order order = OrderManager.getInstance().getOrder();
        // Zero in either coordinate counts as no saved pickup point, and the last GPS fix is used
        // instead.
        if (order.getFromLat() != 0 && order.getFromLon() != 0) {
            handleLocation(getLocation(order.getFromLat(), order.getFromLon()));
        } else {
            LocationHelper.getInstance(mContext).getLastGPSLocation(new LocationHelper.Callback() {
                @Override
                public void onLocationChanged(Location loc) {
                    handleLocation(loc);
                }
            });
        }
    }

    private void handleLocation(final Location loc) {
        mapView.scrollTo(loc.getLatitude(), loc.getLongitude());
        getAddressFromLocation(loc);
    }

    private void checkGpsEnabled() {
        if (!((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Dialogs.viewGpsEnabled(mContext);
        }
    }

    /**
     * Get address from location.
     */
    private void getAddressFromLocation(final Location location) {
        // Replies are applied only while the fragment still exists and is added, so views and
        // getString are not used after it is detached.
        final WeakReference<Fragment> weakFragment = new WeakReference<Fragment>(this);

        MelleliaGeo.back(mContext, location, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                if (weakFragment.get() != null && weakFragment.get().isAdded()) {
                    try {
                        // The queue is rebuilt from each successful reply, so it only holds
                        // addresses for the latest location.
                        addressesList.clear();

                        JSONArray jsonArray = responseObject.getJSONArray("list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each element of "list" is itself a JSON array. Entries that parse to
                            // null or are not full addresses are dropped.
                            JSONArray jsonAddress = (JSONArray) jsonArray.get(i);
                            Address address = Address.getFromJsonArray(jsonAddress);

                            if (address != null && address.isFullAddress()) {
                                addressesList.add(address);
                            }
                        }

                        // If no full address came back, the previous address and text stay as they
                        // were.
                        if (addressesList.size() != 0) {
                            mAddress = addressesList.poll();
                            onGetAddress();
                        }

                    } catch (JSONException e) {
                        // A malformed reply restarts the whole lookup, including the GPS check and
                        // the choice of starting point.
                        loadAddress();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable ex, String errorDescription) {
                if (weakFragment.get() != null && weakFragment.get().isAdded()) {
                    // Falls back to the generic geocoding message when the server gives a null or
                    // empty description.
                    String error = errorDescription != null && !"".equals(errorDescription) ?
                            errorDescription : getString(R.string.error_geocoding);
                    Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
                    // On failure the same location is requested again after the postDelayed delay.
                    // There is no retry limit while the fragment stays added.
                    postDelayed(new Command() {
                        @Override
                        public void execute() {
                            getAddressFromLocation(location);
                        }
                    });
                }
            }
        });
    }

    @Override
    public synchronized void onChange(IGeoPoint point) {
        Location location = getLocation(point.getLatitude(), point.getLongitude());

        if (lastLocation == null || !(LocationHelper.getDistanceInMeters(location, lastLocation) < MIN_DISTANCE_TO_UPDATE)) {
            lastLocation = location;
            getAddressFromLocation(location);
        }
    }

    private Location getLocation(double latitude, double longitude) {
        // The provider name only labels the Location; it is used here just to hold coordinates for
        // distance calculations.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Override
    public void onMoveStart() {
        // Controls and the circle overlay stay hidden while the map is being dragged.
        locationMove.setVisibility(View.GONE);
        locationRestart.setVisibility(View.GONE);
        circleView.hide();
    }

    @Override
    public void onMoveFinish() {
        locationMove.setVisibility(View.VISIBLE);
        locationRestart.setVisibility(View.VISIBLE);
        // Clearing pending posts makes the circle reappear 500 ms after the last drag ends, not
        // after an earlier one.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                circleView.show();
            }
        }, 500);
    }
}
