/*
 * Handles the dialog's Current Location button. It stores the owner's latitude, longitude and
 * altitude as one space-separated string in reference_location. It copies the same values into the
 * shared reference location object and resets the measurement view.
 */
package com.pelvodor.locationprovider

import android.content.DialogInterface
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup

import com.google.android.material.snackbar.Snackbar

internal class CurrentPositionHandler(
        private val owner: ReferenceDialogBuilder
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // location must be non-null; the dialog only adds this button when it is. For example,
        // 48.1, 11.5 and 520.0 are stored as "48.1 11.5 520.0".
        val text = "${owner.owner.location!!.latitude} ${owner.owner.location!!.longitude} ${owner.owner.location!!.altitude}"
        val prefs = PreferenceManager.getDefaultSharedPreferences(
                owner.owner.outer.host)
        val editor = prefs.edit()
        editor.putString("reference_location", text)
        editor.apply()
        // No reload runs here. The in-memory reference is set directly, and it matches the stored
        // text because both come from the same location.
        owner.owner.outer.referenceLocation.latitude = owner.owner.location!!.latitude
        owner.owner.outer.referenceLocation.longitude = owner.owner.location!!.longitude
        owner.owner.outer.referenceLocation.altitude = owner.owner.location!!.altitude
        owner.owner.outer.host.findViewById<MeasurementView>(R.id.measurementView).reset()
        val root = (owner.owner.outer.host.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
        Snackbar
                .make(root!!,
                        R.string.snack_reference_set_to_current_pos,
                        Snackbar.LENGTH_LONG)
                .show()
    }
}
