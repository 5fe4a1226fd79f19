/*
 * Successful result whose value, in data, is read by the Result helpers.
 */
package com.belribex.cti.data.source

class Success<T>(val data: T) : Result<T>()
