/*
 * Map for picking an address. A location marker follows the map centre, and the change-location
 * listener gets the centre whenever scrolling settles. An optional callback hears when a user's
 * move starts and finishes. Lifting the finger ends the move at once unless a fling is still
 * running; in that case moveFinishPending marks it, and the scroll listener reports the finish
 * once the scroller stops.
 */
package ru.mellelia.android.client.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

import ru.mellelia.android.client.R;

public class MapAddressView extends MapView {
    private OnMapMoveCallback callback;
    private boolean moveFinishPending;

    public MapAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMap();
    }

    @Override
    protected void initMap() {
        super.initMap();
        setMultiTouchControls(true);
        // Replaces the listener set in MapView.initMap; this one also moves the marker to the new
        // centre.
        setMapListener(new MapListener() {
            @Override
            public boolean onZoom(ZoomEvent zoomEvent) {
                return true;
            }

            @Override
            public boolean onScroll(ScrollEvent scrollEvent) {
                if (getScroller().isFinished()) {
                    if (changeLocationListener != null) {
                        changeLocationListener.onChange(getMapCenter());
                    }
                    setLocationMarker(getMapCenter());
                    // A release made while the scroller ran finishes the move here.
                    if (moveFinishPending) {
                        moveFinishPending = false;
                        if (callback != null) callback.onMoveFinish();
                    }
                }
                return true;
            }
        });
    }

    public void scrollTo(double lat, double lon) {
        super.scrollTo(lat, lon);
        // The marker jumps to the target at once, while the base class animates the map there.
        iconOverlay.removeAllItems();
        setLocationMarker(new GeoPoint(lat, lon));
    }

    public boolean onTouchEvent(final MotionEvent pEvent) {
        final boolean result = super.onTouchEvent(pEvent);
        // Only the first finger going down and the last finger going up match here; other
        // pointers' actions carry different codes.
        switch (pEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clearing the flag first stops a finish left over from an earlier fling from
                // being reported after a new touch begins.
                moveFinishPending = false;
                if (callback != null) callback.onMoveStart();
                break;
            case MotionEvent.ACTION_UP:
                // A release while the scroller still runs reports its finish through onScroll,
                // once the scroller has stopped.
                moveFinishPending = !getScroller().isFinished();
                if (getScroller().isFinished() && callback != null) {
                    callback.onMoveFinish();
                }
                break;
        }

        return result;
    }

    public void setOnMoveCallback(OnMapMoveCallback callback) {
        this.callback = callback;
    }

    public interface OnMapMoveCallback {
        public void onMoveStart();

        public void onMoveFinish();
    }

    private void setLocationMarker(IGeoPoint aGeoPoint) {
        // Clearing first keeps exactly one marker on the overlay.
        iconOverlay.removeAllItems();
        OverlayItem item = new OverlayItem("", "", aGeoPoint);
        item.setMarker(getResources().getDrawable(R.drawable.ic_marker_location));
        iconOverlay.addItem(item);
        invalidate();
    }
}
