/*
 * Draws a circular progress indicator with a thin gray ring, a thicker colored arc that grows
 * clockwise from the top, and the whole-number percentage centered inside. Callers set percentage
 * on a 0–100 scale. The setter posts the change to a handler, stores it as a 0–1 fraction and
 * invalidates, and onDraw reads that fraction back through the same property. Setting
 * drawColorResId recolors both the arc and the text.
 */
package com.belribex.cti.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.belribex.R

class ProgressPercentageView : View {

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    private val textPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Handler() binds to the looper of the thread that constructs the view, so posted updates run
     * on that thread.
     */
    private val mainHandler: Handler = Handler()
    private var percentageTextFont = ResourcesCompat.getFont(context, R.font.open_sans_bold)

    /**
     * The scale is asymmetric: writing 50 makes the getter return 0.5, and only after the posted
     * runnable runs, so a read right after the write still sees the old value.
     */
    var percentage: Float
        get() = currentPercentage
        set(value) {
            mainHandler.post {
                currentPercentage = value / 100
                invalidate()
            }
        }

    private var drawColor: Int = ContextCompat.getColor(context, R.color.chathams_blue)

    // The setter only updates the resolved color; the stored resource id keeps its initial value.
    var drawColorResId: Int = R.color.chathams_blue
        set(value) {
            drawColor = ContextCompat.getColor(context, value)
            textPaint.color = drawColor
            invalidate()
        }

    private var currentPercentage: Float = 0f
    private var arcRect = RectF()
    private val smallStrokeWidth: Float = resources.getDimension(R.dimen.dimen_micro)
    private val percentageTextBounds: Rect = Rect()

    init {
        paint.style = Paint.Style.STROKE
        textPaint.color = drawColor
        textPaint.style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas) {
        // Uses the shorter side, so the drawing is a square anchored at the top-left; for example,
        // a 200×120 view draws in a 120 px square.
        val viewSize = (minOf(width, height)).toFloat()
        val strokeWidth = smallStrokeWidth * 3f
        val halfViewSize = viewSize / 2f

        paint.color = Color.GRAY
        paint.strokeWidth = smallStrokeWidth
        canvas.drawCircle(halfViewSize, halfViewSize, halfViewSize - strokeWidth, paint)

        if (percentage != 0f) {
            paint.color = drawColor
            paint.strokeWidth = strokeWidth
            // The arc is inset by the thick stroke width. Its start angle of -90° is twelve
            // o'clock, and a fraction of 0.25 sweeps 90° clockwise.
            arcRect.set(strokeWidth, strokeWidth, viewSize - strokeWidth, viewSize - strokeWidth)
            canvas.drawArc(
                arcRect,
                -90f,
                360 * percentage,
                false,
                paint
            )
        }

        textPaint.typeface = percentageTextFont
        // The text is drawn smaller at full progress so the four characters of "100%" fit.
        textPaint.textSize = viewSize * (if (percentage < 1f) 0.35f else 0.3f)
        // The value is truncated, so a fraction of 0.999 shows as 99%.
        val percentageString = "${(percentage * 100).toInt()}%"
        textPaint.getTextBounds(
            percentageString,
            0,
            percentageString.length,
            percentageTextBounds
        )
        val percentageTextWidth = percentageTextBounds.width()
        val percentageTextHeight = percentageTextBounds.height()
        // Offsets the text by half its measured bounds so the glyphs are centered on the middle of
        // the square.
        canvas.drawText(
            percentageString,
            halfViewSize - (percentageTextWidth / 2),
            halfViewSize + (percentageTextHeight / 2),
            textPaint
        )
    }

    fun clear() {
        percentage = 0f
    }
}
