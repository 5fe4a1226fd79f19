/*
 * Maps a binding:typeface string to a TextView style, and any unrecognized value gives normal.
 */
package com.belribex.cti.ui.base

import android.graphics.Typeface
import android.widget.TextView
import androidx.databinding.BindingAdapter

@BindingAdapter("binding:typeface")
fun setTypeface(view: TextView, style: String) {
    val type = when (style) {
        "bold" -> Typeface.BOLD
        "italic" -> Typeface.ITALIC
        "bold_italic" -> Typeface.BOLD_ITALIC
        else -> Typeface.NORMAL
    }
    // A null typeface means the default font family in that style.
    view.setTypeface(null, type)
}
