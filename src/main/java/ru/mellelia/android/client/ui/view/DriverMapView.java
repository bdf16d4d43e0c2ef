/*
 * Map that shows a client marker and a driver marker turned toward the driver's heading, and fits
 * the view to both points. Each setter stores its point and calls updateMarkers, which does
 * nothing until both points are known. The heading runs from the previous to the current driver
 * position, or toward the client before a previous position exists. The view swallows touches, so
 * it moves only through these setters.
 */
package ru.mellelia.android.client.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.log.DriverLogger;

public class DriverMapView extends MapView {

    private static final String TAG = DriverMapView.class.getSimpleName();

    private IGeoPoint clientPoint;
    private IGeoPoint driverPoint;
    private IGeoPoint lastDriverPoint;

    public DriverMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMultiTouchControls(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Claims every touch without passing it on, so users can't pan or zoom this map.
        return true;
    }

    public void setClientPoint(IGeoPoint client) {
        clientPoint = client;
        updateMarkers();
    }

    public void setDriverPoint(IGeoPoint driver) {
        // driver must not be null, because its coordinates are logged before anything else
        // happens.
        DriverLogger.getInstance().info(TAG, String.format("driver: %s , %s",driver.getLatitude(),driver.getLongitude()));
        if (driverPoint != null) {
            lastDriverPoint = new GeoPoint(driverPoint.getLatitude(), driverPoint.getLongitude());
        }
        driverPoint = driver;
        updateMarkers();
    }

    public void setPoints(IGeoPoint driver, IGeoPoint finish) {
        // Sets the client first, so the last redraw, in setDriverPoint, sees both new points.
        setClientPoint(finish);
        setDriverPoint(driver);
    }

    synchronized private void updateMarkers() {
        if (driverPoint == null || clientPoint == null) {
            return;
        }
        // Example: when the previous driver point lies one unit south-west of the current one,
        // getAngle returns 45 and the marker image is turned 45 degrees clockwise.
        Drawable markerDriver = rotateDrawable(R.drawable.ic_marker_driver, lastDriverPoint == null ? getAngle(driverPoint, clientPoint) : getAngle(lastDriverPoint, driverPoint));
        Drawable markerClient = getContext().getResources().getDrawable(R.drawable.ic_marker_client);

        // Removing the overlay before adding it keeps a single copy in the manager, including the
        // copy added in initMap.
        getOverlayManager().remove(iconOverlay);

        iconOverlay.removeAllItems();
        iconOverlay.addItem(getIconItem("client", "", clientPoint, markerClient));
        iconOverlay.addItem(getIconItem("driver", "", driverPoint, markerDriver));
        getOverlayManager().add(iconOverlay);

        // The box is in microdegrees, padded by 3000 (0.003 degrees) on each side, in north, east,
        // south, west order. Latitudes 55750000 and 55760000 give north 55763000, south 55747000
        // and a span of 16000.
        BoundingBoxE6 box = new BoundingBoxE6(
                Math.max(clientPoint.getLatitudeE6(), driverPoint.getLatitudeE6()) + 3000,
                Math.max(clientPoint.getLongitudeE6(), driverPoint.getLongitudeE6()) + 3000,
                Math.min(clientPoint.getLatitudeE6(), driverPoint.getLatitudeE6()) - 3000,
                Math.min(clientPoint.getLongitudeE6(), driverPoint.getLongitudeE6()) - 3000);
        getController().zoomToSpan(box.getLatitudeSpanE6(), box.getLongitudeSpanE6());
        getController().setCenter(box.getCenter());

        invalidate();
    }

    /**
     * Получение угла поворота маркера водителя по направлению от первой точки ко второй
     *
     * @return Угол поворота в градусах
     */
    private int getAngle(IGeoPoint firstPoint, IGeoPoint secondPoint) {
        double angle;

        if (firstPoint == null || secondPoint == null) {
            return 0;
        }

        double x;
        double y;

        // The result is a bearing in whole degrees, clockwise from north, with the longitude
        // change as x and the latitude change as y: north is 0, east 90 and south 180. A
        // north-west move (x=-1, y=1) gives 270+45=315, while due west takes the y==0 branch and
        // gives -90. The cast truncates toward zero.
        x = secondPoint.getLongitude() - firstPoint.getLongitude();
        y = secondPoint.getLatitude() - firstPoint.getLatitude();
        if (x == 0) {
            if (y >= 0) {
                angle = 0;
            } else {
                angle = Math.PI;
            }
        } else if (y == 0) {
            angle = x >= 0 ? Math.PI / 2.0 : -Math.PI / 2.0;
        } else {
            if (x < 0)
                angle = Math.PI + Math.PI / 2.0 - Math.atan(y / x);
            else
                angle = Math.PI / 2.0 - Math.atan(y / x);
        }

        return (int) (angle / Math.PI * 180.0);
    }

    private OverlayItem getIconItem(String title, String snippet, IGeoPoint point, Drawable marker) {
        OverlayItem result = new OverlayItem(title, snippet, point);
        result.setMarker(marker);
        return result;
    }

    private Drawable rotateDrawable(int src, int angle) {
        Resources res = getResources();
        Bitmap bmp_src = BitmapFactory.decodeResource(res, src);
        Matrix matrix = new Matrix();
        matrix.postRotate(angle, bmp_src.getWidth() / 2, bmp_src.getHeight() / 2);
        Bitmap bitmap = Bitmap.createBitmap(bmp_src, 0, 0, bmp_src.getWidth(), bmp_src.getHeight(), matrix, false);
        return new BitmapDrawable(res, bitmap);
    }

}
