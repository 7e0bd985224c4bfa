/*
 * Saves the finance-visibility permission by sending the full flag triple to savePermissions, with
 * on in the first, finance slot and the staff and export flags taken from settings.tenant.
 */
package kz.seltetia.android.feature.settings

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.PaymentMethodItem
import kz.seltetia.android.core.network.SettingsResponse

/**
 * Unlike its two siblings, this takes on before settings.
 */
internal suspend fun savePermissionsSeesFinance(
    on: Boolean,
    settings: SettingsResponse,
    model: AppViewModel,
    busy: MutableState<Boolean>,
    state: MutableState<Loadable<SettingsResponse>>,
    paymentMethods: MutableState<List<PaymentMethodItem>?>,
) = savePermissions(
    model, busy, state, paymentMethods,
    on, settings.tenant.adminManagesStaff, settings.tenant.adminCanExport,
)
