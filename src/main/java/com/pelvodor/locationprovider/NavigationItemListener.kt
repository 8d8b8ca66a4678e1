/*
 * Handles taps on the navigation drawer menu. Each known item opens another screen, opens a web
 * page whose address comes from a string resource, or starts a subscription purchase through the
 * app's billing manager. After any item, including an unknown id, the drawer is closed and the tap
 * is reported as handled.
 */
package com.pelvodor.locationprovider

import android.view.Gravity
import android.view.MenuItem
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import org.jetbrains.anko.browse
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor

internal class NavigationItemListener(private val activity: MainActivity) : NavigationView.OnNavigationItemSelectedListener {

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_about -> activity.startActivity(activity.intentFor<AboutActivity>())
            R.id.nav_community -> activity.browse(activity.getString(R.string.url_community))
            R.id.nav_faq -> activity.browse(activity.getString(R.string.url_faq))
            R.id.nav_help -> activity.browse(activity.getString(R.string.url_help))
            R.id.nav_how_gps_works -> activity.browse(activity.getString(R.string.url_how_gps_works))
            R.id.nav_performance -> activity.browse(activity.getString(R.string.url_performance))
            R.id.nav_settings -> activity.startActivity(activity.intentFor<SettingsActivity>())
            // Starts the purchase flow for a fixed monthly product id with billing type subs. The
            // yearly item below differs only in its product id.
            R.id.nav_subscribe_nmea_monthly -> activity.ddkApp.billingManager.launchPurchaseFlow(
                activity,
                "com.pelvodor.locationprovider.nmea.199m",
                "subs"
            )
            R.id.nav_subscribe_nmea_yearly -> activity.ddkApp.billingManager.launchPurchaseFlow(
                activity,
                "com.pelvodor.locationprovider.nmea.999y",
                "subs"
            )
        }
        // Closes the drawer from the start side after every item, even one that matched no branch.
        activity.find<DrawerLayout>(R.id.drawer).closeDrawer(Gravity.START)
        // Returning true marks the tapped item as the selected one.
        return true
    }
}
