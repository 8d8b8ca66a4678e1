package com.pelvodor.locationprovider

import android.preference.PreferenceActivity

/**
 * Base of the app's settings screens: the framework's PreferenceActivity.
 */
abstract class BasePreferenceActivity : PreferenceActivity()
