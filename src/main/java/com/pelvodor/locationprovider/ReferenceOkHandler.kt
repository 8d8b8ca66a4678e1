/*
 * Handles OK in the reference dialog. It saves the field's text as reference_location, has the
 * host's reference source reload from preferences, and confirms with a snackbar.
 */
package com.pelvodor.locationprovider

import android.content.DialogInterface
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.google.android.material.snackbar.Snackbar

internal class ReferenceOkHandler(
        private val editText: EditText,
        private val owner: ReferenceDialogBuilder
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // Any text, including an empty string, is stored exactly as typed.
        val text = editText.text.toString()
        val prefs = PreferenceManager.getDefaultSharedPreferences(
                owner.owner.outer.host)
        val editor = prefs.edit()
        editor.putString("reference_location", text)
        editor.apply()
        // apply has already updated the in-memory preferences, so reload reads the new text even
        // if the disk write is pending.
        owner.owner.outer.host.referenceSource().reload()
        // The snackbar is anchored to the first child of the activity's content view
        val root = (owner.owner.outer.host.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
        // root!! throws when the content view has no first child.
        Snackbar
                .make(root!!,
                        R.string.snack_reference_set,
                        Snackbar.LENGTH_LONG)
                .show()
    }
}
