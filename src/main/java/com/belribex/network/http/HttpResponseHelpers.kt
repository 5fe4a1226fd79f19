package com.belribex.network.http

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.SerializationException

suspend fun HttpResponse.checkResponseStatusCode() = apply {
    when (status.value) {
        HttpStatusCode.BadRequest.value -> throw BadRequestException(this.bodyAsText())
        HttpStatusCode.Unauthorized.value -> throw UnauthorizedException(this.bodyAsText())
        HttpStatusCode.Forbidden.value -> throw ForbiddenException(this.bodyAsText())
        HttpStatusCode.NotFound.value -> throw NotFoundException(this.bodyAsText())
        in 500 until 600 -> throw ServerSideErrorException(
            status.value
        )

        else -> Unit // any other status passes through
    }
}

/**
 * Attempts to parse the body of the response as [T].
 * If parsing fails, an [UnexpectedResponseException] is thrown.
 */
suspend inline fun <reified T> HttpResponse.wxBody(): T {
    return try {
        this.body()
    } catch (e: SerializationException) {
        throw UnexpectedResponseException(
            this.bodyAsText()
        )
    }
}
