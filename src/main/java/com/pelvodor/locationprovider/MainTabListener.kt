package com.pelvodor.locationprovider

import com.google.android.material.tabs.TabLayout

/**
 * The view's mode setter redraws, so this only assigns the new value; unselect and reselect do nothing.
 */
internal class MainTabListener(private val activity: MainActivity) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        activity.findViewById<MeasurementView>(R.id.measurementView)
                .apply { mode = tab.position }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) = Unit

    override fun onTabReselected(tab: TabLayout.Tab?) = Unit
}
