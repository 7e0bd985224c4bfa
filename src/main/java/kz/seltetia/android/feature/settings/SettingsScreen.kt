package kz.seltetia.android.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaColors
import kz.seltetia.android.core.designsystem.TazaGroupLabel
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.network.PaymentMethodItem
import kz.seltetia.android.core.network.SettingsResponse

/**
 * Полноэкранный роут «Настройки».
 */
@Composable
fun SettingsScreen(
    model: AppViewModel,
    navController: NavHostController,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    var state by remember { mutableStateOf<Loadable<SettingsResponse>>(Loadable.Idle) }
    var showWashForm by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    var paymentMethods by remember { mutableStateOf<List<PaymentMethodItem>?>(null) }

    suspend fun load() {
        // loading() is called on the current state rather than replacing it, so the state passed
        // to it decides what the screen keeps showing during a refresh.
        state = state.loading()
        // Failures are turned into Failed with a fallback text when the exception has no message,
        // so the screen always has something to show.
        NetworkResult.guard { model.api.getSettings() }.fold(
            onSuccess = { state = Loadable.Loaded(it) },
            onFailure = { state = Loadable.Failed(it.message ?: "Не удалось загрузить") },
        )
    }

    // Keyed on Unit, so settings load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        load()
    }

    TazaScreen("Настройки", onBack = onBack, onRefresh = { load() }) {
        item {
            // The wash card is drawn only while a value is available; the documents card below is
            // drawn regardless of load state.
            val s = state.valueOrNull
            if (s != null) {
                Column(verticalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
                    TazaGroupLabel("Параметры моечной")
                    TazaCard(modifier = Modifier.clickable { showWashForm = true }) {
                        Text(s.tenant.name, fontWeight = FontWeight.SemiBold)
                        s.tenant.city?.let { Text(it, color = TazaColors.TextSecondary) }
                        // The line is skipped when createCapacityPercent returns null.
                        createCapacityPercent(s)?.let {
                            Text("Создание новой записи при загрузке ≤ $it%", color = TazaColors.TextSecondary)
                        }
                    }
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
                TazaGroupLabel("Документы и аккаунт")
                TazaCard(padding = TazaSpacing.snug, spacing = TazaSpacing.hair) {
                    SettingsRow(
                        "Политика конфиденциальности",
                        TazaIcons.lock,
                        onClick = { uriHandler.openUri("https://carwash-app.example/privacy") },
                    )
                    // Удаление аккаунта показывается, только если сервер его поддерживает.
                    if (model.capabilities.accountDeletion) {
                        SettingsRow(
                            "Удалить аккаунт",
                            TazaIcons.delete,
                            onClick = { navController.navigate("delete-account") },
                        )
                    }
                }
            }
        }
    }

    // The sheet needs loaded settings; if there are none, nothing is drawn even though
    // showWashForm is true.
    if (showWashForm) {
        val s = state.valueOrNull
        if (s != null) {
            // Missing city and reviews link are passed as empty strings, because the sheet takes
            // non-null values.
            WashFormSheet(
                model,
                s.tenant.name,
                s.tenant.city ?: "",
                s.tenant.reviewsUrl ?: "",
                s.tenant.reviewsEnabled,
                { showWashForm = false },
                {
                    // The sheet is closed before reloading, so it is not redrawn from the old
                    // settings while the request runs.
                    showWashForm = false
                    // The callback runs outside composition, so the reload needs the remembered
                    // scope, which is cancelled when the screen leaves composition.
                    scope.launch { load() }
                },
            )
        }
    }
}

@Composable
fun SettingsRow(title: String, icon: ImageVector, onClick: () -> Unit) {
    TazaCard(modifier = Modifier.clickable(onClick = onClick), padding = 10.dp) {
        TazaValueRow(title, icon)
    }
}
