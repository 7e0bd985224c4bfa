/*
 * Encodes PlatformStatus as a plain string primitive rather than an object, reading through
 * PlatformStatus.from and writing the case's raw text.
 */
package kz.seltetia.android.feature.platform

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object PlatformStatusSerializer : KSerializer<PlatformStatus> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("PlatformStatus", PrimitiveKind.STRING)

    /**
     * Never fails on an unrecognized string; it decodes to Unknown, which serializes back to the
     * same text.
     */
    override fun deserialize(decoder: Decoder): PlatformStatus =
        PlatformStatus.from(decoder.decodeString())

    override fun serialize(encoder: Encoder, value: PlatformStatus) {
        encoder.encodeString(value.raw)
    }
}
