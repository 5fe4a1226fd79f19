package com.belribex.network.http

/**
 * Server side error response.
 */
class ServerSideErrorException(statusCode: Int) : HttpException(statusCode, "Server side error")
