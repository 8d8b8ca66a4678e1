/*
 * Refreshes the drawer's subscription text and the visibility of the two subscribe menu items each
 * time the drawer's state changes. The subscribed SKU picks the text, and an active subscription
 * of either kind hides both subscribe items. Separately, both items are also hidden unless the
 * default shared preferences hold 1 under sbas_available.
 */
package com.pelvodor.locationprovider

import android.preference.PreferenceManager
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import org.jetbrains.anko.find

class SubscriptionDrawerListener(private val activity: MainActivity) : DrawerLayout.SimpleDrawerListener() {

    override fun onDrawerStateChanged(newState: Int) {
        // Any other non-null SKU matches no branch, so the text and the item visibility stay as
        // they were.
        when (activity.ddkApp.subscribedSku) {
            "com.pelvodor.locationprovider.nmea.199m" -> {
                activity.find<TextView>(R.id.subscriptionInfo).text =
                    activity.getString(R.string.subs_sbas_monthly)
                activity.find<NavigationView>(R.id.navigationView).menu.findItem(R.id.nav_subscribe_nmea_monthly)
                    .run { isVisible = false }
                activity.find<NavigationView>(R.id.navigationView).menu.findItem(R.id.nav_subscribe_nmea_yearly)
                    .run { isVisible = false }
            }
            "com.pelvodor.locationprovider.nmea.999y" -> {
                activity.find<TextView>(R.id.subscriptionInfo).text =
                    activity.getString(R.string.subs_sbas_yearly)
                activity.find<NavigationView>(R.id.navigationView).menu.findItem(R.id.nav_subscribe_nmea_monthly)
                    .run { isVisible = false }
                activity.find<NavigationView>(R.id.navigationView).menu.findItem(R.id.nav_subscribe_nmea_yearly)
                    .run { isVisible = false }
            }
            // With no subscription, only the text changes; item visibility is left to the
            // preference check below.
            null -> {
                activity.find<TextView>(R.id.subscriptionInfo).text =
                    activity.getString(R.string.subs_no)
            }
        }
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // A missing key reads as 0, so the items are hidden until the preference is 1. Nothing in
        // this listener makes them visible again once hidden.
        if (preferences.getInt("sbas_available", 0) != 1) {
            activity.find<NavigationView>(R.id.navigationView).menu.findItem(R.id.nav_subscribe_nmea_monthly)
                .run { isVisible = false }
            activity.find<NavigationView>(R.id.navigationView).menu.findItem(R.id.nav_subscribe_nmea_yearly)
                .run { isVisible = false }
        }
    }
}
