/*
 * Pay scheme request body. A null roleId or employeeId is left out of the encoded JSON, because
 * EncodeDefault NEVER drops values equal to their default.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class PaySchemeBody(
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val roleId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val employeeId: String? = null,
    val validFrom: String,
    val salary: Long,
    val shiftPay: Long,
    val shiftPayByTemplate: List<TemplateAmount>,
    val percentBp: Int,
    val shiftPercentBp: Int,
    val bonuses: List<BonusRule>,
)
