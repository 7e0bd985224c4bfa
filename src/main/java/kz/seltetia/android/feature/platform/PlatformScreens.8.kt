package kz.seltetia.android.feature.platform

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaGhostButton
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaLabeledRow
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.TazaPhone

private fun MutableState<Loadable<PlatformTenant>>.tenantLoadable(): Loadable<PlatformTenant> = value

private fun MutableState<PlatformSettings>.platformSettings(): PlatformSettings = value

private fun MutableState<Boolean>.isDetailsOpen(): Boolean = value

private fun MutableState<Boolean>.setDetailsOpen(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.isEditOpen(): Boolean = value

private fun MutableState<Boolean>.setEditOpen(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.isRemindOpen(): Boolean = value

private fun MutableState<Boolean>.setRemindOpen(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.isCancelOpen(): Boolean = value

private fun MutableState<Boolean>.setCancelOpen(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.isConfirmOpen(): Boolean = value

private fun MutableState<Boolean>.setConfirmOpen(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.isDeleteOpen(): Boolean = value

private fun MutableState<Boolean>.setDeleteOpen(value: Boolean) {
    this.value = value
}

internal fun MutableState<String>.nameDraft(): String = value

private fun MutableState<Boolean>.isBusy(): Boolean = value

private fun MutableState<Boolean>.setBusy(value: Boolean) {
    this.value = value
}

/**
 * Replaces tenantState only on a successful decode. On failure the previous value stays and a
 * warning banner appears only if message returns text.
 */
private suspend fun PlatformModel.loadPlatformTenant(
    tenant: PlatformTenant,
    shared: AppViewModel,
    tenantState: MutableState<Loadable<PlatformTenant>>,
) {
    try {
        val client = api
        val path = "/tenants/${tenant.id}"
        val json = client.json
        val text = client.sendText(HttpMethod.Get, path, emptyMap(), null)
        tenantState.setTenantLoadable(Loadable.Loaded(json.decodeFromString(PlatformTenant.serializer(), text)))
    } catch (t: Throwable) {
        message(t)?.let { shared.show(it, BannerTone.WARNING) }
    }
}

/**
 * Runs block with busy set and returns true only if block and onPatched both complete. On any
 * throw, tenantState keeps its last value unless block already returned, and an error banner is
 * shown only when message gives non-null text.
 */
internal suspend fun patchPlatformTenant(
    onPatched: () -> Unit,
    model: PlatformModel,
    busy: MutableState<Boolean>,
    tenantState: MutableState<Loadable<PlatformTenant>>,
    shared: AppViewModel,
    block: suspend () -> PlatformTenant,
): Boolean {
    // Set before try so the finally below always pairs with it and clears busy on both success and
    // failure.
    busy.setBusy(true)
    return try {
        // onPatched runs only after the new tenant is stored, so callers see the patched value.
        tenantState.setTenantLoadable(Loadable.Loaded(block()))
        onPatched()
        true
    } catch (t: Throwable) {
        model.message(t)?.let { shared.show(it, BannerTone.ERROR) }
        false
    } finally {
        busy.setBusy(false)
    }
}

@Composable
private fun ColumnScope.PlatformTenantOwnerContent(
    tenant: PlatformTenant,
    editOpen: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    confirmOpen: MutableState<Boolean>,
    remindOpen: MutableState<Boolean>,
) {
    TazaSectionHeader(
        title = "Владелец", imageVector = TazaIcons.person, trailing = {
            TazaGhostButton(
                text = "Изменить", onClick = { editOpen.setEditOpen(true) })
        })
    TazaLabeledRow(label = "Имя", value = tenant.ownerName ?: "—")
    TazaLabeledRow(label = "Логин", value = tenant.ownerLogin ?: "—", mono = true)
    // A null phone shows a dash; an empty one is passed to format as is.
    TazaLabeledRow(label = "Телефон", value = tenant.ownerPhone?.let { TazaPhone.format(it) } ?: "—", mono = true)
    // An empty note counts as absent, so no stray divider is drawn.
    val note = tenant.platformNote?.takeIf { it.isNotEmpty() }
    if (note != null) {
        TazaDivider()
        Text(text = note, style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkSoft)
    }
    TazaDivider()
    PlatformContactButtons(tenant.ownerPhone)
    // Статус телефона: отметка о подтверждении, кнопка подтверждения или подсказка, если номера нет.
    if (tenant.phoneVerifiedAt != null) {
        // Any value other than "telegram", null included, is shown as call confirmation.
        val via = when (tenant.phoneVerifiedVia) {
            "telegram" -> "Номер подтверждён в Telegram"; else -> "Номер подтверждён по звонку"
        }
        Text(
            text = via, style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkFaint,
        )
    } else if (!tenant.ownerPhone.isNullOrEmpty()) {
        TazaSecondaryButton(
            text = "Подтвердил по звонку", tone = TazaTone.Accent, enabled = !busy.isBusy(), fullWidth = true,
            onClick = { confirmOpen.setConfirmOpen(true) },
        )
    } else {
        Text(
            text = "Сначала впишите телефон владельца — подтверждать нечего",
            style = MaterialTheme.typography.bodySmall,
            color = Theme.colors.warning,
        )
    }
    // Напоминание об оплате показывается, только если у владельца есть телефон.
    if (!tenant.ownerPhone.isNullOrEmpty()) TazaSecondaryButton(
        text = "Напомнить об оплате", tone = TazaTone.Accent, fullWidth = true,
        onClick = { remindOpen.setRemindOpen(true) },
    )
}
