/*
 * Extends the location source's error handling. After the base reaction, it logs a service_error
 * analytics event and runs the main activity's stop action.
 */
package com.pelvodor.locationprovider

import android.content.Context
import android.os.Bundle

class ServiceErrorHandler(private val owner: MainActivity.GpsTracker, context: Context) : LocationSource(context) {

    override fun onError() {
        super.onError()
        owner.mainActivity.analytics.logEvent("service_error", Bundle())
        owner.mainActivity.stopAction.invoke()
    }
}
