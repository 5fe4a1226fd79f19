package com.belribex.network.http

import kotlinx.serialization.json.Json

/**
 * The Json of every PBX and service client: keys the models don't name are skipped.
 */
val wxApiJson = Json {
    ignoreUnknownKeys = true
}
