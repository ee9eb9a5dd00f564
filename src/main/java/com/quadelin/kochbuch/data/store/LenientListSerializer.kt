/*
 * Decodes a JSON array one element at a time and drops each element that fails to decode. Encoding
 * and the descriptor come unchanged from the plain ListSerializer.
 */
package com.quadelin.kochbuch.data.store

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder

/** A JSON list whose elements that fail to decode are skipped instead of failing the whole list. */
class LenientListSerializer<T>(private val element: KSerializer<T>) : KSerializer<List<T>> {
    private val list = ListSerializer(element)

    override val descriptor = list.descriptor

    override fun serialize(encoder: Encoder, value: List<T>) = list.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): List<T> {
        // Works only with kotlinx Json. Any other decoder, or a value that is not a JSON array,
        // fails the cast.
        val json = decoder as JsonDecoder
        return (json.decodeJsonElement() as JsonArray).mapNotNull {
            // Each element uses the same Json configuration. For example, [ok1, broken, ok2] gives
            // [ok1, ok2].
            runCatching { json.json.decodeFromJsonElement(element, it) }.getOrNull()
        }
    }
}
