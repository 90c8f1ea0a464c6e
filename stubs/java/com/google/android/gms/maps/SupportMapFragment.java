// Stand-in for Google Maps (com.google.android.gms.maps.SupportMapFragment), written from the app's
// callers. Its view is a plain panel listing the camera target and each marker's title as text;
// tapping a marker's text fires the info-window listener, and dragging the panel pans the camera.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private LinearLayout panel;
    private float lastX, lastY;
    private boolean dragging;

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        panel = new LinearLayout(inflater.getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xFFE8E4DA);
        panel.setOnTouchListener((v, e) -> drag(e));
        map.onChange = this::render;
        render();
        return panel;
    }

    /** Pans by the finger's movement, about 256 px per 360 degrees at zoom 0. */
    private boolean drag(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = e.getX();
                lastY = e.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                CameraPosition c = map.getCameraPosition();
                double scale = 360 / (256 * Math.pow(2, c.zoom));
                // Latitude and longitude go through here without limits, because the stub LatLng
                // neither clamps nor wraps; the library's LatLng clamps latitude to -90..90 and
                // wraps longitude into -180..180. Each step here is also a straight move in
                // degrees, with no Mercator projection as the library's map uses.
                LatLng t = new LatLng(c.target.latitude + (e.getY() - lastY) * scale,
                        c.target.longitude - (e.getX() - lastX) * scale);
                map.moveTo(new CameraPosition(t, c.zoom),
                        dragging ? 0 : GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
                dragging = true;
                lastX = e.getX();
                lastY = e.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) map.cameraIdle();
                dragging = false;
                break;
        }
        return true;
    }

    private void render() {
        if (panel == null) return;
        panel.removeAllViews();
        addText(map.getCameraPosition().target.toString());
        for (final Marker marker : map.markers) {
            addText(marker.getTitle()).setOnClickListener(v -> {
                if (map.infoWindowClick != null) map.infoWindowClick.onInfoWindowClick(marker);
            });
        }
    }

    private TextView addText(String text) {
        TextView view = new TextView(panel.getContext());
        view.setText(text);
        view.setTextColor(0xFF000000);
        view.setPadding(16, 16, 16, 16);
        panel.addView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.onChange = null;
        panel = null;
    }
}
