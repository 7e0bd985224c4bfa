package kz.seltetia.android.feature.ops

import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.EmployeeCarsResponse

internal suspend fun fetchOwnEmployeeCars(
    model: AppViewModel,
    employeeId: String,
    query: Map<String, String>,
): EmployeeCarsResponse {
    val api = model.api
    val json = api.json
    // Same list the stats card reads: /staff/cars with the employee as a query entry.
    val raw = api.sendText(
        HttpMethod.Get, "/staff/cars", query + ("employeeId" to employeeId), null,
    )
    return json.decodeFromString(EmployeeCarsResponse.serializer(), raw)
}
