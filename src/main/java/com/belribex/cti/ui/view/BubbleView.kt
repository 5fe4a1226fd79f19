/*
 * Text view for count bubbles that paints a filled background in the missed-calls color behind its
 * text. onDraw picks a circle for one character and a pill-shaped rounded rectangle otherwise,
 * then lets the normal text drawing run on top.
 */
package com.belribex.cti.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.belribex.R

/**
 * Text view used to show count bubbles.
 */
class BubbleView @JvmOverloads constructor(
    c: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatTextView(c, attrs, defStyle) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.missed_calls_background)
        style = Paint.Style.FILL
    }

    init {
        // Makes sure onDraw is called so the custom background gets painted.
        setWillNotDraw(false)

        // Side padding keeps multi-digit text clear of the rounded ends; vertical padding is zero.
        val padding = resources.getDimensionPixelSize(R.dimen.counter_bubble_horizontal_padding)
        setPaddingRelative(padding, 0, padding, 0)
    }

    override fun onDraw(canvas: Canvas) {
        text?.let {
            // "7" gets a circle, "12" gets a pill; empty text also takes the rounded-rectangle
            // branch, and null text draws no background.
            if (it.length == 1) {
                drawCircleBackground(canvas)
            } else {
                drawRoundRectBackground(canvas)
            }
        }
        // Called after the background so the text lands on top of it.
        super.onDraw(canvas)
    }

    private fun drawCircleBackground(canvas: Canvas?) {
        canvas?.drawCircle(
            canvas.width / 2f,
            canvas.height / 2f,
            canvas.height / 2f,
            paint
        )
    }

    private fun drawRoundRectBackground(canvas: Canvas?) {
        // A corner radius of half the height turns both ends into semicircles.
        canvas?.drawRoundRect(
            RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat()),
            canvas.height / 2f,
            canvas.height / 2f,
            paint
        )
    }
}
