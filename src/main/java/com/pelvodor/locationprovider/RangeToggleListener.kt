/*
 * Each click cycles the range 1, 10, 100 and back to 1; any other value becomes 10. It then
 * redraws.
 */
package com.pelvodor.locationprovider

import android.view.View

internal class RangeToggleListener(private val view: MeasurementView) : View.OnClickListener {
    override fun onClick(v: View?) {
        view.run {
            range = when (range) {
                1f -> 10f
                10f -> 100f
                100f -> 1f
                else -> 10f
            }
            invalidate()
        }
    }
}
