/*
 * Sends one PUT that replaces a person's payout type and optional payout day on their
 * payout-schedule route.
 */
package kz.seltetia.android.feature.ops

import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.PayoutScheduleBody
import kz.seltetia.android.core.network.PayrollPerson

/**
 * Persists a payout-schedule edit through the `/staff/employees/{id}/payout-schedule` route.
 */
internal suspend fun updatePayoutSchedule(
    model: AppViewModel,
    person: PayrollPerson,
    payoutType: String,
    payoutDay: Int?,
) {
    // The person's id fills the path, payoutDay may be null in the body, and the decoded
    // MutationResponse is dropped, so the function returns Unit.
    model.api.put<PayoutScheduleBody, MutationResponse>(
        "/staff/employees/${person.id}/payout-schedule",
        PayoutScheduleBody(payoutType, payoutDay),
    )
}
