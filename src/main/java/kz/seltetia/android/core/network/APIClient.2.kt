package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * Serialized as an object with a single driverCoords field.
 */
@Serializable
data class ReconcileBody(val driverCoords: CoordsBody)

/**
 * Internal, so this value is visible only within this module.
 */
internal const val RECONCILE_REQUIRED = "reconcile_required"

private val CREDENTIAL_ROUTES = setOf("/auth/login", "/auth/invite/preview", "/auth/invite/accept")
