/*
 * Follows the device location until it comes within the lock radius of one message, then unlocks
 * that message. onStart checks or requests the fine location permission and registers for updates;
 * each fix in onLocationChanged refreshes the distance label, and a fix inside the radius calls
 * unlock, which stops updates and asks the messenger service in the background. The flags
 * unlocking and started are shared by these callbacks: unlocking keeps a second fix from starting
 * another attempt, and started decides whether a failed attempt resumes updates. The latest fix is
 * kept across recreation through the saved state.
 */
package com.quarano.vega.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.utils.ImageUtils;

/**
 * Opens a location-locked message. The lock point and radius are shown on a static map while the
 * device location is followed; once a fix falls inside the radius the message is unlocked and the
 * screen closes with RESULT_OK. Only fresh fixes count, not the last known location.
 */
public class GPSLocationActivity extends VegaActivity implements LocationListener {

    /**
     * Matched in onRequestPermissionsResult; results with any other request code go only to the
     * superclass.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1300;

    private MessageEntry messageEntry;
    private MessagePayload payload;
    private TextView mDistance;
    private LocationManager locationManager;
    /**
     * Latest fix, saved in onSaveInstanceState so a recreated screen can show the distance before
     * a new fix arrives.
     */
    private Location lastLocation;
    /**
     * Set when an unlock attempt starts and cleared only when that attempt fails.
     */
    private boolean unlocking = false;
    /**
     * True between onStart and onStop, so a failed unlock re-registers for updates only while the
     * screen is visible.
     */
    private boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_location);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        messageEntry = (MessageEntry) getIntent().getSerializableExtra(ChatActivityUtils.KEY_MESSAGE_ENTRY);
        payload = messageEntry.getOrParseMessagePayload();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mDistance = findViewById(R.id.distance);

        // The same static map as the message bubble: lock point at the centre, marked A.
        String point = payload.getGpsLockLatitude() + "," + payload.getGpsLockLongitude();
        ImageUtils.setImageUrl("https://maps.google.com/maps/api/staticmap?center=" + point
                + "&zoom=15&size=350x300&sensor=false&scale=2&markers=color:red%7Clabel:A%7C" + point,
                (ImageView) findViewById(R.id.imageView));
        ((TextView) findViewById(R.id.GPSLockRadius)).setText(getString(R.string.lock_radius_label,
                payload.getGpsLockRadius().intValue()));

        // A restored fix only redraws the distance; it never calls unlock, even if it lay inside
        // the radius.
        if (savedInstanceState != null) {
            lastLocation = savedInstanceState.getParcelable(ChatActivityUtils.KEY_LOCATION);
            if (lastLocation != null) {
                showDistance(distanceTo(lastLocation));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        // Registration happens on every onStart because onStop removes all updates.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_LOCATION_PERMISSION) {
            return;
        }
        // Without the location there is no way to unlock, so a denial closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        } else {
            finish();
        }
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // Each enabled provider is registered, so either may deliver fixes, every 1000 ms with no
        // minimum movement; if neither is enabled no fix arrives and the message stays locked.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, 1000, 0, this);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
        locationManager.removeUpdates(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ChatActivityUtils.KEY_LOCATION, lastLocation);
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        float distance = distanceTo(location);
        showDistance(distance);
        // Example: with a radius of 50 and a fix 42.7 m away, 42.7 <= 50, so unlock runs once and
        // the label shows 42.
        if (distance <= payload.getGpsLockRadius() && !unlocking) {
            unlock();
        }
    }

    /**
     * Metres from the lock point, the unit of the lock radius.
     */
    private float distanceTo(Location location) {
        float[] results = new float[1];
        Location.distanceBetween(payload.getGpsLockLatitude(), payload.getGpsLockLongitude(),
                location.getLatitude(), location.getLongitude(), results);
        // With a one-element array, distanceBetween fills in only the distance.
        return results[0];
    }

    private void showDistance(float distance) {
        // The cast truncates, so 42.7 m is shown as 42.
        mDistance.setText(getString(R.string.gps_lock_distance, (int) distance));
    }

    @SuppressLint("StaticFieldLeak")
    private void unlock() {
        unlocking = true;
        // Updates stop before the background call so no further fixes arrive while it runs.
        locationManager.removeUpdates(this);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // The service lookup and the save run off the UI thread; the Boolean decides the
                // outcome in onPostExecute.
                return waitForVegaService().getMessengerService().unlockGPSProtectedMessage(messageEntry);
            }

            @Override
            protected void onPostExecute(Boolean unlocked) {
                // A failed save is logged by the messenger service; the next fix tries again.
                if (unlocked) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Updates resume here only if onStop has not run meanwhile; otherwise the next
                    // onStart registers them again.
                    unlocking = false;
                    if (started) {
                        startLocationUpdates();
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
