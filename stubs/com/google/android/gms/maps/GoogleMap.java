// Plain stand-in for the Google Maps Android API class GoogleMap (a flat drawing, not a renderer).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Projection (linear in both axes, plain-carree): with s = 256 * 2^zoom / 360 pixels per degree
 * and a view of w x h pixels, a point is drawn at x = w/2 + (lng - target.lng) * s,
 * y = h/2 - (lat - target.lat) * s. A marker's icon is centred there; its hit area is the icon
 * rectangle (40 x 40 px without an icon). The view size is 1080 x 1584 until it is laid out.
 */
public class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private final Marker[] open = new Marker[1];
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private float minZoom = 2, maxZoom = 21;
    private boolean myLocationEnabled;
    private InfoWindowAdapter adapter;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationButtonClickListener myLocationListener;
    View view;

    GoogleMap() {
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Centres on the bounds; zoom is the larger one that fits both spans in the padded view. */
    public void moveCamera(CameraUpdate update) {
        // Before layout this fits the bounds into 1080 x 1584; the real API throws
        // IllegalStateException for a bounds update on a map that has not been laid out.
        LatLngBounds b = update.bounds;
        double w = Math.max(1, width() - 2 * update.padding);
        double h = Math.max(1, height() - 2 * update.padding);
        double lngSpan = Math.abs(b.northeast.longitude - b.southwest.longitude);
        double latSpan = Math.abs(b.northeast.latitude - b.southwest.latitude);
        double zoom = Math.min(log2(w * 360 / (256 * lngSpan)), log2(h * 360 / (256 * latSpan)));
        setCamera(b.getCenter(), (float) zoom);
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        maxZoom = Math.max(maxZoom, zoom);
        setCamera(camera.target, camera.zoom);
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        minZoom = Math.min(minZoom, zoom);
        setCamera(camera.target, camera.zoom);
    }

    public void clear() {
        markers.clear();
        open[0] = null;
        redraw();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, open, this::redraw);
        markers.add(marker);
        redraw();
        return marker;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        redraw();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationListener = listener;
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    private void setCamera(LatLng target, float zoom) {
        camera = CameraPosition.fromLatLngZoom(target, Math.max(minZoom, Math.min(maxZoom, zoom)));
        redraw();
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }

    private int width() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : 1080;
    }

    private int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : 1584;
    }

    private static Bitmap bitmap(Marker m) {
        return m.getIcon() == null ? null : m.getIcon().getBitmap();
    }

    private RectF iconRect(Marker m) {
        double s = 256 * Math.pow(2, camera.zoom) / 360;
        // The icon is centred on the position; real markers default to an anchor at the middle of
        // the icon's bottom edge.
        float x = (float) (width() / 2.0 + (m.getPosition().longitude - camera.target.longitude) * s);
        float y = (float) (height() / 2.0 - (m.getPosition().latitude - camera.target.latitude) * s);
        Bitmap b = bitmap(m);
        float hw = b == null ? 20 : b.getWidth() / 2f, hh = b == null ? 20 : b.getHeight() / 2f;
        return new RectF(x - hw, y - hh, x + hw, y + hh);
    }

    /** The my-location button: a 40 dp square, 8 dp from the top-right corner. */
    private RectF buttonRect() {
        float d = view.getResources().getDisplayMetrics().density, w = width();
        return new RectF(w - 48 * d, 8 * d, w - 8 * d, 48 * d);
    }

    private boolean buttonShown() {
        return myLocationEnabled && uiSettings.isMyLocationButtonEnabled();
    }

    private void tap(float x, float y) {
        if (buttonShown() && buttonRect().contains(x, y)) {
            if (myLocationListener != null) {
                // The listener's return value is ignored; in the real map a false return moves the
                // camera to the device location.
                myLocationListener.onMyLocationButtonClick();
            }
            return;
        }
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (iconRect(m).contains(x, y)) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(m)) {
                    // Only the info window opens; the real default also moves the camera to the
                    // marker.
                    m.showInfoWindow();
                }
                return;
            }
        }
        if (open[0] != null) {
            open[0].hideInfoWindow();
        }
    }

    final class PlainView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PlainView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas c) {
            c.drawColor(0xFFEEEAE2);
            for (Marker m : markers) {
                Bitmap b = bitmap(m);
                paint.setColor(Color.RED);
                if (b != null) {
                    c.drawBitmap(b, null, iconRect(m), null);
                } else {
                    c.drawOval(iconRect(m), paint);
                }
            }
            if (buttonShown()) {
                paint.setColor(Color.GRAY);
                c.drawRect(buttonRect(), paint);
            }
            if (open[0] != null) {
                drawInfoWindow(c, open[0]);
            }
        }

        /** The adapter's view (or a title TextView) in a white rounded box just above the icon. */
        private void drawInfoWindow(Canvas c, Marker m) {
            View v = adapter == null ? null : adapter.getInfoWindow(m);
            if (v == null && adapter != null) {
                v = adapter.getInfoContents(m);
            }
            if (v == null) {
                // This fallback shows only the title, whereas the real default window also shows
                // the snippet.
                TextView t = new TextView(getContext());
                t.setText(m.getTitle());
                t.setTextColor(Color.BLACK);
                v = t;
            }
            v.measure(MeasureSpec.makeMeasureSpec(width(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height(), MeasureSpec.AT_MOST));
            int vw = v.getMeasuredWidth(), vh = v.getMeasuredHeight();
            v.layout(0, 0, vw, vh);
            RectF icon = iconRect(m);
            float pad = 8 * getResources().getDisplayMetrics().density, left = icon.centerX() - vw / 2f;
            paint.setColor(Color.WHITE);
            c.drawRoundRect(new RectF(left - pad, icon.top - vh - 2 * pad, left + vw + pad, icon.top),
                    pad, pad, paint);
            c.save();
            c.translate(left, icon.top - vh - pad);
            // The view is drawn live into the map canvas; the real map shows a snapshot image
            // taken when the window opens.
            v.draw(c);
            c.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Every finger lift counts as a tap, and no panning or zooming happens, whatever
            // UiSettings say.
            if (e.getAction() == MotionEvent.ACTION_UP) {
                tap(e.getX(), e.getY());
            }
            return true;
        }
    }
}
