/*
 * Builds the reference dialog's custom view: a padded vertical layout with one field prefilled
 * from the stored reference_location, or empty if none is saved. It also registers OK and Clear
 * buttons on the given AlertBuilder. A Current Location button is added only when the owner has a
 * location. Each handler gets this builder and reaches the host through owner.outer.
 */
package com.pelvodor.locationprovider

import android.preference.PreferenceManager
import android.view.ViewManager
import android.widget.LinearLayout

import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.verticalLayout

/**
 * owner is public so the handlers can read owner.location and owner.outer.
 */
internal class ReferenceDialogBuilder(
        val owner: ReferencePointDialogBuilder,
        private val ui: AlertBuilder<*>
): (ViewManager) -> Unit {
    override fun invoke(viewManager: ViewManager) {
        viewManager.apply {
            verticalLayout {
                padding = dip(16)

                val referenceInput = editText {
                    hint = context.getString(R.string.hint_reference_location)
                    val prefs = PreferenceManager.getDefaultSharedPreferences(
                            owner.outer.host)
                    setText(prefs.getString("reference_location", ""))
                }
                // The field spans the full width.
                referenceInput.layoutParams = LinearLayout.LayoutParams(matchParent, LinearLayout.LayoutParams.WRAP_CONTENT)

                // The OK handler holds this field and reads its text only when pressed.
                ui.positiveButton(android.R.string.ok, ReferenceOkHandler(referenceInput, this@ReferenceDialogBuilder))
                ui.negativeButton("Clear", ClearReferenceHandler(this@ReferenceDialogBuilder))

                // With a null location only OK and Clear appear, which keeps
                // CurrentPositionHandler's non-null assertions from failing.
                if (owner.location != null)
                    ui.neutralPressed("Current Location", CurrentPositionHandler(this@ReferenceDialogBuilder))
            }
        }
    }
}
