/*
 * Drives the main screen's navigation drawer and the About, Settings and Diagnostics screens under
 * Robolectric. Drawer tests open the drawer, act, then let animations run with settle before they
 * check the state. Started activities and browse intents are read back from the shadow activity.
 * Two tests change state held outside the activity, DDKLocationService.isAlternateServer and the
 * app's subscribedSku, and put it back.
 */
package com.pelvodor.locationprovider

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.pelvodor.locationprovider.TestApp.app
import com.pelvodor.locationprovider.TestApp.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** A fragment that the settings screen must refuse to load. */
class SubscriptionSettingsFragment : PreferenceFragment()

/** J7 the navigation drawer, J8 About, J9 Settings and J10 Diagnostics. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /** Lets the drawer's animation run: frames go by and are drawn, as on a device. */
    private fun MainActivity.settle() = repeat(20) {
        // 20 steps of 50 ms advance the main looper by one second in all.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun drawerItemsOpenTheirScreensAndPagesAndCloseTheDrawer() {
        val main = TestApp.startMain().get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer)
        val menu = main.findViewById<NavigationView>(R.id.navigationView).menu
        // Maps each page item to the URL it should open.
        val pages = mapOf(R.id.nav_community to R.string.url_community, R.id.nav_faq to R.string.url_faq,
            R.id.nav_help to R.string.url_help, R.id.nav_how_gps_works to R.string.url_how_gps_works,
            R.id.nav_performance to R.string.url_performance)
        for ((item, url) in pages) {
            // Opening without animation lets the item act on a drawer that is already open.
            drawer.openDrawer(GravityCompat.START, false)
            menu.performIdentifierAction(item, 0)
            main.settle()
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
            // Each page item both closes the drawer and opens its URL.
            assertEquals(main.getString(url), shadowOf(main).nextStartedActivity.dataString)
        }
        menu.performIdentifierAction(R.id.nav_about, 0)
        assertEquals(AboutActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        menu.performIdentifierAction(R.id.nav_settings, 0)
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        menu.performIdentifierAction(R.id.nav_subscribe_nmea_yearly, 0)
        idle()
        // The yearly item starts a purchase flow for the yearly SKU as a subscription, which shows
        // in the billing client's one log line.
        assertTrue(ShadowLog.getLogsForTag("BillingClient").single().msg.contains("com.pelvodor.locationprovider.nmea.999y (subs)"))

        drawer.openDrawer(GravityCompat.START, false)
        // Back with the drawer open closes the drawer instead of finishing the screen.
        main.onBackPressed()
        main.settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(main.isFinishing)
    }

    @Test
    fun drawerShowsTheSubscriptionAndHidesThePurchaseItems() {
        val main = TestApp.startMain().get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer)
        val menu = main.findViewById<NavigationView>(R.id.navigationView).menu
        // Each check follows a full open and close of the drawer, with settling after both.
        fun moveDrawer() {
            drawer.openDrawer(GravityCompat.START)
            main.settle()
            drawer.closeDrawer(GravityCompat.START)
            main.settle()
        }
        fun info() = main.findViewById<TextView>(R.id.subscriptionInfo).text.toString()
        fun purchaseItemsVisible() = listOf(R.id.nav_subscribe_nmea_monthly, R.id.nav_subscribe_nmea_yearly).map { menu.findItem(it).isVisible }

        // sbas_available 1 shows no subscription and offers both purchase items; 2 hides them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("sbas_available", 1).apply()
        moveDrawer()
        assertEquals(main.getString(R.string.subs_no), info())
        assertEquals(listOf(true, true), purchaseItemsVisible())
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("sbas_available", 2).apply()
        moveDrawer()
        assertEquals(listOf(false, false), purchaseItemsVisible())

        app.subscribedSku = "com.pelvodor.locationprovider.nmea.199m"
        moveDrawer()
        // Reset right after the drawer has shown it, before the assertion reads the text.
        app.subscribedSku = null
        assertEquals(main.getString(R.string.subs_sbas_monthly), info())
    }

    @Test
    fun aboutShowsTheVersionAndTheClickCodeTogglesDevelopmentMode() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val label = about.findViewById<TextView>(R.id.versionText)
        // The label is the app name and the version joined by " - ".
        assertEquals("GNSS Monitor - 1.0.9f6e001", label.text.toString())
        label.performLongClick()
        label.performLongClick() // "--" is no prefix of the code: it starts over
        assertEquals(0, about.clickCount)
        // A long click counts as '-' and a click as '.'; entering the whole code switches on the
        // alternate server flag, shows a toast and adds a "-dev" suffix to the label.
        for (c in "-..-..-.-") if (c == '.') label.performClick() else label.performLongClick()
        assertTrue(DDKLocationService.isAlternateServer)
        // Turned back off here, since the flag lives on the service class and not on this
        // activity.
        DDKLocationService.isAlternateServer = false
        assertEquals("Development mode: true", ShadowToast.getTextOfLatestToast())
        assertEquals("GNSS Monitor - 1.0.9f6e001-dev", label.text.toString())

        // Both links open their URL with a view intent, through the privacy and terms listeners.
        for ((button, url) in listOf(R.id.privacy_link to R.string.url_privacy, R.id.tos_link to R.string.url_tos)) {
            about.findViewById<View>(button).performClick()
            val browse = shadowOf(about).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browse.action)
            assertEquals(about.getString(url), browse.dataString)
        }
    }

    @Test
    fun settingsShowTheLogFolderAndSummariesFollowNewValues() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("reference_location", "48.1 11.5").apply()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
        // The log_gps summary shows the app's external files folder.
        assertEquals(app.getExternalFilesDir(null).toString(), fragment.findPreference("log_gps").summary)
        val reference = fragment.findPreference("reference_location") as EditTextPreference
        assertEquals("48.1 11.5", reference.summary)
        // Calling the change listener with a new value updates the summary at once.
        reference.onPreferenceChangeListener.onPreferenceChange(reference, "1 2")
        assertEquals("1 2", reference.summary)
        // A normal screen gives a single pane.
        assertFalse(settings.onIsMultiPane())
        fun showFragment(fragment: Class<*>) = Robolectric.buildActivity(SettingsActivity::class.java,
            Intent(app, SettingsActivity::class.java).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.name)).setup()
        // SettingsFragment is accepted when it is named in EXTRA_SHOW_FRAGMENT.
        showFragment(SettingsActivity.SettingsFragment::class.java)
        // PreferenceActivity throws IllegalArgumentException for a fragment it does not accept, as
        // it does for this test-only class.
        assertThrows(IllegalArgumentException::class.java) { showFragment(SubscriptionSettingsFragment::class.java) }

        val list = ListPreference(settings).apply {
            entries = arrayOf("Monthly", "Yearly")
            entryValues = arrayOf("m", "y")
        }
        // A list preference's summary becomes the entry for the new value: "y" maps to "Yearly",
        // while a value with no entry clears the summary to null.
        PreferenceSummaryListener.onPreferenceChange(list, "y")
        assertEquals("Yearly", list.summary)
        PreferenceSummaryListener.onPreferenceChange(list, "x")
        assertEquals(null, list.summary)
    }

    @Test
    @Config(qualifiers = "xlarge")
    fun settingsHaveTwoPanesOnExtraLargeScreens() {
        // The xlarge qualifier makes the same activity report two panes.
        assertTrue(Robolectric.buildActivity(SettingsActivity::class.java).setup().get().onIsMultiPane())
    }

    @Test
    fun diagnosticsShowsItsLayout() {
        val intent = Intent(app, DiagnosticsActivity::class.java)
        val diagnostics = Robolectric.buildActivity(DiagnosticsActivity::class.java, intent).setup().get()
        val found = ArrayList<View>()
        // The diagnostics title appears exactly once in the view tree.
        diagnostics.window.decorView.findViewsWithText(found, app.getString(R.string.title_diagnostics), View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, found.size)
    }
}
