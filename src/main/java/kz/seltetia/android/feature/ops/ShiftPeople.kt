package kz.seltetia.android.feature.ops

import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.PayrollPerson
import kz.seltetia.android.core.network.PayrollSetup

/**
 * Staff list for shift planning, cached under KEY once fetched from the roles endpoint; the
 * catalog fallback is never cached.
 */
internal object ShiftPeople {
    suspend fun load(model: AppViewModel): List<PayrollPerson> {
        model.cachedResponse<List<PayrollPerson>>(KEY)?.let { return it }
        try {
            val setup = model.api.get<PayrollSetup>("/staff/roles")
            model.cacheResponse(KEY, setup.employees)
            return setup.employees
        } catch (error: ApiError) {
            // Only a 404 means the endpoint is absent; any other failure propagates instead of
            // silently showing catalog staff.
            if (!error.isMissingEndpoint()) throw error
        }
        // Servers without the roles endpoint: fall back to the catalog employees.
        return model.catalog?.employees.orEmpty().map { PayrollPerson(it.id, it.name) }
    }

    /**
     * A 404 can come as a parsed problem or as a bare transport status.
     */
    private fun ApiError.isMissingEndpoint(): Boolean =
        when (this) {
            is ApiError.Problem -> problem.status == 404
            is ApiError.Transport -> status == 404
            else -> false
        }

    private const val KEY = "shift-people"
}
