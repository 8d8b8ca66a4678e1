/*
 * Robolectric tests that run DDKLocationService against a CorrectionServer on localhost, checking
 * what reaches broadcast receivers, the notification, the log file and the server. Each test gets
 * a fresh server in startServer, whose port goes into the ddk.main_server system property. stop()
 * tears down the last bound service, the server, the purchase and the static satellite status.
 * Tests feed the service through ShadowLocationManager's simulate calls and the shadow's
 * gnssStatus, then drain the main looper with idle() or poll with await. A test that needs a
 * session calls subscribe before bind, then registered().
 */
package com.pelvodor.locationprovider

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.GnssClock
import android.location.GnssMeasurement
import android.location.GnssMeasurementsEvent
import android.location.GnssStatus
import android.location.GpsStatus
import android.location.Location
import android.location.LocationManager
import android.preference.PreferenceManager
import android.widget.TextView
import com.android.billingclient.api.Purchase
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pelvodor.locationprovider.TestApp.app
import com.pelvodor.locationprovider.TestApp.fix
import com.pelvodor.locationprovider.TestApp.idle
import com.pelvodor.locationprovider.TestApp.locationManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager
import server.CorrectionServer

/**
 * LocationManager as a device gives it to an app that targets API 30: its GpsStatus calls work
 * (Robolectric refuses them on every SDK above 30, whatever the app targets), and the status
 * holds the satellites that the test gives.
 */
@Implements(LocationManager::class)
class TargetApi30LocationManager : ShadowLocationManager() {
    /**
     * Always reports success, so registering a GpsStatus listener goes on as on an API 30 device.
     */
    @Implementation
    override fun addGpsStatusListener(listener: GpsStatus.Listener?) = true

    @Implementation
    override fun removeGpsStatusListener(listener: GpsStatus.Listener?) {}

    /**
     * The passed status is ignored: each call builds a new GpsStatus from the current gnssStatus,
     * with a time to first fix of 0.
     */
    @Implementation
    protected fun getGpsStatus(status: GpsStatus?): GpsStatus = GpsStatus.create(gnssStatus, 0)

    companion object {
        // Static, so it outlives a test; stop() resets it through satellites(0).
        var gnssStatus: GnssStatus = GnssStatus.Builder().build()
    }
}

/** J11 the DDK location service, with the correction server's stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TargetApi30LocationManager::class])
class ServiceTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private lateinit var server: CorrectionServer
    private var service: DDKLocationService? = null
    private val intent = Intent(app, DDKLocationService::class.java)

    @Before
    fun startServer() {
        // The token matches subscribe()'s default, and org-7 is the fingerprint the subscribed
        // test expects after registration.
        server = CorrectionServer(0, 30, "org-7", "sub-token")
        System.setProperty("ddk.main_server", "http://127.0.0.1:${server.port()}")
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun stop() {
        // Only the service from the latest bind() is destroyed here; a test that binds twice
        // destroys the first one itself.
        service?.onDestroy()
        satellites(0)
        server.stop()
        app.lastPurchase = null
    }

    private fun subscribe(token: String = "sub-token") {
        app.lastPurchase = Purchase("{\"productId\":\"com.pelvodor.locationprovider.nmea.199m\",\"purchaseToken\":\"$token\"}", "")
    }

    /** What the system does when a client binds the service. */
    private fun bind() = Robolectric.buildService(DDKLocationService::class.java, intent).create().get().also {
        service = it
        it.onBind(intent)
    }

    /**
     * Polls for up to 5 s, idling the main looper each round and sleeping 10 ms; the assertion
     * after the loop re-checks, so a timeout fails instead of returning quietly.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    /** The GNSS chip's satellites, as the device's GpsStatus reports them. */
    private fun satellites(used: Int) {
        TargetApi30LocationManager.gnssStatus = GnssStatus.Builder().apply {
            // Six GPS satellites, svids 1 to 6, of which the first `used` are marked used in the
            // fix; satellites(4) marks svids 1 to 4, the list later expected in the post's usi
            // array.
            repeat(6) { addSatellite(GnssStatus.CONSTELLATION_GPS, it + 1, 30f, 45f, 90f, true, true, it < used, false, 0f, false, 0f) }
        }.build()
    }

    private fun notificationTitle() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(238945)?.extras?.getString(Notification.EXTRA_TITLE)

    /**
     * Each recorded request is a path, a space and the body, which is why callers parse the JSON
     * after substringAfter(' ').
     */
    private fun posts() = server.requests.filter { it.startsWith("/location") }

    private fun registered() = await { app.operatingMode != 0 }

    @Test
    fun withoutSubscriptionBoundEngineBroadcastsUncorrectedFixesUntilUnbound() {
        val received = mutableListOf<Location>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent.getParcelableExtra("com.pelvodor.locationprovider.location")!!)
            }
        }, IntentFilter("com.pelvodor.locationprovider.broadcast"))
        val service = bind()
        assertEquals(app.getString(R.string.msg_no_subscription),
            shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        shadowOf(locationManager).simulateLocation(fix(48.1, 11.5))
        idle()
        assertEquals(48.1, received.single().latitude, 0.0)
        assertEquals(app.getString(R.string.msg_no_subscription), notificationTitle())
        assertTrue(server.requests.isEmpty())

        service.onConfigurationChanged(app.resources.configuration)
        // The first unbind leaves the one location listener in place; only the unbind after
        // onRebind ends updates and removes the notification.
        service.onUnbind(intent)
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size)
        service.onRebind(intent)
        service.onUnbind(intent)
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty())
        assertNull(notificationTitle())
    }

    @Test
    fun subscribedTrackerRegistersPostsFixesAndPlotsTheAnswers() {
        subscribe()
        prefs.edit().putInt("sbas_available", 1).apply()
        val main = TestApp.startMain().get()
        val fab = main.findViewById<FloatingActionButton>(R.id.fab)
        fab.performClick()
        // Robolectric only records the binding and creates no service, so bind() runs the service
        // side by hand.
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        bind()
        registered()
        assertEquals(4, app.operatingMode)
        assertEquals("org-7", app.billingManager.fingerprint)

        satellites(4)
        shadowOf(locationManager).simulateLocation(fix(48.1, 11.5, 520.0))
        await { main.findViewById<MeasurementView>(R.id.measurementView).secondaryMeasure.points.size == 1 }
        assertEquals("48.1 11.5 @520", main.findViewById<TextView>(R.id.enhancedLocationView).text.toString())
        assertEquals("Active (RX: 1 packets)", notificationTitle())
        assertEquals(listOf(1, 2, 3, 4), JSONObject(posts().single().substringAfter(' ')).getJSONArray("usi").let { a -> List(a.length()) { a.getInt(it) } })

        // With only three satellites used, this fix must not be posted; the 200 ms sleep gives any
        // post time to reach the server before the count is checked.
        satellites(3)
        shadowOf(locationManager).simulateLocation(fix(48.1, 11.5, 520.0))
        idle()
        Thread.sleep(200)
        assertEquals(1, posts().size)

        fab.performClick()
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        // Robolectric does not call the service's onUnbind for an unbind, so the test does.
        service!!.onUnbind(intent)
        await { server.liveSessions() == 0 }
        service!!.onRebind(intent) // a restarted engine registers a new session
        await { server.liveSessions() == 1 }
    }

    @Test
    fun aServiceThatCannotBeBoundStopsMonitoring() {
        subscribe()
        prefs.edit().putInt("sbas_available", 1).apply()
        // bindService for this component now fails, so the button keeps its play icon and no
        // location updates are requested.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, DDKLocationService::class.java))
        val main = TestApp.startMain().get()
        val fab = main.findViewById<FloatingActionButton>(R.id.fab)
        fab.performClick()
        assertEquals(R.drawable.ic_play_arrow_24dp, shadowOf(fab.drawable).createdFromResId)
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun aLostSessionRegistersAgainAndAnUnknownSubscriptionIsDropped() {
        subscribe()
        val service = bind()
        registered()
        server.stop()
        // The first server was stopped just above, since stop() only stops the current one.
        server = CorrectionServer(0, 30, "org-8", "sub-token") // a restarted server knows no session
        System.setProperty("ddk.main_server", "http://127.0.0.1:${server.port()}")
        satellites(4)
        shadowOf(locationManager).simulateLocation(fix(48.1, 11.5))
        await { app.billingManager.fingerprint == "org-8" }
        assertEquals(1, server.liveSessions())
        assertEquals("Disconnected (retries: 2)", notificationTitle()) // the registration and the failed post

        // Destroyed by hand because the next bind() replaces the service field.
        service.onDestroy()
        subscribe("unknown-token")
        bind()
        await { app.lastPurchase == null }
        assertEquals(0, app.operatingMode)
    }

    @Test
    fun aDueLifetimeRenewsTheSession() {
        server.stop()
        // Differs from the setup server only in its second argument, 0 instead of 30.
        server = CorrectionServer(0, 0, "org-7", "sub-token")
        System.setProperty("ddk.main_server", "http://127.0.0.1:${server.port()}")
        subscribe()
        bind()
        registered()
        shadowOf(locationManager).simulateLocation(fix(48.1, 11.5))
        await { server.requests.any { it.startsWith("/renew") } }
        assertEquals(1, server.liveSessions())
    }

    @Test
    fun loggingWritesFixesAndNmeaToTheCsvFile() {
        prefs.edit().putBoolean("log_gps", true).putBoolean("log_nmea", true).apply()
        bind()
        // The explicit time 1000 makes the CSV row predictable; its accuracy 5.0 comes from fix().
        shadowOf(locationManager).simulateLocation(fix(48.1, 11.5, 520.0, 1000))
        shadowOf(locationManager).simulateNmeaMessage("\$GPGGA,123519,4807.038,N", 1000)
        idle()
        val log = app.getExternalFilesDir(null)!!.listFiles()!!.single { it.name.startsWith("location-log-") }.readText()
        assertEquals("gps,48.1,11.5,520.0,1000,5.0,\n\$GPGGA,123519,4807.038,N\n", log)
    }

    @Test
    fun rawMeasurementsGoIntoTheNextPostWithoutGlonass() {
        subscribe()
        bind()
        registered()
        // Both measurements share the state bits and received time, so they differ only in
        // constellation and svid.
        fun measurement(constellation: Int, svid: Int) = GnssMeasurement().apply {
            constellationType = constellation
            this.svid = svid
            state = GnssMeasurement.STATE_TOW_DECODED or GnssMeasurement.STATE_GLO_TOD_DECODED
            receivedSvTimeNanos = 1_234_567_890
        }
        // Sent before the fix, so these measurements are pending when that fix is posted.
        shadowOf(locationManager).simulateGnssMeasurementsEvent(GnssMeasurementsEvent.Builder().setClock(GnssClock())
            .setMeasurements(measurement(GnssStatus.CONSTELLATION_GPS, 12), measurement(GnssStatus.CONSTELLATION_GLONASS, 5)).build())
        satellites(4)
        shadowOf(locationManager).simulateLocation(fix(48.1, 11.5))
        await { posts().isNotEmpty() }
        val rawData = JSONObject(posts().single().substringAfter(' ')).getJSONObject("rawData")
        // The key set is compared whole, so any extra key fails the test.
        assertEquals(setOf("1", "112"), rawData.keys().asSequence().toSet())
    }
}
