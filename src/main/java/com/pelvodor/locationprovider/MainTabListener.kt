package com.pelvodor.locationprovider

import com.google.android.material.tabs.TabLayout

/**
 * The view's mode setter redraws, so this only assigns the new value; a and c do nothing.
 */
internal class MainTabListener(private val activity: MainActivity) : TabLayout.c_2 {
    override fun b(tab: TabLayout.f) {
        activity.findViewById<MeasurementView>(ViewIds.measurementView)
                .apply { mode = tab.c() }
    }

    override fun a(tab: TabLayout.f?) = Unit

    override fun c(tab: TabLayout.f?) = Unit
}
