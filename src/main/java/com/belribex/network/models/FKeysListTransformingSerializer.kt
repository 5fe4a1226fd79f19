package com.belribex.network.models

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.JsonNull

/**
 * Reads one entry of the function keys' field list as a string-to-string map: non-string values
 * become their text, a JSON null an empty string, and an array (an empty list stands for an empty
 * map) is keyed by index.
 */
internal object FKeysListTransformingSerializer :
    JsonTransformingSerializer<Map<String, String>>(MapSerializer(String.serializer(), String.serializer())) {

    private fun JsonElement.asText(): JsonPrimitive = when (this) {
        is JsonNull -> JsonPrimitive("")
        is JsonPrimitive -> JsonPrimitive(content)
        else -> JsonPrimitive(toString())
    }

    override fun transformDeserialize(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(element.mapValues { it.value.asText() })
        is JsonArray -> JsonObject(element.mapIndexed { index, value -> index.toString() to value.asText() }.toMap())
        else -> JsonObject(emptyMap())
    }
}
