/*
 * Tracks the shared AboutActivity clickCount: a tap advances it when the code expects '.',
 * otherwise resets it to zero.
 */
package com.pelvodor.locationprovider

import android.view.View

internal class AboutDotClickListener(private val activity: AboutActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (activity.code[activity.clickCount] == '.') {
            ++activity.clickCount
        } else {
            activity.clickCount = 0
        }
    }
}
