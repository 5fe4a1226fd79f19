/*
 * Always uses status 401 and passes the response body to HttpException.
 */
package com.belribex.network.http

class UnauthorizedException(responseContent: String) : HttpException(401, responseContent)
