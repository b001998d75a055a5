package app.model

import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.datetime.serializers.InstantIso8601Serializer

/**
 * Writes an Instant as ISO-8601 text, e.g. "2024-05-01T10:20:30Z"; reading also takes an offset
 * such as "+00:00".
 */
object InstantSerializer : KSerializer<Instant> by InstantIso8601Serializer
