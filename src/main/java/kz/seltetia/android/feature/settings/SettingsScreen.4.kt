package kz.seltetia.android.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaToggleRow
import kz.seltetia.android.core.network.SettingsResponse

/**
 * Both flags arrive as plain values from the caller; each toggle forwards the other one so the
 * save keeps it unchanged.
 */
@Composable
private fun ColumnScope.PaidWashCardContent(discountEnabled: Boolean, rewashEnabled: Boolean, model: AppViewModel, scope: CoroutineScope, setRunning: MutableState<Boolean>, setMessageState: MutableState<String?>, setSettings: MutableState<SettingsResponse?>) {
    TazaSectionHeader("Бесплатные машины", icon = TazaIcons.percent)
    Text("Клиенту бесплатно, а мойщик работал. Касса и выручка не меняются — меняется только процент мойщику", style = MaterialTheme.typography.bodySmall)
    // Every toggle is disabled while a save is running or when the user cannot write, so at most
    // one update is in flight from these rows.
    TazaToggleRow(label = "Акция — мойщику процент от цены", checked = discountEnabled, enabled = !setRunning.value && model.canWrite, onCheckedChange = {
        onDiscountToggled(scope, it, rewashEnabled, model, setRunning, setMessageState, setSettings)
    }, subtitle = "Скидка до нуля: «10-я мойка бесплатно», подарок, своя акция мойки. Процент считается от цены по прайсу")
    TazaDivider()
    TazaToggleRow(label = "Перемойка по гарантии — мойщику процент", checked = rewashEnabled, enabled = !setRunning.value && model.canWrite, onCheckedChange = {
        onRewashToggled(scope, it, discountEnabled, model, setRunning, setMessageState, setSettings)
    }, subtitle = "Обычно перемывают свой же брак, и платить за неё не принято. Включите, если у вас иначе")
}

@Composable
private fun ColumnScope.AdminRightsSection(settings: SettingsResponse, model: AppViewModel, scope: CoroutineScope, setRunning: MutableState<Boolean>, setMessageState: MutableState<String?>, setSettings: MutableState<SettingsResponse?>) {
    TazaSectionHeader("Права для новых приглашений", icon = TazaIcons.key)
    TazaToggleRow(label = "Видит финансы", checked = settings.tenant.adminSeesFinance, enabled = !setRunning.value && model.canWrite, onCheckedChange = {
        onAdminFinanceToggled(scope, it, settings, model, setRunning, setMessageState, setSettings)
    }, subtitle = "Отчёт, зарплата, расходы и авансы")
    TazaDivider()
    TazaToggleRow(label = "Ведёт сотрудников", checked = settings.tenant.adminManagesStaff, enabled = !setRunning.value && model.canWrite, onCheckedChange = {
        onAdminStaffToggled(scope, it, settings, model, setRunning, setMessageState, setSettings)
    }, subtitle = "Добавляет мойщиков и правит их данные")
    TazaDivider()
    TazaToggleRow(label = "Выгружает XLSX", checked = settings.tenant.adminCanExport, enabled = !setRunning.value && model.canWrite, onCheckedChange = {
        onAdminExportToggled(scope, it, settings, model, setRunning, setMessageState, setSettings)
    }, subtitle = "Уносит базу мойки файлом — решается отдельно от финансов")
    Text("Это то, что предлагается новому приглашению. Права каждого администратора правятся на его карточке в «Сотрудниках» — они проверяются на сервере при каждом запросе.", style = MaterialTheme.typography.bodySmall)
}

/**
 * Loads the paid-wash settings in the caller's scope; the loading flag and result are written
 * through the passed states.
 */
private fun launchPaidWashLoad(scope: CoroutineScope, model: AppViewModel, setSettings: MutableState<SettingsResponse?>, setLoading: MutableState<Boolean>) {
    scope.launch { paidWashLoad(model, setSettings, setLoading) }
}

// Both paid-wash flags are saved together, so each toggle passes the other flag's current value.
private fun onDiscountToggled(scope: CoroutineScope, checked: Boolean, rewashEnabled: Boolean, model: AppViewModel, setRunning: MutableState<Boolean>, setMessageState: MutableState<String?>, setSettings: MutableState<SettingsResponse?>) {
    scope.launch { discountToggleUpdate(checked, rewashEnabled, model, setRunning, setMessageState, setSettings) }
}

private fun onRewashToggled(scope: CoroutineScope, checked: Boolean, discountEnabled: Boolean, model: AppViewModel, setRunning: MutableState<Boolean>, setMessageState: MutableState<String?>, setSettings: MutableState<SettingsResponse?>) {
    // The argument order is swapped relative to onDiscountToggled: discount first, then rewash, so
    // the toggled value lands in the second slot.
    scope.launch { rewashToggleUpdate(discountEnabled, checked, model, setRunning, setMessageState, setSettings) }
}

private fun onAdminFinanceToggled(scope: CoroutineScope, checked: Boolean, settings: SettingsResponse, model: AppViewModel, setRunning: MutableState<Boolean>, setMessageState: MutableState<String?>, setSettings: MutableState<SettingsResponse?>) {
    // The whole settings snapshot is passed so the update can carry the other two admin rights
    // along with the changed one.
    scope.launch { adminFinanceToggleUpdate(checked, settings, model, setRunning, setMessageState, setSettings) }
}

private fun onAdminStaffToggled(scope: CoroutineScope, checked: Boolean, settings: SettingsResponse, model: AppViewModel, setRunning: MutableState<Boolean>, setMessageState: MutableState<String?>, setSettings: MutableState<SettingsResponse?>) {
    // Unlike the finance toggle, the settings snapshot comes before the checked value here; keep
    // the order matching adminStaffToggleUpdate.
    scope.launch { adminStaffToggleUpdate(settings, checked, model, setRunning, setMessageState, setSettings) }
}

private fun onAdminExportToggled(scope: CoroutineScope, checked: Boolean, settings: SettingsResponse, model: AppViewModel, setRunning: MutableState<Boolean>, setMessageState: MutableState<String?>, setSettings: MutableState<SettingsResponse?>) {
    // Same argument order as the staff toggle: settings snapshot first, then the new value.
    scope.launch { adminExportToggleUpdate(settings, checked, model, setRunning, setMessageState, setSettings) }
}

private fun resetSettings(scope: CoroutineScope, setConfirmReset: MutableState<Boolean>, model: AppViewModel, setRunningState: MutableState<Boolean>, setMessageState: MutableState<String?>) {
    // The confirmation is closed before the reset coroutine starts, so the dialog is gone while
    // the request is still running.
    setConfirmReset.value = false
    scope.launch { resetSettingsUpdate(model, setRunningState, setMessageState) }
}
