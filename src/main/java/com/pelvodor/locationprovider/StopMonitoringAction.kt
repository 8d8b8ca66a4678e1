/*
 * Returns the main screen to its idle state. It logs an analytics event, clears the keep-screen-on
 * flag, restores the play icon, stops the GPS tracker, refreshes the status, then stops the SBAS
 * tracker.
 */
package com.pelvodor.locationprovider

import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Action to stop monitoring the location.
 */
class StopMonitoringAction(private val activity: MainActivity,
                           private val gpsStopper: MainActivity.GpsTracker,
                           private val sbasStopper: MainActivity.GpsTracker) : () -> Unit {

    override fun invoke() = monitorStop()

    fun monitorStop() {
        Log.d(MainActivity.TAG, "monitorStop()")
        activity.analytics.logEvent("manual_stop", Bundle())

        // Allow the screen to turn off again
        activity.window.setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Return to non-monitoring state
        val fab: FloatingActionButton = activity.findViewById(R.id.fab)
        fab.setImageResource(R.drawable.ic_play_arrow_24dp)
        gpsStopper.stopTracking()
        activity.refreshStatus()

        // SBAS is stopped unconditionally, even when StartMonitoringAction skipped starting it.
        sbasStopper.stopTracking()
    }

}
