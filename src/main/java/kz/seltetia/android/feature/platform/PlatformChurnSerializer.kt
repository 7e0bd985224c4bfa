/*
 * Encodes a churn reason as its bare raw string and decodes it through PlatformChurn.from, so an
 * unfamiliar name becomes Unknown and encodes back unchanged.
 */
package kz.seltetia.android.feature.platform

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object PlatformChurnSerializer : KSerializer<PlatformChurn> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("PlatformChurn", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: PlatformChurn) =
        encoder.encodeString(value.raw)

    /**
     * For example, "away" yields Away, while "x" yields Unknown("x") instead of a decoding error.
     */
    override fun deserialize(decoder: Decoder): PlatformChurn =
        PlatformChurn.from(decoder.decodeString())
}
