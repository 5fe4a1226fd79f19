/*
 * Lets a JSON ACL field decode either as a string-to-boolean map or as a bare boolean, which
 * becomes a one-entry map under "EVERYBODY"; any other element throws.
 */
package com.belribex.network.models

import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.booleanOrNull

/**
 * Accepts either an ACL map or a single boolean, which is applied to "EVERYBODY".
 */
internal object YesNoAclJsonTransformer :
    JsonTransformingSerializer<Map<String, Boolean>>(MapSerializer(String.serializer(), Boolean.serializer())) {
    /**
     * Only decoding is reshaped; encoding always writes the map as a JSON object, even when it was
     * read from a bare boolean.
     */
    override fun transformDeserialize(element: JsonElement): JsonElement {
        return when {
            element is JsonObject -> element
            // For example, true becomes {"EVERYBODY": true}; JSON null is also a primitive, but
            // its booleanOrNull is null, so it throws.
            element is JsonPrimitive && element.booleanOrNull != null -> JsonObject(
                mapOf(
                    "EVERYBODY" to element
                )
            )

            else -> throw SerializationException("Transforming YesNo ACL failed. Unexpected element: $element")
        }
    }
}
