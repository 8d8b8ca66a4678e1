/*
 * Fills an Anko alert builder with a reference-point dialog: a title, prompts, a text field, and
 * an OK button that hands the stored location to the outer action.
 */
package com.pelvodor.locationprovider

import android.content.DialogInterface
import android.location.Location

import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView
import org.jetbrains.anko.editText
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

internal class ReferencePointDialogBuilder(
    internal val outer: MarkGpsCenterAction,
    internal val location: Location?
) : (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.title = "Set Reference Point"
        builder.customView {
            verticalLayout {
                // The two reference-point prompts appear only when a location was given; with
                // null, only the optional name prompt and field show.
                location?.run { textView("This device is now at a reference FFP!") }
                location?.run { textView("Enter FFP Location name") }
                textView("Please enter a target name (Optional, for future reference!)") {}
                editText()
                builder.negativeButton("Cancel") { _ -> }
                // OK passes the location, even when null, to triggerReferenceLocation; Cancel does
                // nothing.
                builder.positiveButton("OK") { _ ->
                    outer.triggerReferenceLocation(location)
                }
            }
        }
    }
}
