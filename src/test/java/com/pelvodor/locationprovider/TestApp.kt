/*
 * Helpers shared by the Robolectric tests. fix() keeps its clock in this object, so fixes without
 * an explicit time get rising times for the whole life of the object, while an explicit time
 * leaves that clock alone.
 */
package com.pelvodor.locationprovider

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** Test helpers: the app, the main looper, fixes, the main screen and screenshots. */
object TestApp {
    val app get() = RuntimeEnvironment.getApplication() as DDKApp
    val locationManager get() = app.getSystemService(LocationManager::class.java)!!

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Fix times step 2 s apart, so that a 1 s update interval lets each fix through. */
    private var nextFixTime = System.currentTimeMillis()

    /**
     * The default is the clock's value before the step: the first call gets T, the next T + 2000.
     */
    fun fix(lat: Double, lon: Double, alt: Double = 0.0, time: Long = nextFixTime.also { nextFixTime += 2000 }) =
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            altitude = alt
            accuracy = 5f
            this.time = time
            // The elapsed clock follows the fix time in ms; a time of 1000 gives 1_000_000_000 ns.
            elapsedRealtimeNanos = time * 1_000_000
        }

    /** The main screen with the location permission granted. */
    fun startMain(): ActivityController<MainActivity> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun screenshot(activity: Activity, name: String): File {
        idle()
        val view = activity.window.decorView
        // The decor view must already be laid out, since a width or height of 0 makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png")
        // Relative to the working directory; mkdirs returns false if the folder already exists,
        // and that result is ignored.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
