package com.pelvodor.locationprovider

import android.location.Location
import android.util.Log
import org.jetbrains.anko.alert

/**
 * Action to mark the current GPS location as center.
 */
class MarkGpsCenterAction(val activity: MainActivity,
                          val locationSource: MainActivity.GpsTracker,
                          val location: Location) : () -> Unit {

    override fun invoke() = markGpsLocationAsCenter()

    fun markGpsLocationAsCenter() {
        Log.d(MainActivity.TAG, "markGPSLocationAsCenter()")
        // The tracker may have no fix, so loc can be null; it goes to the dialog builder either
        // way.
        val loc: Location? = locationSource.getLocation()
        activity.alert(ReferencePointDialogBuilder(this, loc)).a()
    }

}
