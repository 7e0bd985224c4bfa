/*
 * Sends a staff role's edited name and car flag to the server, POSTing new roles and PATCHing
 * existing ones, and reports the result through Compose state rather than throwing.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.CreatedResponse
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.StaffRole
import kz.seltetia.android.core.network.StaffRoleBody

/** Creates the role when it has no id yet, otherwise updates it. */
internal suspend fun saveStaffRole(
    role: StaffRole,
    model: AppViewModel,
    onSaved: () -> Unit,
    nameDelegate: MutableState<String>,
    takesCarsDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    savingDelegate: MutableState<Boolean>
) {
    try {
        // The name is trimmed before sending, while isActive is carried over unchanged from the
        // role being edited.
        val body = StaffRoleBody(
            nameDelegate.value.trim(),
            takesCarsDelegate.value,
            role.isActive,
        )
        if (role.id.isEmpty()) {
            model.api.json.decodeFromString(
                CreatedResponse.serializer(),
                model.api.sendText(
                    HttpMethod.Post, "/staff/roles",
                    body = model.api.json.encodeToString(StaffRoleBody.serializer(), body),
                ),
            )
        } else {
            // Existing roles are addressed by id in the path, and the reply is decoded as
            // MutationResponse only to check it.
            model.api.json.decodeFromString(
                MutationResponse.serializer(),
                model.api.sendText(
                    HttpMethod.Patch, "/staff/roles/${role.id}",
                    body = model.api.json.encodeToString(StaffRoleBody.serializer(), body),
                ),
            )
        }
        onSaved()
    } catch (e: Throwable) {
        errorDelegate.value = model.handle(e)
    } finally {
        // This is cleared in finally so that the saving flag resets even when the request fails.
        savingDelegate.value = false
    }
}
