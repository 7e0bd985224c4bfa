package kz.seltetia.android.feature.finance

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import io.ktor.http.HttpMethod
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.TazaColors
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaErrorState
import kz.seltetia.android.core.designsystem.TazaLocked
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.ExpensesResponse

@Composable
fun ExpenseTemplatesScreen(model: AppViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<Loadable<ExpensesResponse>>(Loadable.Idle) }
    var showForm by remember { mutableStateOf(false) }
    // Remembered once, so every reload and refresh queries the same from/to range for as long as
    // this screen stays composed.
    val period = remember { Period.month() }

    // Keeps already loaded data on screen while refreshing; only the first load shows a spinner.
    suspend fun load() {
        if (state.valueOrNull == null) {
            state = Loadable.Loading
        }
        try {
            val api = model.api
            val query = mapOf(
                "from" to period.from,
                "to" to period.to,
            )
            val response = api.json.decodeFromString<ExpensesResponse>(
                api.sendText(HttpMethod.Get, "/expenses", query, null)
            )
            state = Loadable.Loaded(response)
        } catch (error: Throwable) {
            // A null or empty message leaves the state unchanged, so earlier data or the current
            // spinner stays and no error is shown.
            model.handle(error)?.let { message ->
                if (message.isNotEmpty()) {
                    state = Loadable.Failed(message)
                }
            }
        }
    }

    // Keyed on Unit, so it loads once on entering composition, not on recomposition.
    LaunchedEffect(Unit) { load() }

    TazaLocked(
        !model.seesFinance,
        "Деньги мойки открывает владелец. Попросите его включить доступ к финансам в «Сотрудниках».",
    ) {
        TazaScreen(
            "Шаблоны",
            onBack = onBack,
            onRefresh = { load() },
            content = {
                item {
                    Text(
                        text = "Расходы, которые повторяются каждый месяц.",
                        color = TazaColors.TextMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                item {
                    when (val loadable = state) {
                        is Loadable.Failed -> TazaErrorState(
                            message = loadable.message,
                            onRetry = { scope.launch { load() } },
                        )
                        else -> TazaEmptyState(
                            title = "Шаблонов пока нет",
                            message = "Создайте расход и включите «Каждый месяц» — он появится здесь и на следующий месяц подставится сам.",
                            actionTitle = "Новый шаблон",
                            onAction = { showForm = true },
                        )
                    }
                }
            },
        )
    }

    if (showForm) {
        ExpenseTemplateFormSheet(
            model,
            state.valueOrNull?.categories ?: emptyList(),
            { showForm = false },
            {
                // The sheet closes before reloading, so the list refreshes behind it rather than
                // under an open form.
                scope.launch {
                    showForm = false
                    load()
                }
            },
        )
    }
}
