/*
 * Draws one measurement series for MeasurementView, using the view's own path, paint and mode
 * through its companion accessors. Each point younger than ten minutes is appended to the path.
 * Mode 0 plots x against y, and the other modes plot a coordinate against age across the width. In
 * mode 0 it also draws an accuracy circle at the newest point, a cross at the mean of the recent
 * points and a translucent circle. That circle's radius is their root-mean-square distance from
 * the mean, which is also stored back into stdDev.
 */
package com.pelvodor.locationprovider

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Paint
import com.pelvodor.locationprovider.MeasurementView.Companion.readMode
import com.pelvodor.locationprovider.MeasurementView.Companion.readPaint
import com.pelvodor.locationprovider.MeasurementView.Companion.readPath

/**
 * Origins are the view's centre in pixels, and the scales are pixels per unit of x, y and z.
 */
internal class DrawSeriesFunction(val view: MeasurementView, val originX: Int, val scaleX: Float, val originY: Int, val scaleY: Float) {
    fun drawSeries(canvas: Canvas, measure: MeasurementView.Measurement, seriesColor: Int) {
        val path = readPath(view)
        path.reset()
        var sx = 0.0
        var sy = 0.0
        var cnt = 0
        val kept = mutableListOf<MeasurementView.Point>()
        measure.points
                .forEach {
                    val x = it.x
                    val y = it.y
                    val z = it.z
                    val t = it.t
                    // the last ten minutes are spread over the view's width
                    // Age scaled over the inner width for ten minutes, e.g. 5 minutes old in
                    // 600 px gives 300 px. This uses Long arithmetic, so pixels are truncated.
                    val xPos = (view.paddingLeft + (System.currentTimeMillis() - t) * (canvas.width - view.paddingLeft - view.paddingRight) / (10 * 60 * 1000)).toFloat()
                    // Points older than ten minutes are skipped and left out of the mean and the
                    // spread.
                    if (xPos <= canvas.width - view.paddingRight) {
                        // The first kept point starts the path with moveTo, and later ones join it
                        // with lineTo. The path is empty here only because of the reset above.
                        val moveTo = if (readPath(view).isEmpty) Path::moveTo else Path::lineTo
                        // Mode 0 plots x against y; 1, 2 and 3 plot y, negated x and z against
                        // age; any other mode adds nothing, so the path stays empty.
                        when (readMode(view)) {
                            0 -> moveTo(readPath(view), originX + x * scaleX, originY + y * scaleY)
                            1 -> moveTo(readPath(view), xPos, originY + y * scaleY)
                            2 -> moveTo(readPath(view), xPos, originY - x * scaleY)
                            3 -> moveTo(readPath(view), xPos, originY + z * scaleY)
                        }
                        sx += x
                        sy += y
                        cnt++
                        kept.add(it)
                    }
                }
        // Each series sets its own color, alpha and style; the stroke width set by onDraw carries
        // over unchanged.
        readPaint(view).run {
            this.color = seriesColor
            this.alpha = 0xff
            this.style = Paint.Style.STROKE
        }
        canvas.drawPath(readPath(view), readPaint(view))
        if (readMode(view) == 0) {
            if (measure.points.isNotEmpty()) {
                measure.points.last().let {
                    // The accuracy radius uses the x scale and is drawn even when the newest point
                    // is older than ten minutes.
                    canvas.drawCircle(originX + it.x * scaleX, originY + it.y * scaleY, measure.accuracy * scaleX, readPaint(view))
                }
            }
            // No recent point: no mean to draw, and stdDev keeps its value.
            if (cnt == 0) return
            val xAvg = sx / cnt
            val xPixel = originX + xAvg.toFloat() * scaleX
            val yAvg = sy / cnt
            val yPixel = originY + yAvg.toFloat() * scaleY
            // Half-size of the mean marker cross, in pixels.
            val len = 3
            canvas.drawLine(xPixel - len, yPixel - len, xPixel + len, yPixel + len, readPaint(view))
            canvas.drawLine(xPixel + len, yPixel - len, xPixel - len, yPixel + len, readPaint(view))
            var sd = 0.0
            kept.forEach {
                // Sums the squared distances from the mean, over kept points only.
                sd += ((it.x - xAvg) * (it.x - xAvg)) + (it.y - yAvg) * (it.y - yAvg)
            }
            // Points (0,0) and (2,0) have mean (1,0) and sd 2, so stdDev is sqrt(2/2) = 1.
            measure.stdDev = Math.sqrt(sd / cnt).toFloat()
            readPaint(view).run {
                // Low alpha with fill makes the spread circle translucent over the path.
                this.alpha = 40
                this.style = Paint.Style.FILL_AND_STROKE
            }
            canvas.drawCircle(xPixel, yPixel, measure.stdDev * scaleX, readPaint(view))
        }
    }
}
