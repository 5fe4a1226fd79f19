/*
 * Base error keeping status code and raw body; its message shows the code.
 */
package com.belribex.network.http

open class HttpException(
    val statusCode: Int,
    val responseContent: String
) : RuntimeException("Http error: $statusCode")
