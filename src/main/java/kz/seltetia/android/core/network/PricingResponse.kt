package kz.seltetia.android.core.network

import java.time.Instant
import kotlinx.serialization.Serializable

/** Классы, услуги и цены прайса. */
@Serializable
data class PricingResponse(
    val classes: List<PricingClass> = emptyList(),
    val services: List<PricingService> = emptyList(),
    val prices: List<CatalogPrice> = emptyList(),
    @Serializable(with = InstantSerializer::class)
    val serverTime: Instant? = null,
)
