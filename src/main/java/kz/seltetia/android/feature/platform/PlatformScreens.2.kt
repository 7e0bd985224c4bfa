package kz.seltetia.android.feature.platform

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.TazaAppCard
import kz.seltetia.android.core.designsystem.TazaChip
import kz.seltetia.android.core.designsystem.TazaConfirmDialog
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaPalette
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaTextField

@Composable
private fun PlatformHomeScreen(
    model: AppViewModel,
    platform: PlatformModel,
    reloadKey: Int,
    onOpen: (PlatformTenant) -> Unit,
    onOpenPurged: () -> Unit,
) {
    // Bound to this composition; a retry still running is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // Held with remember, so the list is lost on configuration change and fetched again when the
    // effect first runs.
    var state by remember { mutableStateOf<Loadable<PlatformTenantList>>(Loadable.Idle) }
    var filter by remember { mutableStateOf(PlatformFilter.ALL) }
    var search by remember { mutableStateOf("") }
    var confirmLogout by remember { mutableStateOf(false) }

    // Loading is set first, so a pull-to-refresh or retry shows progress even when data is already
    // on screen.
    suspend fun load() {
        state = Loadable.Loading
        state = when (val result = model.loadPlatformTenants()) {
            is ApiResult.Success -> Loadable.Data(result.data)
            is ApiResult.Error ->
                if (result.isSessionExpired) {
                    // An expired session is reported to the model and the state returns to Idle
                    // rather than Error, so no retry prompt offers a reload that would fail the
                    // same way.
                    model.notifyPlatformSessionExpired()
                    Loadable.Idle
                } else {
                    Loadable.Error(result.message)
                }
        }
    }

    // Reloads the tenant list whenever reloadKey changes.
    LaunchedEffect(reloadKey) {
        load()
    }

    TazaScreen(
        title = "Мойки",
        onRefresh = { load() },
    ) {
        item {
            TazaTextField(
                value = search,
                onValueChange = { search = it },
                placeholder = "Мойка, город, владелец или телефон",
                leadingIcon = TazaIcons.search,
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These chips work as buttons and are never shown as selected.
                TazaChip(label = "Корзина", selected = false, onClick = onOpenPurged)
                TazaChip(label = "Выйти", selected = false, onClick = { confirmLogout = true })
            }
            Loadable(
                state = state,
                onRetry = {
                    scope.launch { load() }
                },
            ) { data ->
                val roll = data.aggregate

                TazaAppCard {
                    Text("Свод по всем мойкам", fontWeight = FontWeight.Bold, color = TazaPalette.InkPrimary)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Metric("Касса", roll.cashRevenueKopecks.tenge())
                        Metric("Долги", roll.outstandingDebtKopecks.tenge())
                        Metric("Часы", roll.reportedWorkHours.hours())
                        Metric("Штат", roll.staffCount.toFloat(), number = true)
                    }
                    // Workspaces left out of the sums above are still shown.
                    if (roll.excludedWorkspaces > 0) {
                        Text(
                            "Не свели аудитом: ${roll.excludedWorkspaces}",
                            color = TazaPalette.InkTertiary,
                        )
                    }
                }

                val counts = mokaysPlatformFilterCounts(data.workspaces, roll)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Chips follow the enum's declaration order.
                    PlatformFilter.entries.forEach { option ->
                        TazaChip(
                            label = option.chipLabel(counts),
                            selected = filter == option,
                            onClick = { filter = option },
                        )
                    }
                }
            }
        }
    }

    // Confirming does not clear confirmLogout; only dismissing does.
    if (confirmLogout) {
        TazaConfirmDialog(
            title = "Выйти из платформы?",
            message =
                "Вернётесь на экран входа. Учётка мойки от этого не пострадает — это разные пары.",
            confirmLabel = "Выйти",
            onConfirm = { model.logoutPlatform() },
            onDismiss = { confirmLogout = false },
        )
    }
}
