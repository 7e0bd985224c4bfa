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
    // The employee id is pasted into the path as is, so it must already be a valid path segment;
    // query entries go along unchanged.
    val raw = api.sendText(
        HttpMethod.Get, "/staff/employees/$employeeId/cars", query, null,
    )
    return json.decodeFromString(EmployeeCarsResponse.serializer(), raw)
}
