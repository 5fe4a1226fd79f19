/*
 * HTTP exception fixed to status 400, keeping the raw response body.
 */
package com.belribex.network.http

import io.ktor.http.HttpStatusCode

class BadRequestException(responseContent: String) : HttpException(
    statusCode = HttpStatusCode.BadRequest.value,
    responseContent = responseContent
)
