/*
 * Wraps a loaded Android Drawable as the result of avatar lookups.
 */
package com.belribex.cti.data.repository

import android.graphics.drawable.Drawable

data class Avatar(
	val drawable: Drawable
)
