/*
 * Failure result whose message defaults to the cause's localized message, otherwise empty.
 */
package com.belribex.cti.data.source

data class Error(
    val exception: Throwable? = null,
    val messageResId: Int = 0,
    val message: String = exception?.localizedMessage ?: ""
) : Result<Nothing>()
