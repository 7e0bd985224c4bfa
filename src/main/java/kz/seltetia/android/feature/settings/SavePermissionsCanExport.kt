/*
 * Saves the export permission by resending all three tenant admin flags to savePermissions: the
 * finance and staff flags are copied from the current settings, and only the export flag takes the
 * new value.
 */
package kz.seltetia.android.feature.settings

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.PaymentMethodItem
import kz.seltetia.android.core.network.SettingsResponse

internal suspend fun savePermissionsCanExport(
    settings: SettingsResponse, on: Boolean,
    model: AppViewModel,
    busy: MutableState<Boolean>,
    state: MutableState<Loadable<SettingsResponse>>,
    paymentMethods: MutableState<List<PaymentMethodItem>?>,
) = savePermissions(
    model, busy, state, paymentMethods,
    settings.tenant.adminSeesFinance, settings.tenant.adminManagesStaff, on,
)
