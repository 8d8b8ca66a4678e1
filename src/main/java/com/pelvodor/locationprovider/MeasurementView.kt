/*
 * A square view plots a primary and a secondary measurement series over a grid whose half-width
 * stands for range metres. onDraw derives the centre and scale, draws the grid and labels, then
 * builds a DrawSeriesFunction and passes it each measurement in turn. That helper reaches back
 * into this view's private paint and path through the companion accessors, so settings such as
 * stroke width carry over from the grid step into series drawing. Changing mode or calling reset
 * triggers a redraw.
 */
package com.pelvodor.locationprovider

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.max

class MeasurementView @JvmOverloads constructor(ctx: Context, set: AttributeSet? = null, defStyleAttr: Int = 0) : View(ctx, set, defStyleAttr) {
    /**
     * x, y and z are multiplied by the view's scales; t is compared with System.currentTimeMillis
     * to get the point's age.
     */
    data class Point(val x: Float, val y: Float, val z: Float, val t: Long)

    /**
     * stdDev is recomputed and written back each time the series is drawn in mode 0 with points
     * from the last ten minutes.
     */
    data class Measurement(var accuracy: Float,
                           var stdDev: Float,
                           val points: MutableList<Point>)

    /**
     * 0 is a plan view of x against y; 1 to 3 are time plots; other values label the axes "???"
     * and draw no series line.
     */
    var mode: Int = 0
        set(value) {
            field = value
            invalidate()
        }
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
        .apply { style = Paint.Style.STROKE }
    private val path: Path = Path()
    private var textSize: Float = 16f
    private var primaryColor: Int = Color.RED
    private var secondaryColor: Int = Color.rgb(0, 128, 0)
    /**
     * Units shown from the centre to each edge; the styled range attribute can replace it, and
     * RangeToggleListener cycles it.
     */
    var range: Float = 10f
    val primaryMeasure = Measurement(accuracy = 0f, stdDev = 0f, points = mutableListOf())
    val secondaryMeasure = Measurement(accuracy = 0f, stdDev = 0f, points = mutableListOf())

    init {
        // Styled attributes override the defaults above, and the TypedArray is recycled once read.
        val a = ctx.obtainStyledAttributes(set, R.styleable.MeasurementView, defStyleAttr, 0)
        range = a.getFloat(R.styleable.MeasurementView_range, range)
        primaryColor = a.getColor(R.styleable.MeasurementView_primaryColor, primaryColor)
        secondaryColor = a.getColor(R.styleable.MeasurementView_secondaryColor, secondaryColor)
        textSize = a.getDimension(R.styleable.MeasurementView_labelSize, textSize)
        a.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val originX = width / 2
        val originY = height / 2
        // A width of 600 and range 10 give originX 300 and scaleX 30 pixels per unit.
        val scaleX = originX / range
        val scaleY = originY / range
        val drawSeries = DrawSeriesFunction(this, originX, scaleX, originY, scaleY)
        paint.run {
            color = Color.LTGRAY
            strokeWidth = 1f
            alpha = 0xff
            style = Paint.Style.STROKE
        }
        (-10..10).forEach {
            canvas.drawLine(originX + it * originX / 10f, paddingTop.toFloat(), originX + it * originX / 10f, (canvas.height - paddingBottom).toFloat(), paint)
            canvas.drawLine(paddingLeft.toFloat(), originY + it * originY / 10f, (canvas.width - paddingRight).toFloat(), originY + it * originY / 10f, paint)
        }
        paint.run {
            color = Color.BLACK
            strokeWidth = 3f
            // this@ is needed because Paint has its own textSize property.
            textSize = this@MeasurementView.textSize
            style = Paint.Style.FILL
        }
        canvas.drawLine(paddingLeft.toFloat(), originY.toFloat(), (canvas.width - paddingRight).toFloat(), originY.toFloat(), paint)
        when (mode) {
            0 -> {
                canvas.drawLine(originX.toFloat(), paddingTop.toFloat(), originX.toFloat(), (canvas.height - paddingBottom).toFloat(), paint)
                canvas.drawText("E", canvas.width - textSize, originY - textSize / 4, paint)
                canvas.drawText("W", textSize / 4, originY - textSize / 4, paint)
                canvas.drawText("S", originX + textSize / 4, canvas.height - textSize / 4, paint)
                canvas.drawText("N", originX + textSize / 4, textSize, paint)
            }
            else -> {
                canvas.drawLine(paddingLeft.toFloat() + 2f, paddingTop.toFloat(), paddingLeft.toFloat() + 2f, (canvas.height - paddingBottom).toFloat(), paint)
                // In time modes, age grows to the right, so the right edge is ten minutes old and
                // the newest points sit at the left.
                canvas.drawText("-10min", (canvas.width - paddingRight) - 3.5f * textSize, originY - textSize / 4, paint)
                val toNorth = when (mode) {
                    1 -> "N"
                    2 -> "W"
                    3 -> "Alt +"
                    else -> "???"
                }
                val fromSouth = when (mode) {
                    1 -> "S"
                    2 -> "E"
                    3 -> "Alt -"
                    else -> "???"
                }
                canvas.drawText(toNorth, originX + textSize / 4, textSize, paint)
                canvas.drawText(fromSouth, originX + textSize / 4, canvas.height - textSize / 4, paint)
            }
        }
        canvas.drawText(range.toInt().toString() + " m", canvas.width - textSize * 3, textSize, paint)
        // Both series inherit this width, since DrawSeriesFunction leaves strokeWidth untouched.
        paint.strokeWidth = 2f
        drawSeries.drawSeries(canvas, primaryMeasure, primaryColor)
        // The secondary series is drawn last and so overlaps the primary.
        drawSeries.drawSeries(canvas, secondaryMeasure, secondaryColor)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is set equal to the measured width, so the view is square and scaleX equals
        // scaleY.
        val minw = max(suggestedMinimumWidth, suggestedMinimumHeight)
        val w = View.getDefaultSize(minw, widthMeasureSpec)
        setMeasuredDimension(w, w)
    }

    /**
     * Clears both series and zeroes their statistics, then redraws.
     */
    fun reset() {
        primaryMeasure.points.clear()
        primaryMeasure.stdDev = 0f
        primaryMeasure.accuracy = 0f
        secondaryMeasure.points.clear()
        secondaryMeasure.stdDev = 0f
        secondaryMeasure.accuracy = 0f
        invalidate()
    }

    /**
     * These return the view's live objects, so DrawSeriesFunction's changes to paint and path
     * affect this view's drawing.
     */
    companion object {
        internal fun readMode(view: MeasurementView): Int {
            return view.mode
        }

        internal fun readPaint(view: MeasurementView): Paint {
            return view.paint
        }

        internal fun readPath(view: MeasurementView): Path {
            return view.path
        }
    }
}
