package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * Тело запроса настроек бесплатных моек. Все поля — required:
 * обе галки шлём явно, даже если не правили.
 */
@Serializable
data class FreeWashesBody(
    val payFreePromo: Boolean,
    val payRewash: Boolean,
)
