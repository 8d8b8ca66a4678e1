/*
 * Splits the stored reference on whitespace, parses latitude and longitude with CoordinateParser
 * and altitude as a plain double, and writes all three into the shared center Location in place.
 */
package com.pelvodor.locationprovider

import android.content.Context
import android.location.Location
import android.preference.PreferenceManager
import com.pelvodor.locationprovider.CoordinateParser.parseCoordinate

/**
 * Loads the stored "reference_location" ("lat lon [alt]") into the centre that both trackers plot
 * against. A blank or illegal value gives 0,0, so the next fix becomes the centre.
 */
internal class ReferenceSource(private val context: Context, private val center: Location) {
    fun reload() {
        val fields = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("reference_location", "")!!.split("\\s+".toRegex())
        val reference = try {
            // For example "48.1 11.5" has two fields, so the altitude becomes 0.0.
            if (fields.size < 2) null
            else doubleArrayOf(parseCoordinate(fields[0]), parseCoordinate(fields[1]), fields.getOrNull(2)?.toDouble() ?: 0.0)
        } catch (e: IllegalArgumentException) {
            // This also catches a bad altitude, since NumberFormatException is an
            // IllegalArgumentException; "91x 11" lands here and gives 0, 0, 0.
            null
        } ?: DoubleArray(3)
        center.latitude = reference[0]
        center.longitude = reference[1]
        center.altitude = reference[2]
    }
}
