/*
 * Shares the tracker's current location through the system chooser as plain text in a geo string,
 * or shows a snackbar when the tracker has no location yet.
 */
package com.pelvodor.locationprovider

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.google.android.material.snackbar.Snackbar

/**
 * Action to share GPS location.
 */
class ShareLocationAction(val activity: MainActivity, private val locationSource: MainActivity.GpsTracker) : () -> Unit {
    override fun invoke() = shareDDKLocation()

    fun shareDDKLocation() {
        Log.d(MainActivity.TAG, "shareDDKLocation()")
        val ddkLocation = locationSource.location
        if (ddkLocation != null) {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            // Altitude goes in as a third field. For example, latitude 48.1, longitude 11.5 and
            // altitude 520.0 give "geo:48.1,11.5,520.0" with Kotlin's default Double formatting.
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    "geo:${ddkLocation.latitude},${ddkLocation.longitude},${ddkLocation.altitude}")
            sendIntent.type = "text/plain"
            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.title_share_location)))
        } else {
            val rootView = activity.findViewById<View>(android.R.id.content) as? ViewGroup
            // The snackbar anchors to the first child of the content frame, so the !! throws
            // unless the root is a ViewGroup with at least one child.
            val view = rootView?.getChildAt(0)!!
            Snackbar.make(view, R.string.snack_enhanced_loc_na, Snackbar.LENGTH_LONG).show()
        }
    }
}
