package com.pelvodor.locationprovider

import agency.tango.materialintroscreen.MaterialIntroActivity
import agency.tango.materialintroscreen.SlideFragmentBuilder
import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.core.content.ContextCompat
import org.jetbrains.anko.startActivity

/**
 * User introduction and permission check activity
 */
class IntroActivity : MaterialIntroActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Configure and initialize screens
        var screenIndex = 0
        super.onCreate(savedInstanceState)
        val p = PreferenceManager.getDefaultSharedPreferences(this)

        // TOS
        if (p.getInt("tos_version", 0) < 1) {
            // The terms screen keeps showing until tos_version reaches 1, which onFinish() writes.
            addSlide(LicenseFragment())
            screenIndex++
        }

        // Location permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // This slide is added only while fine location is not granted.
            val permissionSlide = SlideFragmentBuilder()
            permissionSlide.backgroundColor(R.color.colorIntroBackground1)
            permissionSlide.buttonsColor(R.color.colorAccent)
            permissionSlide.neededPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
            permissionSlide.image(R.drawable.ic_location_on_24dp)
            permissionSlide.title(getString(R.string.intro_permission_request))
            permissionSlide.description(getString(R.string.intro_permission_descr))
            addSlide(permissionSlide.build(), null)
            screenIndex++
        }

        // Intro slides
        // The two intro slides also show when exactly one screen was added above, so a terms or
        // permission screen never appears alone.
        if (p.getInt("intro_version", 0) < 1 || screenIndex == 1) {
            val gnssSlide = SlideFragmentBuilder()
            gnssSlide.backgroundColor(R.color.colorIntroBackground2)
            gnssSlide.buttonsColor(R.color.colorAccent)
            gnssSlide.image(R.drawable.into_gnss)
            gnssSlide.title(getString(R.string.intro_what_is_this_app))
            gnssSlide.description(getString(R.string.intro_what_is_this_app_descr))
            addSlide(gnssSlide.build(), null)
            screenIndex++

            val ddkSlide = SlideFragmentBuilder()
            ddkSlide.backgroundColor(R.color.colorIntroBackground2)
            ddkSlide.buttonsColor(R.color.colorAccent)
            ddkSlide.image(R.drawable.into_ddk)
            ddkSlide.title(getString(R.string.intro_how_does_it_work))
            ddkSlide.description(getString(R.string.intro_how_does_it_work_descr))
            addSlide(ddkSlide.build(), null)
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
    override fun onFinish() {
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
