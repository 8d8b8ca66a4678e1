/*
 * Runs two GpsTracker listeners side by side: one uses the platform GPS provider and one is named
 * "ddk". They feed the primary and secondary measurements of a shared MeasurementView. Both
 * trackers hold the same centerLocation object, so the first fix from either becomes the origin
 * for every later point. onCreate builds the trackers and wraps them in action objects stored in
 * function-typed fields, which menu items, onStop and the NMEA handler call. The first nonzero GGA
 * fix quality seen is saved under "sbas_available", and refreshStatus shows status text based on
 * it.
 */
package com.pelvodor.locationprovider

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.DecimalFormat
import java.util.StringTokenizer
import kotlin.math.cos
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.locationManager

class MainActivity : AppCompatActivity() {

    /**
     * Receives fixes for one provider and turns each into a metre offset from the shared center.
     * It adds that offset to its own measurement, redraws the view and fills its two text views.
     * isRunning only reflects whether startTracking or stopTracking was called last.
     */
    inner class GpsTracker(private val locationProvider: String,
                           private val centerLocation: Location,
                           private val measurement: MeasurementView.Measurement,
                           private val measurementView: MeasurementView,
                           private val locationTextView: TextView,
                           private val accuracyTextView: TextView
    ) : LocationListener, OnNmeaMessageListener {
        /**
         * Only the "ddk" tracker gets a ServiceErrorHandler. For any other provider this is null,
         * so startTracking and stopTracking fall through to the LocationManager calls.
         */
        private val ddkSource = if(locationProvider == "ddk") ServiceErrorHandler(this, this@MainActivity) else null
        val location: Location?
            get() = lastLocation
        val isRunning: Boolean
            get() = running
        val mainActivity: MainActivity
            get() = this@MainActivity

        private var lastLocation: Location? = null
        private var running: Boolean = false
        @SuppressLint("SetTextI18n")
        override fun onLocationChanged(location: Location) {
            Log.d(TAG, "onLocationChanged: $locationProvider $location")
            lastLocation = location
            // A center of exactly 0,0 counts as unset, so the first fix is copied into the center
            // and plots at offset zero. Because both trackers hold the same Location object,
            // whichever reports first fixes the origin for both.
            if(centerLocation.latitude == 0.0 && centerLocation.longitude == 0.0)
                centerLocation.set(location)
            measurement.accuracy = location.accuracy
            measurement.points.add(computeOffset(centerLocation, location))
            // Past 600 entries the oldest point is dropped. At the 1000 ms interval requested from
            // LocationManager, that keeps roughly the last ten minutes of fixes.
            if (measurement.points.size > 600)
                measurement.points.removeAt(0)
            measurementView.invalidate()
            // With the six-fraction-digit pattern, latitude 48.117300123 prints as "48.1173"
            // because trailing zeros are dropped. Altitude 545.44 prints as "@545.4".
            locationTextView.text = coordinateFormat.format(location.latitude) + " " +
                    coordinateFormat.format(location.longitude) + " @" +
                    decimalFormat.format(location.altitude)
            accuracyTextView.text = "\u00B1" + decimalFormat.format(location.accuracy) + "m" +
                    " 1\u03C3=" + decimalFormat.format(measurement.stdDev) + "m"
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}

        override fun onNmeaMessage(nmea: String, timestamp: Long) {
            // Only GGA sentences, with either the GP or GN talker prefix, are inspected.
            if (nmea.contains("\$GPGGA") || nmea.contains("\$GNGGA")) {
                // Pad empty fields so the tokenizer keeps field positions
                val sentence = nmea.replace(",".toRegex(), ", ")
                // StringTokenizer skips empty tokens between adjacent delimiters, which is why the
                // commas were padded first. The '*' delimiter splits off the checksum so it never
                // merges into the last field.
                val tokenizer = StringTokenizer(sentence, ",*")
                var tokenCount = 0
                while (tokenizer.hasMoreTokens()) {
                    val token = tokenizer.nextToken()
                    tokenCount++
                    // The 7th field of a GGA sentence is the fix quality
                    if (tokenCount == 7) {
                        // For "$GPGGA,123519,4807.038,N,01131.000,E,1,08,..." token 7 is " 1",
                        // which trims to 1. An empty quality field arrives as " " and trims to "",
                        // and the resulting NumberFormatException is ignored.
                        try {
                            val available = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                                .getInt("sbas_available", 0)
                            val fixQuality = Integer.parseInt(token.trim())
                            // The stored value is written only once. While it is 0, the first
                            // nonzero fix quality is saved, and later sentences change nothing.
                            if (available == 0) {
                                if (fixQuality != 0) {
                                    PreferenceManager.getDefaultSharedPreferences(this@MainActivity).edit()
                                        .putInt("sbas_available", fixQuality)
                                        .apply()
                                    refreshStatus()
                                    // The message is anchored to the first child of the content
                                    // view. Fix quality 1 shows the available text and any other
                                    // nonzero value the not-available text; it stays until the
                                    // user dismisses it.
                                    val snackbar = Snackbar.make((this@MainActivity.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)!!,
                                                    if(fixQuality == 1) R.string.msg_sbas_available
                                                    else R.string.msg_sbas_not_available,
                                                Snackbar.LENGTH_INDEFINITE
                                            )
                                    snackbar.setAction(android.R.string.ok, EmptyClickListener)
                                    snackbar.show()
                                    // Once the capability has been recorded, monitoring is ended
                                    // through the activity's stop action.
                                    stopAction()
                                }
                            }
                        } catch (e: NumberFormatException) {
                        }
                    }
                }
            }
        }

        fun startTracking() {
            running = true
            // Old points are cleared before subscribing, so each run starts with an empty plot for
            // this measurement.
            measurement.points.clear()
            if(ContextCompat.checkSelfPermission(this@MainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // When ddkSource is null, the platform path requests updates every 1000 ms with no
                // minimum distance and adds the NMEA listener. An IllegalArgumentException, thrown
                // for example when the manager does not know the provider, is ignored.
                ddkSource?.start(this)
                    ?: try {
                        locationManager.requestLocationUpdates(locationProvider, 1000, 0f, this)
                        locationManager.addNmeaListener(this)
                    } catch (e: IllegalArgumentException) {
                    }
            } else ActivityCompat.requestPermissions(this@MainActivity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                35546)
        }

        fun stopTracking() {
            // This mirrors startTracking: a null ddkSource means the NMEA listener and location
            // updates are removed from the LocationManager.
            ddkSource?.stop() ?:
                locationManager.run {
                    removeNmeaListener(this@GpsTracker)
                    removeUpdates(this@GpsTracker)
                }
            running = false
        }

        // Offset in metres using approximate metres per degree of longitude and latitude
        private fun computeOffset(origin: Location, target: Location): MeasurementView.Point {
            // Each component is origin minus target, so positive values mean the target lies west
            // of, south of or below the origin. Longitude degrees are scaled by cos(latitude):
            // 0.0001° at latitude 60° gives 0.0001 × 111320 × 0.5 ≈ 5.57 m. By contrast, 0.0001°
            // of latitude is about 11.06 m.
            val dEast = ((origin.longitude - target.longitude)
                    * 111320f * cos(origin.latitude / 180.0 * Math.PI)).toFloat()
            val dNorth = ((origin.latitude - target.latitude)
                    * 110574f).toFloat()
            val dUp = (origin.altitude - target.altitude).toFloat()
            // The fix time is carried along with each point.
            return MeasurementView.Point(dEast, dNorth, dUp, target.time)
        }

        private val coordinateFormat: DecimalFormat = DecimalFormat("###.######")
        private val decimalFormat: DecimalFormat = DecimalFormat("####.#")
    }

    /**
     * The cast throws unless the application object is a DDKApp.
     */
    internal val ddkApp: DDKApp get() = application as DDKApp

    lateinit var analytics: FirebaseAnalytics

    /**
     * Both default to no-ops until onCreate replaces them. They are readable from outside but only
     * set inside this class.
     */
    var resetAction: () -> Unit = { }
        private set

    var stopAction: () -> Unit = { }
        private set

    private var centerAction: () -> Unit = { }

    private var shareAction: () -> Unit = { }

    /**
     * Created in onCreate and shared by both trackers and the actions. Calling referenceSource
     * before onCreate throws, because the lateinit field is not yet set.
     */
    private lateinit var centerLocation: Location

    internal fun referenceSource() = ReferenceSource(this, centerLocation)

    override fun onBackPressed() {
        Log.d(TAG, "in onBackPressed()")
        // Back closes an open navigation drawer first; only when the drawer is closed does the
        // activity handle back.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START)
        else super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "in onCreate()")

        analytics = FirebaseAnalytics.getInstance(this)

        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        val drawerToggle = ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.addDrawerListener(drawerToggle)
        drawerToggle.syncState()
        drawer.addDrawerListener(SubscriptionDrawerListener(this))
        navigationView.setNavigationItemSelectedListener(NavigationItemListener(this))

        // The center starts at 0,0, which onLocationChanged treats as not yet set.
        centerLocation = Location(LocationManager.GPS_PROVIDER)
        val gpsTracker = GpsTracker(LocationManager.GPS_PROVIDER,
                centerLocation,
                measurementView.primaryMeasure,
                measurementView,
                baseLocationView,
                baseAccuracyView)
        val ddkTracker = GpsTracker("ddk",
                centerLocation,
                measurementView.secondaryMeasure,
                measurementView,
                enhancedLocationView,
                enhancedAccuracyView)
        centerAction = MarkGpsCenterAction(this, gpsTracker, centerLocation)
        shareAction = ShareLocationAction(this, ddkTracker)
        resetAction = StartMonitoringAction(this, centerLocation, gpsTracker, ddkTracker)
        stopAction = StopMonitoringAction(this, gpsTracker, ddkTracker)

        fab.setOnClickListener(MonitorToggleClickListener(this, gpsTracker))
        measurementMode.addOnTabSelectedListener(MainTabListener(this))
        measurementView.setOnClickListener(RangeToggleListener(measurementView))
        // Permission is requested up front with the same request code startTracking uses; a denial
        // finishes the activity.
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    35546)
        }
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_center -> {
                centerAction()
                true
            }
            R.id.action_share -> {
                shareAction()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            35546 -> {
                // An empty result array, which Android returns when the request is interrupted,
                // counts as a denial.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.toast_location_permission_required), Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "in onResume()")
        // refresh is called only when queryState returns 0.
        if (ddkApp.billingManager.queryState() == 0)
            ddkApp.billingManager.refresh()
        refreshStatus()
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "in onStop()")
        // Leaving the foreground runs the stop action built in onCreate from both trackers.
        stopAction()
    }

    internal fun refreshStatus() {
        // Maps the stored fix quality to the enhanced status texts: 0 means not yet tested, 1
        // means available and 2 means already supported. Any other stored value leaves the
        // enhanced views as they were.
        when (PreferenceManager.getDefaultSharedPreferences(this).getInt("sbas_available", 0)) {
            0 -> {
                enhancedAccuracyView.text = this.getString(R.string.msg_start_for_testing)
                enhancedLocationView.text = this.getString(R.string.msg_devcap_unknown)
            }
            1 -> {
                enhancedAccuracyView.text = this.getString(R.string.msg_sbas_available)
                enhancedLocationView.text = this.getString(R.string.msg_start_the_service)
            }
            2 -> {
                enhancedAccuracyView.text = this.getString(R.string.msg_sbas_not_available)
                enhancedLocationView.text = this.getString(R.string.msg_already_supports_sbas)
            }
        }
        // The base views are reset to their idle texts on every call, whatever was stored.
        baseAccuracyView.text = this.getString(R.string.msg_gps_is_not_available)
        baseLocationView.text = this.getString(R.string.msg_start_the_service)
    }

    companion object {
        internal val TAG = MainActivity::class.java.simpleName
    }
}
