package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/** Плановые часы смены текстом, например "09:00–21:00". */
@Serializable
data class PlannedHours(val hours: String)
