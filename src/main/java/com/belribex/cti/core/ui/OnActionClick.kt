/*
 * Click callback as a fun interface, so Kotlin lambdas convert to it.
 */
package com.belribex.cti.core.ui

fun interface OnActionClick {
    operator fun invoke()
}
