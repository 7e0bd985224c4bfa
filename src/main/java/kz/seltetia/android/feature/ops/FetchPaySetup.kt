package kz.seltetia.android.feature.ops

import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.PayrollSetup

// MARK: - Network

/** Single GET of the payroll setup; errors are thrown to the caller. */
internal suspend fun fetchPaySetup(model: AppViewModel): PayrollSetup =
    model.api.json.decodeFromString(PayrollSetup.serializer(), model.api.sendText(HttpMethod.Get, "/staff/roles"))
