/*
 * Draws and measures spanned text in a given Typeface. Both overrides share one helper, so
 * measured width matches drawn text, and fake bold or italic is applied when the old style wanted
 * one the new font lacks.
 */
package com.belribex.cti.ui.text

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTypefaceSpan(
    private val font: Typeface
) : TypefaceSpan("") {

    override fun updateDrawState(ds: TextPaint) {
        applyCustomTypeFace(ds, font)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyCustomTypeFace(paint, font)
    }

    private fun applyCustomTypeFace(paint: Paint, tf: Typeface) {
        // A paint with no typeface counts as normal style (0).
        val oldStyle: Int = paint.typeface?.style ?: 0
        // Style bits the old typeface had but tf lacks, e.g. old BOLD_ITALIC (3) with a BOLD font
        // (1) gives 3 and not 1, which is 2, so only italic is faked.
        val fake = oldStyle and tf.style.inv()
        if ((fake and Typeface.BOLD) != 0) {
            paint.isFakeBoldText = true
        }

        if ((fake and Typeface.ITALIC) != 0) {
            paint.textSkewX = -0.25f
        }

        paint.typeface = tf
    }
}
