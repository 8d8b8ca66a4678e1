/*
 * Long presses advance the shared clickCount when the code expects '-', else reset it; nine
 * matched steps reset the count and call toggleDevMode.
 */
package com.pelvodor.locationprovider

import android.view.View

internal class AboutLongClickListener(private val activity: AboutActivity) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        if (activity.code[activity.clickCount] == '-') {
            ++activity.clickCount
        } else {
            activity.clickCount = 0
        }
        if (activity.clickCount >= 9) {
            activity.clickCount = 0
            activity.toggleDevMode()
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        return true
    }
}
