package com.pelvodor.locationprovider

import android.content.DialogInterface

/**
 * Dialog button handler that does nothing.
 */
object EmptyDialogClickListener : (DialogInterface) -> Unit {
    /**
     * Used where a dialog button needs a handler but the click should do nothing more.
     */
    override fun invoke(it: DialogInterface) {}
}
