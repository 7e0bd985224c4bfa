/*
 * Closes a payroll period on the server and then refreshes the payroll state. The period's from
 * and to values are serialized into a POST body and the reply is decoded. Only once that succeeds
 * is a success banner shown and the payroll reloaded. Any failure goes to model.report, and the
 * closing flag is cleared in every case.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState

import io.ktor.http.HttpMethod

import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.ClosePeriodResponse
import kz.seltetia.android.core.network.PayrollResponse
import kz.seltetia.android.core.network.PeriodBody

/**
 * Закрытие периода:
 * - POST /payroll/close PeriodBody(from,to) -> ClosePeriodResponse
 * - success: баннер SUCCESS "Месяц закрыт. Снимок сохранён." и loadPayroll()
 * - error: model.report(error)
 * - finally: closing = false
 */
internal suspend fun closePayrollPeriod(
    model: AppViewModel,
    period: Period,
    state: MutableState<Loadable<PayrollResponse>>,
    closing: MutableState<Boolean>,
    current: () -> Period = { period },
) {
    try {
        val api = model.api
        val body = PeriodBody(period.from, period.to)
        val json = api.json
        val text = api.sendText(
            HttpMethod.Post,
            "/payroll/close",
            emptyMap(),
            api.json.encodeToString(PeriodBody.serializer(), body),
        )
        // The decoded result is discarded. Decoding makes a malformed reply throw, so it reaches
        // the catch block instead of the success banner.
        json.decodeFromString(ClosePeriodResponse.serializer(), text)
        model.show("Месяц закрыт. Снимок сохранён.", BannerTone.SUCCESS)
        // The reload uses the closed period and passes current through. By default current simply
        // returns that same period.
        loadPayroll(period, model, state, current)
    } catch (e: Throwable) {
        // Throwable is caught, so errors from the request, from decoding and from the reload all
        // end up here.
        model.report(e)
    } finally {
        // This runs after success or failure, so the caller's closing flag never stays true.
        closing.value = false
    }
}
