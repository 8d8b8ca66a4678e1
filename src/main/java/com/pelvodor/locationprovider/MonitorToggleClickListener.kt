package com.pelvodor.locationprovider

import android.view.View

/**
 * Listener to start or stop a [MainActivity.GpsTracker] when view is clicked.
 */
class MonitorToggleClickListener(val activity: MainActivity, val toggle: MainActivity.GpsTracker) : View.OnClickListener {
    /**
     * Only the given tracker's state decides: running calls stopAction, otherwise resetAction
     * runs.
     */
    override fun onClick(v: View) =
            if (toggle.isRunning) {
                activity.stopAction.invoke()
            } else {
                activity.resetAction.invoke()
            }
}
