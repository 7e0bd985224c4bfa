/*
 * Posts the employee form to the staff employees endpoint, then reloads bootstrap data and calls
 * onSaved, in that order. Any failure goes into error through model.handle and skips both later
 * steps. saving is cleared in every case.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.model.nilIfBlank
import kz.seltetia.android.core.network.CreatedResponse
import kz.seltetia.android.core.network.EmployeeBody
import kz.seltetia.android.core.network.PayType
import kz.seltetia.android.core.network.StaffEmployee

internal suspend fun saveEmployeeForm(
    model: AppViewModel,
    employee: StaffEmployee?,
    onSaved: () -> Unit,
    name: MutableState<String>,
    phone: MutableState<String>,
    payType: MutableState<PayType>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        // id is null when no employee is passed. The name is trimmed and the pay type is sent as
        // its raw value.
        model.api.send<CreatedResponse>(
            HttpMethod.Post,
            "/staff/employees",
            body = EmployeeBody(
                id = employee?.id,
                name = name.value.trim(),
                phone = phone.value.nilIfBlank(),
                payType = payType.value.raw,
            ),
        )
        model.reloadBootstrap()
        onSaved()
    } catch (t: Throwable) {
        error.value = model.handle(t)
    } finally {
        saving.value = false
    }
}
