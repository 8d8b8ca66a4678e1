package com.pelvodor.locationprovider

import android.content.Context
import android.location.Location
import android.preference.PreferenceManager

/**
 * Loads the stored "reference_location" ("lat lon [alt]") into the centre that both trackers plot
 * against. A blank or illegal value gives 0,0, so the next fix becomes the centre.
 */
internal class ReferenceSource(private val context: Context, private val center: Location) {
    fun reload() {
        val fields = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("reference_location", "")!!.split("\\s+".toRegex())
        val values = try {
            if (fields.size >= 2) fields.take(3).map(CoordinateParser::parseCoordinate) else emptyList()
        } catch (e: IllegalArgumentException) {
            emptyList()
        }
        center.latitude = values.getOrElse(0) { 0.0 }
        center.longitude = values.getOrElse(1) { 0.0 }
        center.altitude = values.getOrElse(2) { 0.0 }
    }
}
