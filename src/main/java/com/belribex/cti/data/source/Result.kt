/*
 * Base of Success and Error; because it is covariant, Error fits any Result.
 */
package com.belribex.cti.data.source

sealed class Result<out T>
