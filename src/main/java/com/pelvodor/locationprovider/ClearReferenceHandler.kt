/*
 * Handles the reference dialog's Clear button. It stores an empty reference_location in the
 * default shared preferences, has the host's reference source reload, and shows a snackbar.
 */
package com.pelvodor.locationprovider

import android.content.DialogInterface
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup

import com.google.android.material.snackbar.Snackbar

internal class ClearReferenceHandler(
        private val owner: ReferenceDialogBuilder
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(
                owner.owner.outer.host)
        val editor = prefs.edit()
        editor.putString("reference_location", "")
        editor.apply()
        // apply updates the in-memory preferences at once, so reload already sees the empty value.
        owner.owner.outer.host.referenceSource().reload()
        // root!! throws if the content view is not a ViewGroup or has no child.
        val root = (owner.owner.outer.host.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
        Snackbar
                .make(root!!,
                        R.string.snack_reference_auto,
                        Snackbar.LENGTH_LONG)
                .show()
    }
}
