/*
 * A settings activity that shows one SettingsFragment built from the main preference XML. The
 * fragment puts the app's external files path, or a notice, in the log_gps summary. Each top-level
 * text or list preference gets the summary listener, which is also called once with the stored
 * value so the summary is right before any change. Only the two fragment classes pass
 * isValidFragment, and multi-pane is used on extra-large screens.
 */
package com.pelvodor.locationprovider

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment

class SettingsActivity : BasePreferenceActivity() {
    override fun isValidFragment(fragmentName: String): Boolean {
        return PreferenceFragment::class.java.name == fragmentName ||
                SettingsFragment::class.java.name == fragmentName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
    }

    public override fun onIsMultiPane(): Boolean {
        return isLargeScreen(this)
    }

    @TargetApi(11)
    class SettingsFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            addPreferencesFromResource(R.xml.pref_main)
            setHasOptionsMenu(true)

            val path = activity.getExternalFilesDir(null)?.toString()
            // The path is null when no external storage is available, so the notice is shown
            // instead.
            findPreference("log_gps").summary = path ?: "No external storage present"

            // Text and list preferences show their value, now and after each change
            for (i in 0 until preferenceScreen.preferenceCount) {
                val preference = preferenceScreen.getPreference(i)
                if (preference is EditTextPreference || preference is ListPreference) {
                    preference.onPreferenceChangeListener = summaryUpdater
                    // Setting a listener does not fire it, so it is called directly to fill in the
                    // initial summary.
                    summaryUpdater.onPreferenceChange(preference, preferenceScreen.sharedPreferences.getString(preference.key, "")!!)
                }
            }
        }

    }

    companion object {
        /* Updates a preference's summary to show its new value */
        private val summaryUpdater: Preference.OnPreferenceChangeListener = PreferenceSummaryListener

        private fun isLargeScreen(context: Context): Boolean {
            // Masks the size bits of screenLayout; the infix and binds tighter than >=, so only
            // extra-large screens give true.
            return context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_XLARGE
        }
    }
}
