/*
 * Mirrors a preference's new value into its summary. A list preference shows the entry label for
 * the value, or no summary if the value is not listed. A text preference shows the raw string.
 * Returning true accepts the change.
 */
package com.pelvodor.locationprovider

import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference

internal object PreferenceSummaryListener : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, o: Any): Boolean {
        val stringValue = o.toString()

        if (preference is ListPreference) {
            val index = preference.findIndexOfValue(stringValue)
            preference.setSummary(
                    if (index >= 0)
                        preference.entries[index]
                    else
                        null)
        } else if (preference is EditTextPreference) {
            preference.summary = stringValue
        }
        return true
    }
}
