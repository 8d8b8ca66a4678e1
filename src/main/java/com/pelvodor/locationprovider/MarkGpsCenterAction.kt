/*
 * Lets the user take the tracker's current position as a reference point: invoking the action
 * reads the tracker's location and shows a dialog built from it, and triggerReferenceLocation
 * opens a titled variant whose custom view wraps that same dialog builder.
 */
package com.pelvodor.locationprovider

import android.location.Location
import android.util.Log
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView

/**
 * Action to mark the current GPS location as center.
 */
class MarkGpsCenterAction(val host: MainActivity,
                          val locationSource: MainActivity.GpsTracker,
                          val referenceLocation: Location) : () -> Unit {

    override fun invoke() = markGpsLocationAsCenter()

    fun markGpsLocationAsCenter() {
        Log.d(MainActivity.TAG, "markGPSLocationAsCenter()")
        // The location is read once, when the action runs, and a null value is passed on to the
        // dialog builder unchanged rather than rejected here.
        val loc: Location? = locationSource.location
        host.alert(ReferencePointDialogBuilder(this, loc)).show()
    }

    /** Opens the reference-location dialog, its content built by ReferenceDialogBuilder. */
    fun triggerReferenceLocation(location: Location?) {
        host.alert {
            title = "Reference Location"
            customView(ReferenceDialogBuilder(ReferencePointDialogBuilder(this@MarkGpsCenterAction, location), this))
        }.show()
    }

}
