/*
 * Switches the main screen into monitoring. It logs an analytics event, keeps the screen awake,
 * loads the reference point from preferences into the shared location object and starts the GPS
 * tracker. It then resets the status text. The SBAS tracker starts only when the sbas_available
 * preference is 1 and a purchase is recorded; when the preference is 1 but no purchase is
 * recorded, a subscription prompt appears instead. StopMonitoringAction reverses the window flag,
 * the button icon and both trackers.
 */
package com.pelvodor.locationprovider

import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.jetbrains.anko.alert
import org.jetbrains.anko.browse
import com.pelvodor.locationprovider.CoordinateParser.parseCoordinate

/**
 * Action to start monitoring the location.
 */
class StartMonitoringAction(private val activity: MainActivity,
                            private val location: Location,
                            private val gpsStarter: MainActivity.GpsTracker,
                            private val sbasStarter: MainActivity.GpsTracker) : () -> Unit {

    override fun invoke() = monitorStart()

    fun monitorStart() {
        Log.d(MainActivity.TAG, "monitorStart()")
        activity.analytics.logEvent("manual_start", Bundle())

        // Keep screen on while app is in this state
        activity.window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Load geo-reference from preferences
        val p: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val refLocPrefString = p.getString("reference_location", "")
        // The preference holds whitespace-separated fields: latitude, longitude and an optional
        // altitude. Three fields set all three values, and a single field leaves all of them at
        // 0.0, because latitude and longitude need at least two.
        val locationArray = refLocPrefString.split("\\s+".toRegex())
        try {
            location.latitude =
                    if (locationArray.size >= 2) parseCoordinate(locationArray[0]) else 0.0
            location.longitude =
                    if (locationArray.size >= 2) parseCoordinate(locationArray[1]) else 0.0
            location.altitude =
                    if (locationArray.size >= 3) locationArray[2].toDouble() else 0.0
        } catch (e: IllegalArgumentException) {
            Toast.makeText(activity, "Illegal reference coordinates (${refLocPrefString}). " +
                    "Using current location as a reference.", Toast.LENGTH_LONG).show()
            // A failure part-way through resets all three fields, including any already assigned,
            // so no mix of parsed and default values remains.
            location.latitude = 0.0
            location.longitude = 0.0
            location.altitude = 0.0
        }

        // Return to monitoring state
        val fab: FloatingActionButton = activity.findViewById(R.id.fab)
        // The stop icon marks the running state, and StopMonitoringAction sets the play icon back.
        fab.setImageResource(R.drawable.ic_stop_24dp)
        gpsStarter.startTracking()

        val baseAccuracyView: TextView = activity.findViewById(R.id.baseAccuracyView)
        baseAccuracyView.text = ""
        val baseLocationView: TextView = activity.findViewById(R.id.baseLocationView)
        baseLocationView.text = activity.getString(R.string.msg_waiting_for_gps_fix)

        // Any value other than exactly 1, including the default 0, skips both the SBAS start and
        // the subscription prompt.
        if (p.getInt("sbas_available", 0) == 1) {
            // DDKLocationService running only if there is valid subscription
            if (activity.ddkApp.lastPurchase != null) {
                // Start SBAS
                sbasStarter.startTracking()
                val enhancedLocationView: TextView = activity.findViewById(R.id.enhancedLocationView)
                enhancedLocationView.text = activity.getString(R.string.msg_connecting_to)
            } else {
                val enhancedLocationView: TextView = activity.findViewById(R.id.enhancedLocationView)
                enhancedLocationView.text = activity.getString(R.string.msg_no_subscription)
                // Show please subscribe dialog
                activity.alert(R.string.msg_please_subscribe) {
                    title = activity.getString(R.string.msg_no_subscription)
                    // OK only closes the dialog through the no-op listener, while the negative
                    // button opens the performance URL in a browser.
                    positiveButton(android.R.string.ok, EmptyDialogClickListener)
                    negativeButton("More info...") {
                        val url = activity.getString(R.string.url_performance)
                        activity.browse(url)
                    }
                }.show()
            }
        }
    }
}
