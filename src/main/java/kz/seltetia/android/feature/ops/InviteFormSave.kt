/*
 * Posts the invite form's trimmed name and three permission flags to the staff invites endpoint
 * and stores the returned invite in issued before calling onSaved.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.CreatedInvite
import kz.seltetia.android.core.network.InviteInputBody

internal suspend fun saveInviteForm(
    model: AppViewModel,
    onSaved: () -> Unit,
    name: MutableState<String>,
    canSeeFinance: MutableState<Boolean>,
    canManageStaff: MutableState<Boolean>,
    canExport: MutableState<Boolean>,
    issued: MutableState<CreatedInvite?>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        issued.value = model.api.send<CreatedInvite>(
            HttpMethod.Post,
            "/staff/invites",
            body = InviteInputBody(
                name = name.value.trim(),
                canSeeFinance = canSeeFinance.value,
                canManageStaff = canManageStaff.value,
                canExport = canExport.value,
            ),
        )
        // onSaved runs only after issued is set, so it can read the new invite. On failure, issued
        // keeps its earlier value, error gets model.handle's result, and saving is cleared either
        // way.
        onSaved()
    } catch (t: Throwable) {
        error.value = model.handle(t)
    } finally {
        saving.value = false
    }
}
