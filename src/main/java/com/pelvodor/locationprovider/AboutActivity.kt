/*
 * Shows the about screen, with a version line plus privacy and terms buttons. The version line
 * joins the app name, the installed package's version name, a fixed suffix, and "-dev" while
 * DDKLocationService.isAlternateServer is set. Clicks and long clicks on that line go to listeners
 * built with this activity. toggleDevMode flips the shared flag, reports it in a toast and
 * rebuilds the line.
 */
package com.pelvodor.locationprovider

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {
    internal val code = "-..-..-.-"
    /**
     * Internal, so listeners in the same module can reach it; it starts at 0 for each new activity
     * instance.
     */
    internal var clickCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<TextView>(R.id.versionText).let {
            it.text = "${getString(R.string.app_name)} - ${packageManager.getPackageInfo(packageName, 0).versionName}.9f6e001${if (DDKLocationService.isAlternateServer) "-dev" else ""}"
            it.setOnClickListener(AboutDotClickListener(this))
            it.setOnLongClickListener(AboutLongClickListener(this))
        }

        findViewById<Button>(R.id.privacy_link).let {
            it.setOnClickListener(PrivacyLinkListener(this))
        }

        findViewById<Button>(R.id.tos_link).let {
            it.setOnClickListener(TosLinkListener(this))
        }
    }
    /**
     * The flag lives on DDKLocationService, so the change outlasts this screen. The rebuilt text
     * must keep the same format as in onCreate, or the label changes shape after a toggle.
     */
    internal fun toggleDevMode() {
        DDKLocationService.isAlternateServer = !DDKLocationService.isAlternateServer
        Toast.makeText(this, "Development mode: ${DDKLocationService.isAlternateServer}", Toast.LENGTH_SHORT).show()
        findViewById<TextView>(R.id.versionText).let {
            it.text = "${getString(R.string.app_name)} - ${packageManager.getPackageInfo(packageName, 0).versionName}.9f6e001${if (DDKLocationService.isAlternateServer) "-dev" else ""}"
        }
    }
}
