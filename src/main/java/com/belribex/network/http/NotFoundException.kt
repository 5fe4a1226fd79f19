/*
 * HTTP exception fixed to status 404, keeping the raw response body.
 */
package com.belribex.network.http

import io.ktor.http.HttpStatusCode

class NotFoundException(responseContent: String) : HttpException(
    statusCode = HttpStatusCode.NotFound.value,
    responseContent = responseContent
)
