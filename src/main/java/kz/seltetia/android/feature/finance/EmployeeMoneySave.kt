/*
 * Posts a bonus or penalty for one employee, built from the selected kind's raw value and the
 * amount, then decodes the reply. onDone runs only on success. Errors become text via model.handle
 * in employeeError, and employeeSaving is reset afterwards either way.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState

import io.ktor.http.HttpMethod

import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.CreatedResponse
import kz.seltetia.android.core.network.EmployeeMoneyBody

/** Сохранить “Бонус / Штраф”: POST /staff/employees/{id}/money. */
internal suspend fun saveEmployeeMoney(
    model: AppViewModel,
    employeeId: String,
    amountValue: Long,
    onDone: () -> Unit,
    payrollKind: MutableState<PayrollMoney.Kind>,
    employeeError: MutableState<String?>,
    employeeSaving: MutableState<Boolean>,
) {
    try {
        val api = model.api
        // The kind is read from state when saving starts, so a later change of selection does not
        // affect this request.
        val body = EmployeeMoneyBody(payrollKind.value.raw, amountValue)
        val json = api.json
        val text = api.sendText(
            HttpMethod.Post,
            "/staff/employees/$employeeId/money",
            emptyMap(),
            api.json.encodeToString(EmployeeMoneyBody.serializer(), body),
        )
        json.decodeFromString(CreatedResponse.serializer(), text)
        // onDone is reached only after both the request and the decoding have succeeded.
        onDone()
    } catch (e: Throwable) {
        // Whatever model.handle returns for the error becomes the employee error text.
        employeeError.value = model.handle(e)
    } finally {
        employeeSaving.value = false
    }
}
