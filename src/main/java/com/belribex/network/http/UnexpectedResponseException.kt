package com.belribex.network.http

/**
 * Unexpected response from the server.
 */
class UnexpectedResponseException(val responseContent: String) :
    RuntimeException("Unexpected response: $responseContent")
