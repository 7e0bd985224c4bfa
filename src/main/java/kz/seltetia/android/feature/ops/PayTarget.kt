package kz.seltetia.android.feature.ops

import kz.seltetia.android.core.model.PayDescribe
import kz.seltetia.android.core.network.PayScheme

/**
 * A single row in the settings model: either a role or a worker.
 * [current] is the existing scheme and may be null.
 */
internal data class PayTarget(
    val isRole: Boolean,
    val id: String,
    val name: String,
    val current: PayScheme?,
    val worker: PayDescribe.Worker,
)
