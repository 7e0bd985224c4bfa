package kz.seltetia.android.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaConfirmDialog
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaLabeledRow
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaToggleRow
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.network.ActivityBody
import kz.seltetia.android.core.network.AdminPermissionsBody
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.StaffResponse
import kz.seltetia.android.core.network.StaffUser
import kz.seltetia.android.feature.ops.StaffDeletion

/** Карточка администратора: его права, отключение и полное удаление. */
@Composable
fun AdminDetailScreen(model: AppViewModel, id: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf<Loadable<StaffUser>>(Loadable.Idle) }
    var busy by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    suspend fun load() {
        if (state.value.valueOrNull == null) state.value = Loadable.Loading
        try {
            val admin = model.api.get<StaffResponse>("/staff").users.firstOrNull { it.id == id }
            state.value = admin?.let { Loadable.Loaded(it) } ?: Loadable.Failed("Администратор не найден")
        } catch (e: Throwable) {
            val message = model.handle(e)?.takeIf { it.isNotEmpty() } ?: return
            if (state.value.valueOrNull == null) state.value = Loadable.Failed(message) else model.show(message, BannerTone.WARNING)
        }
    }

    // One change at a time; the admin is read back from the server afterwards.
    fun change(block: suspend () -> Unit) {
        busy = true
        scope.launch {
            try {
                block()
                load()
            } catch (e: Throwable) {
                model.report(e)
            } finally {
                busy = false
            }
        }
    }

    LaunchedEffect(id) { load() }

    TazaScreen(state.value.valueOrNull?.name ?: "Администратор", onBack = onBack, onRefresh = { load() }) {
        item {
            LoadableContent(state.value, onRetry = { scope.launch { load() } }) { admin ->
                // Only the owner changes an administrator's rights and access.
                val editable = model.isOwner && model.canWrite && !busy
                fun savePermissions(body: AdminPermissionsBody) = change {
                    model.api.put<AdminPermissionsBody, MutationResponse>("/staff/admins/$id/permissions", body)
                }
                val rights = AdminPermissionsBody(admin.canSeeFinance, admin.canManageStaff, admin.canExport)
                TazaCard {
                    TazaSectionHeader(admin.name, subtitle = "Администратор", icon = TazaIcons.person)
                    TazaLabeledRow("Логин", admin.login ?: "—", mono = true)
                    TazaLabeledRow("Доступ", if (admin.isActive) "Работает" else "Отключён")
                }
                TazaCard {
                    TazaSectionHeader("Права", icon = TazaIcons.key)
                    TazaToggleRow("Видит финансы", admin.canSeeFinance, { savePermissions(rights.copy(canSeeFinance = it)) },
                        subtitle = "Отчёт, зарплата, расходы и авансы", enabled = editable)
                    TazaDivider()
                    TazaToggleRow("Ведёт сотрудников", admin.canManageStaff, { savePermissions(rights.copy(canManageStaff = it)) },
                        subtitle = "Добавляет мойщиков и правит их данные", enabled = editable)
                    TazaDivider()
                    TazaToggleRow("Выгружает XLSX", admin.canExport, { savePermissions(rights.copy(canExport = it)) },
                        subtitle = "Уносит базу мойки файлом — решается отдельно от финансов", enabled = editable)
                }
                if (model.isOwner) {
                    TazaCard {
                        TazaSecondaryButton(
                            if (admin.isActive) "Отключить доступ" else "Включить доступ",
                            { change { model.api.patch<ActivityBody, MutationResponse>("/staff/admins/$id", ActivityBody(!admin.isActive)) } },
                            tone = if (admin.isActive) TazaTone.Danger else TazaTone.Accent,
                            enabled = editable,
                            fullWidth = true,
                        )
                        if (StaffDeletion.canDelete(model.isOwner, admin.isActive)) {
                            TazaSecondaryButton(StaffDeletion.BUTTON_TITLE, { confirmDelete = true },
                                tone = TazaTone.Danger, enabled = editable, fullWidth = true)
                        }
                    }
                }
            }
        }
    }

    val admin = state.value.valueOrNull
    if (confirmDelete && admin != null) {
        TazaConfirmDialog(
            title = StaffDeletion.BUTTON_TITLE,
            message = StaffDeletion.adminConfirm(admin.name),
            confirmLabel = StaffDeletion.BUTTON_TITLE,
            onConfirm = {
                confirmDelete = false
                busy = true
                scope.launch {
                    try {
                        StaffDeletion.send(model.api, StaffDeletion.admin(id))
                        onBack()
                    } catch (e: Throwable) {
                        model.report(e)
                    } finally {
                        busy = false
                    }
                }
            },
            onDismiss = { confirmDelete = false },
        )
    }
}
