/*
 * Drives the first-run flow the way a device would: it resolves the package's MAIN/LAUNCHER
 * activity, builds it with that intent and clicks through the intro pages. The first test starts
 * with no stored versions, handles the location permission request by granting it in the shadow
 * app and feeding the result back, and ends on MainActivity. The second stores both versions and
 * the permission first and expects the launcher to hand straight over. NATIVE graphics mode makes
 * Robolectric render real pixels for the screenshots.
 */
package com.pelvodor.locationprovider

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import android.view.View
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The start: the launcher activity, started as the device starts it, through the intro on a first
 * run to the main screen. Saves a screenshot of each screen under target/screenshots.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest {
    private val app = TestApp.app

    private fun launch(): Activity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Taking the name from the package manager, not from a class reference, keeps the test
        // tied to the manifest's launcher entry.
        val launcher = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launcher) as Class<Activity>
        return Robolectric.buildActivity(activityClass, intent.setClassName(app, launcher)).setup().get()
    }

    /** Presses the intro's next (or done) button. */
    private fun next(intro: Activity) {
        val found = ArrayList<View>()
        intro.window.decorView.findViewsWithText(found, "Next", View.FIND_VIEWS_WITH_TEXT)
        intro.window.decorView.findViewsWithText(found, "Done", View.FIND_VIEWS_WITH_TEXT)
        // single fails unless exactly one Next or Done button is showing, so each call must come
        // on a page that has one of them.
        found.single().performClick()
        TestApp.idle()
    }

    @Test
    fun firstRunGoesThroughTheIntroToTheMainScreen() {
        val intro = launch()
        assertTrue(intro is IntroActivity)
        TestApp.screenshot(intro, "1-terms")
        next(intro)
        // Going on without ticking the terms box shows the acceptance error toast.
        assertEquals(intro.getString(R.string.eula_accept_error), ShadowToast.getTextOfLatestToast())
        intro.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        next(intro)
        TestApp.screenshot(intro, "2-permission")
        next(intro)
        val request = shadowOf(intro).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // The grant is recorded on the shadow app before the result reaches the activity, so a
        // later permission check also passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        TestApp.idle()
        TestApp.screenshot(intro, "3-gnss")
        next(intro)
        TestApp.screenshot(intro, "4-ddk")
        next(intro)

        // The last page's button finishes the intro, stores intro_version and tos_version as 1 and
        // starts MainActivity.
        assertTrue(intro.isFinishing)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals(1, prefs.getInt("intro_version", 0))
        assertEquals(1, prefs.getInt("tos_version", 0))
        val started = shadowOf(intro).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        TestApp.screenshot(main, "5-main")
    }

    @Test
    fun laterRunsGoStraightToTheMainScreen() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("intro_version", 1).putInt("tos_version", 1).apply()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val intro = launch()
        assertTrue(intro.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
    }
}
