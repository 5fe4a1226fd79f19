/*
 * Converts the PBX config ACL, conference and environment map to and from JSON with the shared
 * wxApiJson. The encoders don't catch errors. The decoders return null on any failure. JvmName
 * exposes these functions to Java as statics of PbxConfigHelper.
 */
@file:JvmName("PbxConfigHelper")

package com.belribex.network.legacy

import com.belribex.network.http.wxApiJson
import com.belribex.network.models.PbxConfigResult

fun PbxConfigResult.Acl.encodeToJson(): String =
    wxApiJson.encodeToString(this)

fun PbxConfigResult.Conference.encodeToJson(): String =
    wxApiJson.encodeToString(this)

fun Map<String, String>.encodeToJson(): String =
    wxApiJson.encodeToString(this)

// Returns null when the JSON cannot be decoded.
private inline fun <reified T> decodeFromJson(json: String): T? =
    runCatching {
        // runCatching also catches non-serialization exceptions. Because T is nullable here, the
        // JSON literal null also yields null.
        wxApiJson.decodeFromString<T>(json)
    }.getOrNull()

fun decodeAclFromJson(json: String): PbxConfigResult.Acl? =
    decodeFromJson<PbxConfigResult.Acl?>(json)

fun decodeConferenceFromJson(json: String): PbxConfigResult.Conference? =
    decodeFromJson<PbxConfigResult.Conference?>(json)

fun decodePbxConfigEnvFromJson(json: String): Map<String, String>? =
    decodeFromJson<Map<String, String>?>(json)
