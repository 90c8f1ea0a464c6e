// Stand-in for Google Maps (com.google.android.gms.maps.GoogleMap), written from the app's callers:
// it keeps the camera, the markers and the listeners, and draws nothing itself (SupportMapFragment
// shows them as text).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    final List<Marker> markers = new ArrayList<>();
    Runnable onChange;
    OnInfoWindowClickListener infoWindowClick;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private boolean myLocationEnabled;
    private OnCameraIdleListener idle;
    private OnCameraMoveStartedListener moveStarted;
    private OnCameraMoveListener move;

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        moveTo(update.position, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        cameraIdle();
    }

    /** Sets the camera; reason 0 means the move already started (a drag going on). */
    void moveTo(CameraPosition position, int reason) {
        if (reason != 0 && moveStarted != null) moveStarted.onCameraMoveStarted(reason);
        camera = position;
        if (move != null) move.onCameraMove();
        changed();
    }

    void cameraIdle() {
        if (idle != null) idle.onCameraIdle();
    }

    private void changed() {
        if (onChange != null) onChange.run();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        changed();
        return marker;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Only stores the flag, whereas Google Maps' setMyLocationEnabled throws a SecurityException
     * when the app lacks location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClick = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idle = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStarted = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        move = listener;
    }

    /** Kept for the callers; a drag here is never cancelled, so it is not called. */
    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
    }
}
