/*
 * Pins the lenient rules of the PBX config's custom serializers by decoding small JSON samples.
 * YesNoAclJsonTransformer turns a bare boolean into an EVERYBODY entry, keeps an object of
 * booleans and rejects a number. FKeysListTransformingSerializer maps an object's values to
 * strings, with null becoming empty and non-strings their JSON text. It keys an array by index and
 * turns any other value into an empty map.
 */
package com.belribex.network.models

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

/** The lenient readers of the PBX config: YES/NO ACLs and function-key fields. */
class JsonTransformerTest {

    @Test
    fun yesNoAcl() {
        assertEquals(mapOf("EVERYBODY" to false), Json.decodeFromString(YesNoAclJsonTransformer, "false"))
        assertEquals(mapOf("GROUP" to true), Json.decodeFromString(YesNoAclJsonTransformer, "{\"GROUP\":true}"))
        try {
            Json.decodeFromString(YesNoAclJsonTransformer, "1")
            // AssertionError is not the caught type, so it fails the test if the number decodes.
            throw AssertionError("a number is no ACL")
        } catch (expected: SerializationException) {
        }
    }

    @Test
    fun functionKeyFields() {
        assertEquals(mapOf("a" to "1", "b" to "", "c" to "x", "d" to "[1]"),
            Json.decodeFromString(FKeysListTransformingSerializer, "{\"a\":1,\"b\":null,\"c\":\"x\",\"d\":[1]}"))
        assertEquals(mapOf("0" to "7", "1" to "y"), Json.decodeFromString(FKeysListTransformingSerializer, "[7,\"y\"]"))
        assertEquals(emptyMap<String, String>(), Json.decodeFromString(FKeysListTransformingSerializer, "[]"))
        assertEquals(emptyMap<String, String>(), Json.decodeFromString(FKeysListTransformingSerializer, "\"s\""))
    }
}
