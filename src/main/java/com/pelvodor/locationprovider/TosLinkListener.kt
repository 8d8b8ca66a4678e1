/*
 * On click, hands the url_tos string to Anko's browse, which starts a view intent from the
 * activity.
 */
package com.pelvodor.locationprovider

import android.view.View
import org.jetbrains.anko.browse

/**
 * Opens the terms of service.
 */
internal class TosLinkListener(private val activity: AboutActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.browse(activity.getString(R.string.url_tos))
    }
}
