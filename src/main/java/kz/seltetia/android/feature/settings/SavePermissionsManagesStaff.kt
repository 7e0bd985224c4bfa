/*
 * Saves the staff-management permission by sending all three tenant admin flags to
 * savePermissions, copying finance and export from settings.tenant and putting on in the middle,
 * staff slot.
 */
package kz.seltetia.android.feature.settings

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.PaymentMethodItem
import kz.seltetia.android.core.network.SettingsResponse

internal suspend fun savePermissionsManagesStaff(
    settings: SettingsResponse, on: Boolean,
    model: AppViewModel,
    busy: MutableState<Boolean>,
    state: MutableState<Loadable<SettingsResponse>>,
    paymentMethods: MutableState<List<PaymentMethodItem>?>,
) = savePermissions(
    model, busy, state, paymentMethods,
    settings.tenant.adminSeesFinance, on, settings.tenant.adminCanExport,
)
