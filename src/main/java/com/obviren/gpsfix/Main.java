/*
 * Runs a time-limited GPS search and shows its result on a map screen. startGps creates a
 * GpsTracker and a countdown whose remaining milliseconds live in timeLeft, which survives
 * recreation through the saved state. Each tick shows the time left and lights satellite images
 * from satelliteCount. When the countdown ends, GPS stops and the phone vibrates. showLocation
 * displays a fresh fix or the last known GPS location with its age, starts one background
 * reverse-geocode at a time and centres the map; a fresh fix also stops GPS and may show a rating
 * dialog or an interstitial ad.
 */
package com.obviren.gpsfix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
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
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class Main extends MapActivity {

    /**
     * Non-null while a search runs; updateButtons uses this as the running flag, and stopGps
     * clears it.
     */
    private GpsTracker gpsTracker;
    private CountDownTimer countDownTimer;
    /**
     * Remaining countdown in milliseconds; 0 means no search is pending, so startGps reloads the
     * timeout preference and onCreate does not restart after recreation.
     */
    private long timeLeft;
    /**
     * Non-null while a reverse-geocode runs, which keeps showLocation to one lookup at a time.
     */
    private AsyncTask<Location, Void, String> geocodeTask;
    /**
     * Location most recently sent to geocoding; a new lookup starts only when its latitude or
     * longitude differs.
     */
    private Location lastLocation;
    private AdView adView;
    private final String timeLeftKey = "KeyInstanceTimeLeft";
    /**
     * Written by countSatellites and read on every countdown tick.
     */
    private int satelliteCount = 0;
    /**
     * Image that currently runs the fade animation, kept so highlightSignal can clear it when the
     * target changes.
     */
    private View currentImageView = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.gps_main);

	findViewById(R.id.buttonStartGps).setOnClickListener(
		new View.OnClickListener() {
		    public final void onClick(View v) {
			startGps();
			// Passing null shows the last known fix instead of treating it as a new one.
			showLocation(null);
			updateButtons();
		    }
		});

	findViewById(R.id.buttonStopGps).setOnClickListener(
		new View.OnClickListener() {
		    public final void onClick(View v) {
			stopGps();
		    }
		});
	findViewById(R.id.buttonMap).setOnClickListener(
		new View.OnClickListener() {
		    public final void onClick(View v) {
			try {
			    LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			    // Only the GPS provider is consulted; with no known location the click does
			    // nothing.
			    Location loc = manager
				    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
			    if (loc != null) {
				String uriBegin = "geo:"
					+ loc.getLatitude() + ","
					+ loc.getLongitude();
				Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(uriBegin));
				startActivity(intent);
			    }
			} catch (Throwable r) {
			    // Any failure, such as no activity handling the geo: URI, is shown as a toast.
			    Toast.makeText(Main.this, r.getMessage(),
				    Toast.LENGTH_LONG).show();
			}
		    }
		});

	// A first creation always starts a search; after recreation the restored timeLeft decides, so
	// a search that had finished or been stopped is not resumed.
	if (savedInstanceState == null) {
	    startGps();

	} else {
	    timeLeft = savedInstanceState.getLong(timeLeftKey);

	    if (timeLeft != 0)
		startGps();
	}
	adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
	LinearLayout layout = findViewById(R.id.adsLayout);
	layout.addView(adView);

	// initiate a generic request to load it with an ad
	AdRequest adrequest = new AdRequest();
	try {
	    // The location only refines the ad request; any failure is ignored and the ad loads
	    // without it.
	    LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

	    Location loc = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    if (loc != null) {
		adrequest.setLocation(loc);

	    }
	} catch (Throwable e) {
	}

	adView.loadAd(adrequest);

    }

    @Override
    protected void onDestroy() {
	if (this.adView != null)
	    adView.destroy();

	// Cancels the timer and stops the tracker, so no tick or finish callback touches the destroyed
	// views.
	stopGps();
	super.onDestroy();

    }

    @Override
    public void onStart() {
	super.onStart();
	// Refreshes the fix text and button states each time the screen becomes visible.
	showLocation(null);

	updateButtons();
    }

    @Override
    protected void onResume() {
	super.onResume();
    }

    @Override
    protected boolean isRouteDisplayed() {
	return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// Saves the remaining time; stopGps and onFinish set it to 0, so a stopped search saves 0.
	outState.putLong(timeLeftKey, timeLeft);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	boolean result = super.onCreateOptionsMenu(menu);
	// Item ids 1 and 2 are the ones matched in onOptionsItemSelected.
	menu.add(0, 1, 0, "Preferences").setIcon(
		android.R.drawable.ic_menu_preferences);
	menu.add(0, 2, 0, R.string.more).setIcon(
		android.R.drawable.ic_menu_help);
	return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

	switch (item.getItemId()) {
	case 1: // Settings activity
	    Intent intent = new Intent(this, SettingsActivity.class);
	    startActivity(intent);
	    break;
	case 2:
	    Uri uri = Uri
		    .parse("market://search?q=pub:\"Example Publisher\"");
	    intent = new Intent(Intent.ACTION_VIEW, uri);
	    startActivity(intent);
	}
	return false;
    }

    @Override
    public void onBackPressed() {
	super.onBackPressed();

    }

    /**
     * Wird aufgerufen, wenn neue Standort-Daten vorliegen.
     */
    public final void updateLocation(Location location) {
	showLocation(location);
    }

    /**
     * Wird aufgerufen, wenn sich der GPS-Status geändert hat.
     */
    public final void countSatellites() {
	// Counts the satellites in the current GPS status by walking its iterable; the count becomes
	// visible only on the next countdown tick through highlightSignal.
	LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	GpsStatus gpsStatus = locManager.getGpsStatus(null);
	// Reset first, so each call replaces the count rather than adding to it.
	satelliteCount = 0;

	Iterator<GpsSatellite> it = gpsStatus.getSatellites().iterator();

	while (it.hasNext()) {
	    satelliteCount++;
	    it.next();
	}

    }

    private void startGps() {
	try {
	    // An existing tracker is reused; if construction throws, the message is toasted and no
	    // timer starts.
	    if (gpsTracker == null) {
		gpsTracker = new GpsTracker(this);                
	    }
	} catch (Throwable r) {
	    Toast.makeText(this, r.getMessage(), Toast.LENGTH_LONG).show();
	    return;
	}

	if (countDownTimer == null) {
	    // The preference string is parsed as milliseconds for the timer, so a stored "60000" gives
	    // a one-minute search.
	    if (timeLeft == 0) {
		final SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(this);
		timeLeft = Long.parseLong(prefs.getString(
			getString(R.string.key_timeout),
			getString(R.string.timeout_default_value)));
	    }

	    // Ticks every 500 ms; each tick stores the remaining time so saved state resumes from
	    // there.
	    countDownTimer = new CountDownTimer(timeLeft, 500L) {
		public void onTick(long millisUntilFinished) {
		    timeLeft = millisUntilFinished;
		    // A UTC Time formats the remaining milliseconds as minutes and seconds in any zone.
		    Time time = new Time("UTC");
		    time.set(millisUntilFinished);

		    // Formatting in UTC shows the remaining time as minutes and seconds, for example 90500
		    // ms gives "01:30".
		    String str = "Time left: " + time.format("%M:%S");
		    ((TextView) findViewById(R.id.textCountDown))
			    .setText(str);
		    highlightSignal(satelliteCount);
		    
		}

		public void onFinish() {

		    // The timer field is cleared before stopGps, so stopGps does not try to cancel the
		    // timer that is just finishing.
		    timeLeft = 0;
		    countDownTimer = null;

		    ((TextView) findViewById(R.id.textCountDown)).setText("");
		    stopGps();

		    try {
			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE))
				.vibrate(new long[] { 0, 400, 400, 200 }, -1);

		    } catch (Exception r) {
		    }
		}
	    };

	    countDownTimer.start();
	}
	updateButtons();

    }

    /**
     * Returns true only when a tracker existed and its stop did not throw; showLocation relies on
     * this to react once per fix. All state is cleared in every case.
     */
    private boolean stopGps() {
	boolean success = false;
	try {
	    if (gpsTracker != null) {
		gpsTracker.stop();		
		success = true;
	    }
	} catch (Throwable r) {
	    Toast.makeText(this, r.getMessage(), Toast.LENGTH_LONG).show();
	}

	// Cleared even when stop threw, so the buttons show the search as stopped.
	gpsTracker = null;

	if (countDownTimer != null) {
	    countDownTimer.cancel();
	    countDownTimer = null;
	}
	timeLeft = 0;
	((TextView) findViewById(R.id.textCountDown)).setText("");
	updateButtons();
	return success;
    }

    private void showLocation(Location location) {
	String lastLocationText = "";
	String lastLocationText1 = "";
	// A non-null argument is a new fix; null means only the last known location is shown.
	boolean fixed = location != null;

	if (location == null) {
	    LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

	    location = manager
		    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}
	if (location != null) {

	    if (fixed) {
		lastLocationText = "Location fixed!";
	    } else {

		long duration = location.getTime();
		Time now = new Time();

		now.setToNow();
		long nowMillis = now.toMillis(false);

		// Compares whole UTC day numbers since the epoch, not elapsed 24-hour spans; a fix at
		// 23:00 UTC viewed at 01:00 UTC the next day gives 1, shown as "yesterday".
		int timeDiff = (int) ((nowMillis / (24 * 60 * 60 * 1000)) - duration
			/ (24 * 60 * 60 * 1000));

		if (timeDiff > 1) {
		    lastLocationText = "Last fix: "
			    + Integer.valueOf(timeDiff).toString() + " days ago";
		} else if (timeDiff == 1)
		    lastLocationText = "Last fix: " + "yesterday";
		else {
		    // Same day falls through to hours, then minutes, then seconds, each from elapsed time;
		    // 150000 ms gives 0 hours, then 2 minutes.
		    timeDiff = (int) ((nowMillis - duration) / (1000 * 60 * 60));
		    if (timeDiff > 1) {
			lastLocationText = "Last fix: "
				+ Integer.valueOf(timeDiff).toString()
				+ " hours ago";
		    } else if (timeDiff == 1) {
			lastLocationText = "Last fix: " + "1 hour ago";
		    } else {
			timeDiff = (int) ((nowMillis - duration) / (1000 * 60));
			if (timeDiff > 1) {
			    lastLocationText = "Last fix: "
				    + Integer.valueOf(timeDiff).toString()
				    + " minutes ago";
			} else if (timeDiff == 1) {
			    lastLocationText = "Last fix: " + "1 minute ago";
			} else {
			    timeDiff = (int) ((nowMillis - duration) / (1000));
			    // A fix time ahead of the device clock would give negative seconds, so it is shown
			    // as 0.
			    if (timeDiff < 0) {
				timeDiff = 0;
			    }
			    lastLocationText = "Last fix: "
				    + Integer.valueOf(timeDiff).toString()
				    + " seconds ago";
			}
		    }

		}

	    }

	    try {

		// Builds the line as " lat=…,lon=…" in decimal degrees, adding ",accuracy 12m" when
		// accuracy is present, truncated to whole metres.
		lastLocationText1 = lastLocationText1 + " lat=";

		lastLocationText1 = lastLocationText1
			+ Location.convert(location.getLatitude(),
				Location.FORMAT_DEGREES);
		lastLocationText1 += ",lon=";
		lastLocationText1 = lastLocationText1
			+ Location.convert(location.getLongitude(),
				Location.FORMAT_DEGREES);
		if (location.hasAccuracy()) {
		    lastLocationText1 += ",accuracy ";
		    lastLocationText1 += (int) location.getAccuracy();
		    lastLocationText1 += "m";

		}

	    } catch (Throwable e) {
	    }

	} else {
	    lastLocationText = "No fix";

	}

	((TextView) findViewById(R.id.textLastLocation))
		.setText(lastLocationText);

	((TextView) findViewById(R.id.textLastLocation1))
		.setText(lastLocationText1);

	if (location != null) {
	    // get address by coordinates
	    if (geocodeTask == null
		    && (lastLocation == null
			    || lastLocation.getLatitude() != location
				    .getLatitude() || lastLocation
			    .getLongitude() != location.getLongitude())) {
		lastLocation = location;
		geocodeTask = new AsyncTask<Location, Void, String>() {
		    @Override
		    protected String doInBackground(Location... param) {
			Location location = param[0];
			String result = "";

			try {
			    Geocoder geocoder = new Geocoder(Main.this);
			    // Asks for at most one address and joins its lines with newlines; any failure
			    // returns an empty string, which blanks the address text.
			    List<Address> addresses = geocoder
				    .getFromLocation(location.getLatitude(),
					    location.getLongitude(), 1);

			    if (!addresses.isEmpty()) {
				Address addr = addresses.get(0);
				for (int i = 0; i <= addr
					.getMaxAddressLineIndex(); i++) {
				    result += addr.getAddressLine(i);
				    if (i != addr.getMaxAddressLineIndex())
					result += "\n";
				}
			    }
			} catch (Throwable r) {
			}

			return result;

		    }

		    @Override
		    protected void onPostExecute(String result) {

			((TextView) findViewById(R.id.textLastLocationName))
				.setText(result);
			geocodeTask = null;
		    }
		};
		geocodeTask.execute(location);
	    }
	} else
	    ((TextView) findViewById(R.id.textLastLocationName)).setText("");

	if (location != null) {
	    // GeoPoint takes microdegrees, so 48.137154 becomes 48137154.
	    int latitude = (int) (location.getLatitude() * 1E6);
	    int longitude = (int) (location.getLongitude() * 1E6);

	    MapView mapView = findViewById(R.id.mapview);

	    MapController mapController = mapView.getController();
	    mapController.animateTo(new GeoPoint(latitude, longitude));

	    int maxZoom = mapView.getMaxZoomLevel();
	    // Zoom is capped at 16, or the map's maximum if that is lower.
	    mapController.setZoom(maxZoom > 16 ? 16 : maxZoom);
	}

	if (fixed) {
	    // Only a stop that actually ended a tracker vibrates and prompts; a later fix after the
	    // stop gets false and does neither.
	    boolean stopped = stopGps(); // stop only when we got the fix
	    if (stopped) {
		((Vibrator) getSystemService(Context.VIBRATOR_SERVICE))
			.vibrate(200);
		AdRequest adrequest = new AdRequest();
		adrequest.setLocation(location);

		try {
		    final String packageName = getPackageName();

		    ApplicationInfo ai = getPackageManager()
			    .getApplicationInfo(packageName, 0);
		    String source_path = ai.sourceDir;

		    // should be date of installation
		    long date_installed = new File(source_path).lastModified();
		    long timeSinceInstall = System
			    .currentTimeMillis() - date_installed;
		    SharedPreferences prefs = PreferenceManager
			    .getDefaultSharedPreferences(this);
		    boolean rateAskedAlready = prefs.getBoolean(
			    "rateAlreadyAsked", false);
		    // The flag is committed before the dialog shows, so the rating question appears at
		    // most once, and only after 259200000 ms (3 days).
		    if (!rateAskedAlready && timeSinceInstall>=3*24*60*60*1000) {
			    SharedPreferences.Editor editor = prefs.edit();
			    editor.putBoolean("rateAlreadyAsked", true);
			    editor.commit();
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    
				builder.setTitle(R.string.market);
				
				builder.setMessage(R.string.please_rate);
				builder.setPositiveButton(R.string.rate,
					new DialogInterface.OnClickListener() {

					    @Override
					    public void onClick(
						    DialogInterface dialog,
						    int which) {
						try {
						    Intent intent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + packageName));
						    startActivity(intent);
						} catch (Throwable r) {
			
						}
					    }
					});

				builder.setNegativeButton(android.R.string.cancel,
					null);
				AlertDialog alert = builder.create();
				alert.show();
			    
		    }
		    else {
			    prefs = PreferenceManager
				    .getDefaultSharedPreferences(this);
			    // "lda" holds when an interstitial was last requested; one is requested at most
			    // once per 24 hours, only after 6 days, and only on fixes that do not show the
			    // rating dialog.
			    long lda = prefs.getLong("lda", 0);
			    long delta = System.currentTimeMillis() - lda;
			
			    if (timeSinceInstall>6*24*60*60*1000 && delta > 24 * 60 * 60 * 1000) { // 6 days after install
				SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("lda", System.currentTimeMillis());
					editor.commit();
					final InterstitialAd interstitial = new InterstitialAd(this, "YOUR_AD_UNIT_ID");
					interstitial.loadAd(adrequest);
					// The ad is shown as soon as it is received; every other ad event is ignored.
					interstitial.setAdListener(new com.google.ads.AdListener() {
			                   public void onReceiveAd(Ad ad){
			                	interstitial.show();
			                   }
			                   public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error){}
			                   public void onDismissScreen(Ad ad) {}
			                   public void onLeaveApplication(Ad ad) {}
			                   public void onPresentScreen(Ad ad) {}
				    });
				
			    }
		    }
		}

		catch (Throwable r) {

		}
	    }
	}

    }

    private void updateButtons() {
	boolean running = gpsTracker != null;
	findViewById(R.id.buttonStartGps).setEnabled(!running);
	findViewById(R.id.buttonStopGps).setEnabled(running);
	// -1 hides every signal image and stops the animation.
	if (!running)
	    highlightSignal(-1);
    }

    private void highlightSignal(int images) {
	int imageIDs[] = { R.id.img1, R.id.img2, R.id.img3, R.id.img4,
		R.id.img5, R.id.img6, R.id.img7, R.id.img8, R.id.img9,
		R.id.img10, R.id.img11, R.id.img12 };

	// Counts above the last index are clamped; indices 0 through max become visible and the one at
	// max is animated, so 5 shows img1 to img6 with img6 fading.
	int max = images;
	if (max >= imageIDs.length)
	    max = imageIDs.length - 1;
	View toAnimate = null;
	for (int i = 0; i < imageIDs.length; i++) {
	    View img = findViewById(imageIDs[i]);
	    img.setVisibility(i <= max ? View.VISIBLE : View.INVISIBLE);
	    if (i == max)
		toAnimate = img;
	}
	
	// The animation restarts only when the target image changes, so ticks every 500 ms with the
	// same count do not restart the fade.
	if (toAnimate != currentImageView) {
	    if (currentImageView != null)
		currentImageView.clearAnimation();
	    currentImageView = toAnimate;
	    if (currentImageView != null) {
		Animation myFadeInAnimation = AnimationUtils.loadAnimation(this,
			R.anim.myfade);
		currentImageView.startAnimation(myFadeInAnimation);
	    }

	}
    }

}
