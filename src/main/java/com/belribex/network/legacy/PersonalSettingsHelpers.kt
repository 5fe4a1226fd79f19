/*
 * Encodes and decodes the contact-center settings with wxApiJson for Java callers. Unlike the PBX
 * config decoders, this decoder throws on invalid JSON instead of returning null.
 */
@file:JvmName("PersonalSettingsHelpers")

package com.belribex.network.legacy

import com.belribex.network.http.wxApiJson
import com.belribex.network.models.PbxPersonalSettingsResult

@Suppress("NOTHING_TO_INLINE")
inline fun PbxPersonalSettingsResult.ContactCenter.encodeToJson(): String =
    wxApiJson.encodeToString(this)

@Suppress("NOTHING_TO_INLINE")
inline fun decodeContactCenterFromJson(json: String): PbxPersonalSettingsResult.ContactCenter =
    wxApiJson.decodeFromString(json)
