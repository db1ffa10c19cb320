/*
 * Drives one card that reports a single location source. bind() must run first, because it sets
 * the type and map fragment that every later call reads. showLocation() fills in the time and
 * coordinate text, starts a background reverse-geocode when the coordinates change, and draws an
 * accuracy circle on the map. startTracking() and stopTracking() own a GpsLocationTracker and a
 * CountDownTimer. Each timer tick turns satelliteCount into bars via setSignalLevel(). The
 * remaining time is kept in timeLeft and can be saved and restored across instance-state bundles.
 */
package com.obviren.gpsfix.view;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.obviren.gpsfix.GpsLocationTracker;
import com.obviren.gpsfix.MainActivity;
import com.obviren.gpsfix.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import permissions.Permissions;

public class ProviderCardView extends CardView {
    private static final String TAG = ProviderCardView.class.getSimpleName();
    /**
     * Signal-bar images in display order; setSignalLevel shows every entry up to a given index, so
     * there are twelve levels from 0 to 11.
     */
    public static final int[] imageIds = {R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5, R.id.img6, R.id.img7, R.id.img8, R.id
            .img9, R.id.img10, R.id.img11, R.id.img12};

    /**
     * Remaining countdown in milliseconds; 0 means the next startTracking reads a fresh timeout
     * from preferences instead of resuming.
     */
    public long timeLeft;
    ProviderType type;
    public View startButton;
    public View stopButton;
    SupportMapFragment mapFragment;
    public GoogleApiClient apiClient;
    private CountDownTimer countDownTimer;
    /**
     * Number of satellites seen in the last updateSatelliteCount call; each timer tick reads it to
     * choose the signal level.
     */
    private int satelliteCount = 0;
    /**
     * The top visible signal image, which carries the fade animation; tracking it lets
     * setSignalLevel restart the animation only when the top bar changes.
     */
    private View currentView = null;
    private GpsLocationTracker tracker;
    /**
     * Coordinates last sent to the geocoder, used to skip a new lookup when a location repeats;
     * showLocation shadows this name with a local String, so it is reached there as
     * this.lastLocation.
     */
    private Location lastLocation;
    /**
     * The in-flight reverse-geocode task, or null once its result has been shown.
     */
    private AsyncTask<Location, Void, String> geocodeTask;

    public ProviderCardView(Context context) {
        super(context);
    }

    public ProviderCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProviderCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The Fragment must be a SupportMapFragment, or the cast throws ClassCastException;
     * showLocation later depends on it for map drawing.
     */
    public void bind(ProviderType type, Fragment f) {
        this.type = type;
        this.mapFragment = (SupportMapFragment) f;
        ((TextView) findViewById(R.id.tvTitle)).setText(type.titleRes);
        final Context context = getContext();

        startButton = findViewById(R.id.buttonStart);
        // Only the GPS card offers manual start and stop; the other cards keep the buttons in the
        // layout but hidden.
        startButton.setVisibility(type == ProviderType.GPS ? VISIBLE : INVISIBLE);
        stopButton = findViewById(R.id.buttonStop);
        stopButton.setVisibility(type == ProviderType.GPS ? VISIBLE : INVISIBLE);

        findViewById(R.id.buttonMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without fine-location permission the click does nothing. A provider-backed type
                // reads the platform's last known fix, while the Service type asks the fused API
                // only if the client is connected.
                if (Permissions.hasFineLocation(context)) {
                    Location location = null;
                    try {
                        if (type.locationProvider != null) {
                            location = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(type
                                    .locationProvider);
                        } else if (apiClient != null && apiClient.isConnected()) {
                            location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                        }
                        if (location != null) {
                            // Builds a geo: URI whose query holds the coordinates and a label in
                            // parentheses, for example geo:0,0?q=51.5,-0.1(GPS), so a map app can
                            // drop a named pin.
                            String uri = "geo:0,0?q=" + location.getLatitude() + "," + location.getLongitude() + "(" + context.getString(type.titleRes) + ")";
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                        }
                    } catch (SecurityException e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Every bar starts hidden until tracking or setSignalLevel reveals them.
        for (int imageId : imageIds) {
            findViewById(imageId).setVisibility(INVISIBLE);
        }
    }

    /**
     * The key includes the type's ordinal so that several cards can share one Bundle without
     * overwriting each other.
     */
    public void saveState(Bundle savedInstanceState) {
        // Save the current timeLeft.
        savedInstanceState.putLong("KeyInstanceTimeLeft" + type.ordinal(), timeLeft);
    }

    public void updateButtons() {
        // The presence of a tracker is the only signal of running state, so the buttons stay in
        // step with startTracking and stopTracking.
        boolean started = tracker != null;
        findViewById(R.id.buttonStart).setEnabled(!started);
        findViewById(R.id.buttonStop).setEnabled(started);
        if (!started) {
            // A level of -1 hides every bar and stops the fade animation.
            setSignalLevel(-1);
        }
    }

    public void updateSatelliteCount() {
        try {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            GpsStatus status = locationManager.getGpsStatus(null);
            Iterable<GpsSatellite> satellites = status.getSatellites();
            // The count is reset before iterating so that it reflects only the current status; if
            // a SecurityException is thrown, the reset may already have zeroed it.
            satelliteCount = 0;
            for (GpsSatellite satellite : satellites) {
                satelliteCount++;
            }
        } catch (SecurityException e) {
            Log.e(TAG, "onSatelliteStatusChanged", e);
        }
    }

    /**
     * The passed location counts as a live fix only for provider-backed types. With no fix, those
     * types fall back to the provider's last known location. The Service type replaces the
     * argument with the fused last location whenever the client is connected, and keeps the
     * argument otherwise.
     */
    public void showLocation(final Location location) {
        Location displayLocation = location;
        final Context context = getContext();

        boolean fixed = false;
        if (type.locationProvider != null) {
            if (displayLocation != null) {
                fixed = true;
            }
            if (displayLocation == null && Permissions.hasFineLocation(context)) {
                try {
                    displayLocation = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(type
                            .locationProvider);
                } catch (SecurityException e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (apiClient != null && apiClient.isConnected()) {
                try {
                    if (Permissions.hasFineLocation(context)) {
                        displayLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                    }
                } catch (SecurityException e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }

        // These defaults stay in place when no location is available: "No fix" and an empty detail
        // line.
        String lastTime = "No fix", lastLocation = "";
        if (displayLocation != null) {
            long time = displayLocation.getTime();
            // The relative time is shown with second resolution and switches to a full date past
            // one day; a live fix shows a fixed message instead.
            lastTime = fixed ? "Location fixed!" : "Last fix: " + DateUtils.getRelativeDateTimeString(context, time, DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0);
            try {
                lastLocation = " lat=";
                lastLocation += Location.convert(displayLocation.getLatitude(), Location.FORMAT_DEGREES);
                lastLocation += ", lon=";
                lastLocation += Location.convert(displayLocation.getLongitude(), Location.FORMAT_DEGREES);
                if (displayLocation.hasAccuracy()) {
                    lastLocation += ", accuracy=";
                    lastLocation += (int) displayLocation.getAccuracy() + "m";
                }
                if (displayLocation.hasAltitude()) {
                    lastLocation += ", altitude=";
                    lastLocation += (int) displayLocation.getAltitude() + "m";
                }
                if (displayLocation.hasSpeed()) {
                    lastLocation += ", speed=";
                    lastLocation += (int) displayLocation.getSpeed() + "m/s";
                }
            } catch (Throwable e) {
                Log.e(TAG, "showLocation", e);
            }
        }
        ((TextView) findViewById(R.id.textLastLocation)).setText(lastTime);
        ((TextView) findViewById(R.id.textLastLocation1)).setText(lastLocation);
        final TextView textLocation = findViewById(R.id.textLastLocationName);


        if (displayLocation != null) {
            // Exact comparison of latitude and longitude means any small movement triggers a new
            // geocode, while a repeated fix does not.
            if (this.lastLocation == null || this.lastLocation.getLatitude() != displayLocation.getLatitude() ||
                    this.lastLocation.getLongitude() != displayLocation.getLongitude()) {
                this.lastLocation = displayLocation;
                // cancel(false) stops onPostExecute from running for the old task, so a slow
                // earlier lookup cannot overwrite the address of a newer location.
                if (geocodeTask != null)
                    geocodeTask.cancel(false);
                textLocation.setText("");
                // The lookup runs off the UI thread, and failures are only logged, which leaves an
                // empty address.
                geocodeTask = new AsyncTask<Location, Void, String>() {
                    @Override
                    protected String doInBackground(Location... locations) {
                        Location location = locations[0];
                        String addressStr = "";
                        try {
                            if (Geocoder.isPresent()) {
                                Geocoder geocoder = new Geocoder(context);
                                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(),
                                        1);
                                if (!addresses.isEmpty()) {
                                    Address address = addresses.get(0);
                                    // Joins the address lines with newlines and no trailing one;
                                    // if getMaxAddressLineIndex() returns -1, the loop does not
                                    // run and the string stays empty.
                                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                        addressStr += address.getAddressLine(i);
                                        if (i != address.getMaxAddressLineIndex())
                                            addressStr += "\n";
                                    }
                                }
                            } else
                                Log.w(TAG, "Geocoder.isPresent==false");
                        } catch (Throwable e) {
                            Log.e(TAG, "Geocoder", e);
                        }
                        return addressStr;
                    }

                    @Override
                    protected void onPostExecute(String addressStr) {
                        textLocation.setText(addressStr);
                        // Clearing the field marks the lookup as done, so the next change has no
                        // task to cancel.
                        geocodeTask = null;
                    }
                };
                geocodeTask.execute(displayLocation);
            }
        } else {
            textLocation.setText("");
        }

        if (displayLocation != null) {
            // A final copy is needed because displayLocation is reassigned above and the lambda
            // can only capture an effectively final variable.
            Location finalDisplayLocation = displayLocation;
            mapFragment.getMapAsync((GoogleMap googleMap) -> {
                googleMap.clear();
                LatLng latLng = new LatLng(finalDisplayLocation.getLatitude(), finalDisplayLocation.getLongitude());
                int fillColor = mapFragment.getContext().getResources().getColor(type.colorRes);
                // The map is cleared and then redrawn with a single borderless circle whose radius
                // is the reported accuracy in metres, tinted with the type's colour.
                googleMap.addCircle(new CircleOptions()
                        .center(latLng)
                        .radius(finalDisplayLocation.getAccuracy())
                        .fillColor(fillColor)
                        .strokeWidth(0.0F));
                // The camera jumps without animation to zoom level 16, centred on the fix.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0F));
            });
        }
    }

    /**
     * Bars 0 through index are shown. For example, index 3 shows four bars and animates the
     * fourth, and a satellite count of 15 is clamped to 11, showing all twelve bars.
     */
    public void setSignalLevel(int index) {
        if (index >= imageIds.length)
            index = imageIds.length - 1;

        View view = null;
        for (int i = 0; i < imageIds.length; i++) {
            int imageId = imageIds[i];
            View imageView = findViewById(imageId);
            imageView.setVisibility(i <= index ? VISIBLE : INVISIBLE);
            if (i == index) {
                view = imageView;
            }
        }

        // The animation moves only when the top bar changes, so repeated ticks at the same level
        // do not restart the fade.
        if (view != currentView) {
            if (currentView != null) {
                currentView.clearAnimation();
            }
            currentView = view;
            if (currentView != null) {
                currentView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.myfade));
            }
        }
    }

    /**
     * Reading a missing key gives 0, which makes the next startTracking use the preference
     * timeout.
     */
    public void restoreState(Bundle savedInstanceState) {
        // Restore timeLeft if it was previously saved.
        timeLeft = savedInstanceState.getLong("KeyInstanceTimeLeft" + type.ordinal());
    }

    /**
     * Creating the tracker is attempted first. If it throws, a toast is shown and no timer starts,
     * so the buttons keep their previous state.
     */
    public void startTracking(final MainActivity activity) {
        try {
            if (tracker == null) {
                tracker = new GpsLocationTracker(activity, this, type.locationProvider);
            }
        } catch (Throwable e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        if (countDownTimer == null) {
            // The preference string is parsed as milliseconds; a non-numeric value throws
            // NumberFormatException out of this method.
            if (timeLeft == 0) {
                String timeoutValue = PreferenceManager.getDefaultSharedPreferences(activity)
                        .getString(activity.getString(R.string.key_timeout), activity.getString(R.string.timeout_default_value));

                timeLeft = Long.parseLong(timeoutValue);
            }

            // Ticks every 500 ms. Reusing an existing timer means a second call neither restarts
            // nor extends the countdown.
            countDownTimer = new CountDownTimer(timeLeft, 500) {
                public void onTick(long millisUntilFinished) {
                    // Display a message when countdown is in progress.
                    timeLeft = millisUntilFinished;
                    // Formatting in UTC keeps the local offset out of a duration. For example,
                    // 125000 ms shows as 02:05, and a value over an hour drops the hours, so
                    // 3725000 ms also shows as 02:05.
                    Time time = new Time("UTC");
                    time.set(millisUntilFinished);
                    String timeLeftText = "Time left: " + time.format("%M:%S");
                    ((TextView) findViewById(R.id.textCountDown)).setText(timeLeftText);
                    // The bar level follows the satellite count that another caller refreshes
                    // through updateSatelliteCount.
                    setSignalLevel(satelliteCount);
                }

                public void onFinish() {
                    // Notify when count down is done.
                    timeLeft = 0;
                    // The timer is cleared before stopTracking so that method does not try to
                    // cancel a timer that has already finished.
                    countDownTimer = null;
                    ((TextView) findViewById(R.id.textCountDown)).setText("");
                    stopTracking();
                    try {
                        // Android vibration pattern: no delay, then 400 ms on, 400 ms off and 200
                        // ms on; the -1 repeat index plays it once.
                        long[] vibrationPattern = {0, 400, 400, 200};
                        final Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(vibrationPattern, -1);
                    } catch (Exception ignored) {
                    }
                }
            };
            countDownTimer.start();
        }

        updateButtons();
    }

    /**
     * Returns true only when a tracker existed and stopUpdates did not throw. Tracker, timer and
     * remaining time are cleared in every case, so the next start begins a fresh timeout.
     */
    public boolean stopTracking() {
        boolean stopped = false;
        try {
            if (tracker != null) {
                tracker.stopUpdates();
                stopped = true;
            }
        } catch (Throwable e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
        tracker = null;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        timeLeft = 0;
        ((TextView) findViewById(R.id.textCountDown)).setText("");
        updateButtons();
        return stopped;
    }

    /**
     * The ordinal of each constant is part of the saved-state key, so reordering the constants
     * breaks restoring values that were already saved.
     */
    public enum ProviderType {
        GPS(R.string.title_gps, R.color.gps_marker, LocationManager.GPS_PROVIDER),
        Network(R.string.title_network, R.color.network_marker, LocationManager.NETWORK_PROVIDER),
        Service(R.string.title_service, R.color.service_marker, null);

        final int titleRes;
        final int colorRes;
        /**
         * Null for Service, which makes showLocation and the map button use the fused location API
         * instead of a LocationManager provider.
         */
        final String locationProvider;

        ProviderType(int titleRes, int colorRes, String locationProvider) {
            this.titleRes = titleRes;
            this.colorRes = colorRes;
            this.locationProvider = locationProvider;
        }
    }
}
