/*
 * Reshapes both login response forms into one JSON object tagged with a "type" class name, so the
 * LoginResult serializer can choose Success or SecondFactorRequired.
 */
package com.belribex.network.models

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.buildJsonObject

/**
 * This is custom serializer for transforming 2 types of pbx login response to one class
 */
internal object LoginResultSerializer : JsonTransformingSerializer<PbxLoginResponse.LoginResult>(
    PbxLoginResponse.LoginResult.serializer()
) {

    override fun transformDeserialize(element: JsonElement): JsonElement {
        // JsonNull is a JsonPrimitive, so null also becomes Success, while arrays fail.
        return when (element) {
            is JsonPrimitive -> buildJsonObject {
                // A bare primitive has no fields, so only the tag is emitted.
                put("type", JsonPrimitive(PbxLoginResponse.LoginResult.Success::class.qualifiedName))
            }
            is JsonObject -> buildJsonObject {
                element.entries.forEach { entry ->
                    put(entry.key, entry.value)
                }
                // Written after copying, so it overrides any incoming "type" key.
                put("type", JsonPrimitive(PbxLoginResponse.LoginResult.SecondFactorRequired::class.qualifiedName))
            }
            else -> throw SerializationException("Transforming login result failed. Unexpected element: $element")
        }
    }
}
