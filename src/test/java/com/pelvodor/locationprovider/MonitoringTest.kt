/*
 * Runs MainActivity's tracking against the shadow LocationManager. Fixes and NMEA messages are
 * injected there, and the set of GPS update listeners shows whether tracking is registered. The
 * FAB toggles tracking, swapping its icon and the keep-screen-on flag. Stored preferences such as
 * reference_location and sbas_available, and the app's lastPurchase, are put in place before the
 * FAB is pressed.
 */
package com.pelvodor.locationprovider

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.preference.PreferenceManager
import android.view.WindowManager
import android.widget.TextView
import com.android.billingclient.api.Purchase
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pelvodor.locationprovider.TestApp.app
import com.pelvodor.locationprovider.TestApp.fix
import com.pelvodor.locationprovider.TestApp.idle
import com.pelvodor.locationprovider.TestApp.locationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** J2 monitoring on the main screen and J3 the SBAS test from NMEA. */
@RunWith(RobolectricTestRunner::class)
class MonitoringTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Empty while tracking is off, and one entry while the GPS tracker is registered.
     */
    private val gpsListeners get() = shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER)

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Gives the resource id that the FAB's current drawable was created from, which tells the play
     * icon from the stop icon.
     */
    private fun MainActivity.fabIcon() = shadowOf(findViewById<FloatingActionButton>(R.id.fab).drawable).createdFromResId
    private fun MainActivity.keepsScreenOn() = window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    private fun MainActivity.toggle() {
        findViewById<FloatingActionButton>(R.id.fab).performClick()
        // Runs the work that the click posted to the main looper before the test checks the
        // screen.
        idle()
    }

    @Test
    fun startPlotsFixesAroundTheReferenceAndStopEndsTracking() {
        prefs.edit().putString("reference_location", "48.1 11.5 520").apply()
        val controller = TestApp.startMain()
        val main = controller.get()
        main.toggle()
        assertEquals(R.drawable.ic_stop_24dp, main.fabIcon())
        assertTrue(main.keepsScreenOn())
        assertEquals(main.getString(R.string.msg_waiting_for_gps_fix), main.text(R.id.baseLocationView))

        // The first fix is 0.0001° north of the reference and 2 m higher; the second is 0.0002°
        // east.
        shadowOf(locationManager).simulateLocation(fix(48.1001, 11.5, 522.0, 1000))
        shadowOf(locationManager).simulateLocation(fix(48.1, 11.5002, 521.0, 3000))
        idle()
        // The first point's z is 520 - 522 = -2 m, the same origin-minus-fix rule as for x and y.
        val points = main.findViewById<MeasurementView>(R.id.measurementView).primaryMeasure.points
        // Offsets in metres, origin minus fix: 0.0001° of latitude is 11.06 m, 0.0002° of
        // longitude at 48.1° is 14.87 m
        assertEquals(listOf(0f, -11.0574f, -2f), points[0].let { listOf(it.x, it.y, it.z) })
        assertEquals(-14.8686f, points[1].x, 0.001f)
        assertEquals(0f, points[1].y, 0.001f)
        // The location line shows the latest fix as "lat lon @alt".
        assertEquals("48.1 11.5002 @521", main.text(R.id.baseLocationView))
        assertEquals("\u00B15m 1\u03C3=0m", main.text(R.id.baseAccuracyView))

        main.toggle()
        assertEquals(R.drawable.ic_play_arrow_24dp, main.fabIcon())
        assertFalse(main.keepsScreenOn())
        assertTrue(gpsListeners.isEmpty())
        assertEquals(main.getString(R.string.msg_start_the_service), main.text(R.id.baseLocationView))

        main.toggle()
        assertEquals(1, gpsListeners.size)
        // Pausing and stopping the activity ends tracking just as the button does, and resets the
        // icon.
        controller.pause().stop()
        assertTrue(gpsListeners.isEmpty())
        assertEquals(R.drawable.ic_play_arrow_24dp, main.fabIcon())
    }

    @Test
    fun anIllegalReferenceMakesTheFirstFixTheCentre() {
        prefs.edit().putString("reference_location", "91x 11").apply()
        val main = TestApp.startMain().get()
        main.toggle()
        // parseCoordinate refuses "91x", so the screen warns and the centre stays at 0, 0, 0 until
        // the first fix sets it.
        assertEquals("Illegal reference coordinates (91x 11). Using current location as a reference.", ShadowToast.getTextOfLatestToast())
        shadowOf(locationManager).simulateLocation(fix(48.1001, 11.5, 522.0))
        idle()
        val point = main.findViewById<MeasurementView>(R.id.measurementView).primaryMeasure.points.single()
        assertEquals(listOf(0f, 0f, 0f), listOf(point.x, point.y, point.z))
    }

    @Test
    fun theTrackKeepsTheLast600Points() {
        val main = TestApp.startMain().get()
        main.toggle()
        val tracker = gpsListeners.single()
        // Calls the tracker directly with times 0 to 600. One point more than the limit pushes out
        // the oldest, so the first point kept has t = 1.
        repeat(601) { tracker.onLocationChanged(fix(48.0 + it * 1e-5, 11.0, time = it.toLong())) }
        val points = main.findViewById<MeasurementView>(R.id.measurementView).primaryMeasure.points
        assertEquals(600, points.size)
        assertEquals(1L, points.first().t)
    }

    @Test
    fun sbasWithoutSubscriptionAsksToSubscribe() {
        prefs.edit().putInt("sbas_available", 1).apply()
        val main = TestApp.startMain().get()
        main.toggle()
        assertEquals(main.getString(R.string.msg_no_subscription), main.text(R.id.enhancedLocationView))
        // Without a purchase, the screen shows the no-subscription text and asks the user to
        // subscribe; the dialog's negative button opens the performance page.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.msg_please_subscribe), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        val browse = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals(main.getString(R.string.url_performance), browse.dataString)
    }

    @Test
    fun sbasWithSubscriptionStartsTheDdkTracker() {
        prefs.edit().putInt("sbas_available", 1).apply()
        // A purchase whose product id is the monthly SKU is enough for the DDK tracker to bind its
        // service, which shows as one bound connection.
        app.lastPurchase = Purchase("{\"productId\":\"com.pelvodor.locationprovider.nmea.199m\"}", "")
        val main = TestApp.startMain().get()
        main.toggle()
        assertEquals(main.getString(R.string.msg_connecting_to), main.text(R.id.enhancedLocationView))
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        // Cleared so that the purchase does not outlive this test.
        app.lastPurchase = null
    }

    @Test
    fun aRefusedPermissionClosesTheScreen() {
        // Built directly rather than through startMain, so the screen asks for fine location
        // itself.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions.single())
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(main.getString(R.string.toast_location_permission_required), ShadowToast.getTextOfLatestToast())
        assertTrue(main.isFinishing)
    }

    @Test
    fun theFirstNonZeroGgaFixQualityIsStoredAndStopsMonitoring() {
        val main = TestApp.startMain().get()
        main.toggle()
        // In GGA the sixth field after the sentence name is the fix quality. Here it is empty, so
        // nothing is stored and tracking goes on. The backslash keeps Kotlin from reading $GNGGA
        // as a template.
        shadowOf(locationManager).simulateNmeaMessage("\$GNGGA,123519,,,,,,08,0.9,545.4,M,46.9,M,,*47", 1)
        idle()
        assertFalse(prefs.contains("sbas_available"))
        assertEquals(1, gpsListeners.size)

        shadowOf(locationManager).simulateNmeaMessage("\$GPGGA,123519,4807.038,N,01131.000,E,2,08,0.9,545.4,M,46.9,M,,*47", 2)
        idle()
        // Quality 2 is stored as it is, reported in the accuracy view and in a snackbar, and ends
        // monitoring.
        assertEquals(2, prefs.getInt("sbas_available", 0))
        assertEquals(main.getString(R.string.msg_sbas_not_available), main.text(R.id.enhancedAccuracyView))
        assertEquals(main.getString(R.string.msg_sbas_not_available),
            main.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        assertTrue(gpsListeners.isEmpty())

        main.toggle()
        shadowOf(locationManager).simulateNmeaMessage("\$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", 3)
        idle()
        // Once a value is stored, a later quality of 1 leaves it at 2 and tracking keeps running.
        assertEquals(2, prefs.getInt("sbas_available", 0))
        assertEquals(1, gpsListeners.size)
    }
}
