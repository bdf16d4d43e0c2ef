/*
 * Base map for the app's screens, built on the osmdroid MapView. initMap runs from the constructor
 * and is skipped in layout-editor mode. It sets the tile source, zoom 17 and a shared icon
 * overlay, and centres the map on the last known location or a fixed fallback point. It also
 * installs a scroll listener that passes the settled centre to changeLocationListener. Subclasses
 * override initMap and draw their markers into iconOverlay.
 */
package ru.mellelia.android.client.ui.view;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.AttributeSet;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.LocationUtils;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MapView extends org.osmdroid.views.MapView {

    private ResourceProxy mResourceProxy;
    /**
     * Shared with subclasses, which clear and refill it to redraw their markers; initMap adds it
     * to the overlay manager.
     */
    protected volatile ItemizedIconOverlay<OverlayItem> iconOverlay;
    protected OnChangeLocationListener changeLocationListener;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMap();
    }

    public void scrollTo(double lat, double lon) {
        getController().animateTo(new GeoPoint(lat, lon));
    }

    protected void initMap() {
        if (!isInEditMode()) {
            // Must be created before setItemizedIconOverlay, which passes it to the overlay.
            mResourceProxy = new DefaultResourceProxyImpl(getContext().getApplicationContext());
            setItemizedIconOverlay();
            setBuiltInZoomControls(false);
            setMultiTouchControls(true);
            setTilesScaledToDpi(true);
            setTileSource(getXyTileSource());
            getController().setZoom(17);
            getOverlayManager().add(iconOverlay);

            // Инициализируем начальную позицию
            Location location = LocationUtils.getLastKnownLocation((LocationManager)
                    getContext().getSystemService(Context.LOCATION_SERVICE));
            GeoPoint mGeoPoint;

            if (location != null) {
                mGeoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
            } else {
                // Если локейшен = null, ставим Москву
                mGeoPoint = new GeoPoint(55.752029, 37.617488);
            }
            getController().setCenter(mGeoPoint);
            setMapListener(new MapListener() {
                @Override
                public boolean onZoom(ZoomEvent zoomEvent) {
                    return true;
                }

                @Override
                public boolean onScroll(ScrollEvent scrollEvent) {
                    // Calls that arrive while the scroller is still animating are skipped, so the
                    // listener gets the centre where a fling or animated move comes to rest.
                    if (getScroller().isFinished() && changeLocationListener != null) {
                        changeLocationListener.onChange(getMapCenter());
                    }
                    return true;
                }
            });
        }
    }

    private XYTileSource getXyTileSource() {
        // Zoom levels 0 to 18, with 256-pixel PNG tiles spread over the listed hosts.
        return new XYTileSource("mellelia",
                ResourceProxy.string.mapnik, 0, 18, 256, ".png",
                new String[]{
                        "http://a.tiles.example/",
                        "http://b.tiles.example/",
                        "http://c.tiles.example/",
                        "http://d.tiles.example/",
                        "http://e.tiles.example/",
                        "http://f.tiles.example/",
                        "http://g.tiles.example/",
                        "http://i.tiles.example/"});
    }

    private void setItemizedIconOverlay() {
        iconOverlay = new ItemizedIconOverlay<OverlayItem>(new ArrayList<OverlayItem>(),
                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                    // Taps on a marker are consumed, while long presses are left to the map.
                    @Override
                    public boolean onItemSingleTapUp(int index, OverlayItem item) {
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int index, OverlayItem item) {
                        return false;
                    }
                }, mResourceProxy);
    }

    /**
     * Only one listener is kept: a later call replaces the earlier one, and null turns reporting
     * off.
     */
    public void setChangeLocationListener(OnChangeLocationListener listener) {
        this.changeLocationListener = listener;
    }

    public interface OnChangeLocationListener {
        public void onChange(IGeoPoint center);
    }
}
