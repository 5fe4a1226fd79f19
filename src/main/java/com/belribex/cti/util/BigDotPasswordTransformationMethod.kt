/*
 * Replaces the masking dot from the platform password transformation with a larger filled circle,
 * one character at a time, whenever the text is read.
 */
package com.belribex.cti.util

import android.text.method.PasswordTransformationMethod
import android.view.View

class BigDotPasswordTransformationMethod : PasswordTransformationMethod() {

    private val dot = '•'
    private val biggerDot = '\u25CF'
    private lateinit var transformation: CharSequence

    override fun getTransformation(source: CharSequence, view: View): CharSequence {
        transformation = super.getTransformation(source, view)
        return PasswordCharSequence()
    }

    private inner class PasswordCharSequence : CharSequence {
        /**
         * The delegate is captured at construction, so each returned sequence keeps the
         * transformation from its own getTransformation call even after a later call overwrites
         * the field.
         */
        private val delegate = transformation

        override fun get(index: Int): Char {
            return if (delegate[index] == dot) biggerDot else delegate[index]
        }

        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
            // Returns the delegate's characters unchanged, so a subsequence still holds the small
            // dots.
            return delegate.subSequence(startIndex, endIndex)
        }

        override val length: Int
            get() = delegate.length
    }
}
