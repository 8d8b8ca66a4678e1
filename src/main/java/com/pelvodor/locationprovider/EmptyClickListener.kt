/*
 * A shared click listener that ignores every click it receives.
 */
package com.pelvodor.locationprovider

import android.view.View

internal object EmptyClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}
