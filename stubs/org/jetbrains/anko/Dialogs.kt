/*
 * Stand-in for Anko's dialog builder (Anko is not served): a title, a message, a custom view and
 * up to three buttons, shown as an android.app.AlertDialog.
 */
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewManager
import android.widget.FrameLayout

class AlertBuilder<out D : DialogInterface> internal constructor(val ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)

    /**
     * Reading title or message gives the last value set, or empty, in this stub; Anko's builder
     * has no getter for them and throws.
     */
    var title: CharSequence = ""
        set(value) {
            field = value
            builder.setTitle(value)
        }

    internal var message: CharSequence = ""
        set(value) {
            field = value
            builder.setMessage(value)
        }

    var customView: View? = null
        set(value) {
            field = value
            builder.setView(value)
        }

    fun positiveButton(textResource: Int, onClicked: (dialog: D) -> Unit) =
            positiveButton(ctx.getString(textResource), onClicked)

    fun positiveButton(text: String, onClicked: (dialog: D) -> Unit) {
        builder.setPositiveButton(text) { dialog, _ -> onClicked(dialog.cast()) }
    }

    fun negativeButton(text: String, onClicked: (dialog: D) -> Unit) {
        builder.setNegativeButton(text) { dialog, _ -> onClicked(dialog.cast()) }
    }

    fun neutralPressed(text: String, onClicked: (dialog: D) -> Unit) {
        builder.setNeutralButton(text) { dialog, _ -> onClicked(dialog.cast()) }
    }

    fun show(): D = builder.show().cast()

    @Suppress("UNCHECKED_CAST")
    private fun DialogInterface.cast() = this as D
}

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
        AlertBuilder<DialogInterface>(this).apply(init)

fun Context.alert(message: Int, init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
        alert {
            this.message = ctx.getString(message)
            init()
        }

/** Builds the dialog's custom view with the view DSL. */
fun AlertBuilder<*>.customView(dsl: ViewManager.() -> Unit) {
    // The dialog's view here is a FrameLayout holding whatever the DSL adds, while Anko uses the
    // single view the DSL builds, with no wrapper.
    customView = FrameLayout(ctx).apply(dsl)
}
