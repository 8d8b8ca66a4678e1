/*
 * Checks MeasurementView through the main screen. Each tab's index becomes the view's mode and
 * every mode draws on an offscreen bitmap, clicks step the range, and drawing the plan view
 * computes stdDev from recent points.
 */
package com.pelvodor.locationprovider

import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J4 the measurement plot: tabs, range and drawing. */
@RunWith(RobolectricTestRunner::class)
class PlotTest {
    @Test
    fun tabsSetTheModeAndTapsCycleTheRange() {
        val main = TestApp.startMain().get()
        val view = main.findViewById<MeasurementView>(R.id.measurementView)
        val tabs = main.findViewById<TabLayout>(R.id.measurementMode)
        val canvas = Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888))
        // Gives every mode a point to draw, timestamped now.
        view.primaryMeasure.points.add(MeasurementView.Point(1f, 2f, 3f, System.currentTimeMillis()))
        for (mode in listOf(3, 2, 1, 0)) {
            tabs.getTabAt(mode)!!.select()
            assertEquals(mode, view.mode)
            view.draw(canvas)
        }
        val ranges = List(4) {
            view.performClick()
            view.range
        }
        // The range cycles 1, 10, 100, so four clicks starting from 10 give 100, 1, 10, 100.
        assertEquals(listOf(100f, 1f, 10f, 100f), ranges)
    }

    @Test
    fun planViewSetsTheStandardDeviationFromThePoints() {
        val main = TestApp.startMain().get()
        val view = main.findViewById<MeasurementView>(R.id.measurementView)
        val now = System.currentTimeMillis()
        // a point older than ten minutes is left out of the mean and of the spread
        view.primaryMeasure.points.addAll(listOf(MeasurementView.Point(9f, 9f, 0f, now - 11 * 60 * 1000),
            MeasurementView.Point(0f, 0f, 0f, now), MeasurementView.Point(2f, 0f, 0f, now)))
        view.draw(Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)))
        // The two recent points at x 0 and x 2 have the mean (1, 0) and each lies 1 from it, so
        // stdDev is 1.
        assertEquals(1f, view.primaryMeasure.stdDev, 1e-6f)
        view.mode = 1
        view.primaryMeasure.points.add(MeasurementView.Point(4f, 0f, 0f, now))
        view.draw(Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)))
        // Mode 1 leaves stdDev alone: with the new point at x 4, the spread of 0, 2 and 4 would no
        // longer be 1.
        assertEquals(1f, view.primaryMeasure.stdDev, 1e-6f)
    }
}
