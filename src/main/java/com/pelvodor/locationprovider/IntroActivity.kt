package com.pelvodor.locationprovider

import a.a.a.k
import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import org.jetbrains.anko.startActivity

/**
 * User introduction and permission check activity
 */
class IntroActivity : k() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Configure and initialize screens
        var screenIndex = 0
        super.onCreate(savedInstanceState)
        val p = PreferenceManager.getDefaultSharedPreferences(this)

        // TOS
        if (p.getInt("tos_version", 0) < 1) {
            // The terms screen keeps showing until tos_version reaches 1, which m() writes.
            a(LicenseFragment())
            screenIndex++
        }

        // Location permission
        if (c.g.a.a.a(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // This slide is added only while fine location is not granted.
            val permissionSlide = a.a.a.c.c()
            permissionSlide.a(R.color.colorIntroBackground1)
            permissionSlide.b(R.color.colorAccent)
            permissionSlide.a(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
            permissionSlide.c(R.drawable.ic_location_on_24dp)
            permissionSlide.b(getString(R.string.intro_permission_request))
            permissionSlide.a(getString(R.string.intro_permission_descr))
            a(permissionSlide.a(), null)
            screenIndex++
        }

        // Intro slides
        val p2 = PreferenceManager.getDefaultSharedPreferences(this)
        // The two intro slides also show when exactly one screen was added above, so a terms or
        // permission screen never appears alone.
        if (p2.getInt("intro_version", 0) < 1 || screenIndex == 1) {
            val gnssSlide = a.a.a.c.c()
            gnssSlide.a(R.color.colorIntroBackground2)
            gnssSlide.b(R.color.colorAccent)
            gnssSlide.c(R.drawable.into_gnss)
            gnssSlide.b(getString(R.string.intro_what_is_this_app))
            gnssSlide.a(getString(R.string.intro_what_is_this_app_descr))
            a(gnssSlide.a(), null)
            screenIndex++

            val ddkSlide = a.a.a.c.c()
            ddkSlide.a(R.color.colorIntroBackground2)
            ddkSlide.b(R.color.colorAccent)
            ddkSlide.c(R.drawable.into_ddk)
            ddkSlide.b(getString(R.string.intro_how_does_it_work))
            ddkSlide.a(getString(R.string.intro_how_does_it_work_descr))
            a(ddkSlide.a(), null)
            screenIndex++
        }

        // Go to application if no intro is needed
        if (screenIndex == 0) {
            // No screen was added, so this activity closes and the main screen opens directly.
            finish()
            startActivity<MainActivity>()
        }
    }

    /**
     * Both versions are written together, so the terms and intro slides are skipped from then on.
     * The permission slide still depends only on the grant.
     */
    override fun m() {
        // Mark current intro version as read
        val p = PreferenceManager.getDefaultSharedPreferences(this)
        val e = p.edit()
        e.putInt("intro_version", 1)
        e.putInt("tos_version", 1)
        e.apply()

        // Go to application
        startActivity<MainActivity>()
    }
}
