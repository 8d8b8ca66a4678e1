/*
 * Stand-in for the view accessors that the Kotlin Android Extensions plugin generated for
 * activity_main (that plugin no longer runs): one property per view that MainActivity uses.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.pelvodor.locationprovider.MeasurementView
import com.pelvodor.locationprovider.R

/**
 * Each read calls findViewById anew, whereas the plugin's accessors cache views per activity.
 */
val Activity.drawer: DrawerLayout get() = findViewById(R.id.drawer)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.navigationView: NavigationView get() = findViewById(R.id.navigationView)
val Activity.measurementMode: TabLayout get() = findViewById(R.id.measurementMode)
val Activity.measurementView: MeasurementView get() = findViewById(R.id.measurementView)
val Activity.baseLocationView: TextView get() = findViewById(R.id.baseLocationView)
val Activity.baseAccuracyView: TextView get() = findViewById(R.id.baseAccuracyView)
val Activity.enhancedLocationView: TextView get() = findViewById(R.id.enhancedLocationView)
val Activity.enhancedAccuracyView: TextView get() = findViewById(R.id.enhancedAccuracyView)
val Activity.fab: FloatingActionButton get() = findViewById(R.id.fab)
