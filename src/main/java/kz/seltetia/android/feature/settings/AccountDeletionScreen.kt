/*
 * Walks a user through deleting their account: a password, plus the typed workplace name for
 * owners, a confirmation dialog, then one POST request. The delete button is enabled only when the
 * fields are filled, no request is running and the device is online. On success the scheduled
 * deletion date is shown and model.wipeLocalDataAndSignOut runs; on failure the handled message
 * appears under the fields. The busy flag is cleared in a finally block whatever the result.
 */
package kz.seltetia.android.feature.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaConfirmDialog
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaPrimaryButton
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.network.DeleteAccountBody
import kz.seltetia.android.core.network.DeleteAccountResponse

/**
 * Удаление аккаунта: пароль (владелец ещё вписывает название мойки), подтверждение, запрос; затем
 * данные этого аккаунта стираются с устройства и сессия завершается.
 */
@Composable
fun AccountDeletionScreen(model: AppViewModel, navController: NavHostController, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var washName by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // For an owner both fields are required; for anyone else only the password. A running request
    // disables the button.
    val ready = password.isNotEmpty() && (!model.isOwner || washName.isNotBlank()) && !busy

    TazaScreen("Удалить аккаунт", onBack = onBack) {
        item {
            TazaCard {
                TazaSectionHeader(if (model.isOwner) "Мойка «${model.tenantName}»" else "Ваш аккаунт", icon = TazaIcons.delete)
                Text(
                    if (model.isOwner) {
                        "Удалятся машины, клиенты, сотрудники, зарплата и расходы мойки, у всех её людей закроется вход. " +
                            "Данные сотрутся не сразу, а в назначенный день."
                    } else {
                        "Ваш логин перестанет работать. Машины и записи мойки останутся у владельца."
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = Theme.colors.inkSoft,
                )
                // Warns that orders still queued on the device will be lost; model.pendingCount
                // gives the number shown.
                if (model.pendingCount > 0) {
                    TazaNotice("На устройстве ждут отправки заказы: ${model.pendingCount}. После удаления они пропадут.", TazaIcons.sync, TazaTone.Warning)
                }
                if (model.canExport) {
                    // Offered only to users who may export, before anything is deleted.
                    TazaSecondaryButton("Сначала выгрузить данные", { navController.navigate("data") }, icon = TazaIcons.download, fullWidth = true)
                }
            }
        }
        item {
            TazaCard {
                TazaFormField("Пароль") {
                    TazaTextField(
                        value = password,
                        onValueChange = { password = it; error = null },
                        keyboardType = KeyboardType.Password,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
                if (model.isOwner) {
                    // The hint asks the owner to type the workplace name.
                    TazaFormField("Название мойки", hint = "Впишите «${model.tenantName}», чтобы подтвердить") {
                        TazaTextField(value = washName, onValueChange = { washName = it; error = null })
                    }
                }
                error?.let { TazaNotice(it, TazaIcons.warning, TazaTone.Danger) }
                // Requires a connection as well, since the deletion needs the server.
                TazaPrimaryButton("Удалить аккаунт", { confirm = true }, enabled = ready && model.isOnline, loading = busy)
            }
        }
    }

    if (confirm) {
        TazaConfirmDialog(
            title = "Удалить аккаунт?",
            message = "Данные этого аккаунта будут стёрты и с этого устройства.",
            confirmLabel = "Удалить",
            onConfirm = {
                confirm = false
                busy = true
                scope.launch {
                    try {
                        // The name is trimmed and sent only for owners; for anyone else the field
                        // is null.
                        val body = DeleteAccountBody(password, washName.trim().takeIf { model.isOwner })
                        val response = model.api.post<DeleteAccountBody, DeleteAccountResponse>("/account/delete", body)
                        // The server replies with the date after which the deletion is carried
                        // out.
                        model.show("Аккаунт будет удалён ${BusinessDate.human(response.executeAfter)}")
                        // Runs only after the request succeeds; any failure skips it and leaves
                        // local data in place.
                        model.wipeLocalDataAndSignOut()
                    } catch (e: Throwable) {
                        // A null from handle clears the error, so no notice is shown.
                        error = model.handle(e)
                    } finally {
                        // Runs on success and failure alike, so the button never stays in its
                        // loading state.
                        busy = false
                    }
                }
            },
            onDismiss = { confirm = false },
        )
    }
}
