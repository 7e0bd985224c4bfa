package kz.seltetia.android.feature.platform

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaTextField

// Saves the edited contact in the background.
private fun launchContactSave(
    scope: CoroutineScope,
    onSave: suspend (Pair<String, String>) -> Boolean,
    onDismiss: () -> Unit,
    phone: MutableState<String>,
    note: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    scope.launch {
        saving.value = true
        // Both fields are trimmed first, so a phone made only of spaces is sent as an empty
        // string.
        val ok = onSave(phone.value.trim() to note.value.trim())
        // The flag is cleared whatever the result, but the sheet closes only on true, so a false
        // result keeps the edits on screen for another try.
        saving.value = false
        if (ok) onDismiss()
    }
}

// Contact sheet body: phone and a private note.
@Composable
private fun ColumnScope.contactSheetBody(
    phone: MutableState<String>,
    note: MutableState<String>,
) {
    TazaCard {
        TazaFormField(
            "Телефон",
            hint = "По нему уходят WhatsApp и звонок. Пусто — контакт снимется",
        ) {
            TazaTextField(
                contactPhone(phone),
                { setContactPhone(phone, it) },
                placeholder = "+7 700 123 45 67",
            )
        }
        TazaFormField(
            "Заметка",
            hint = "Видна только здесь: «брат Айдара, платит после 15-го»",
        ) {
            TazaTextField(
                contactNote(note),
                { setContactNote(note, it) },
                singleLine = false,
                minHeight = 84.dp,
            )
        }
    }
}

/**
 * Список удалённых бизнесов.
 */
@Composable
private fun PlatformPurgedScreen(
    model: AppViewModel,
    platform: PlatformModel,
    onBack: () -> Unit,
) {
    // This scope follows the screen, so work launched from list items is cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // remember keeps the list across recompositions. It stays Idle until the first load runs.
    val state = remember { mutableStateOf<Loadable<PurgedTenantList>>(Loadable.Idle) }
    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition. Retry reuses the same loader.
    LaunchedEffect(Unit) { purgedScreenLoad(platform, model, state) }
    TazaScreen(
        title = "Удалённые",
        onBack = onBack,
        onRetry = { purgedScreenLoad(platform, model, state) },
        content = {
            item { purgedScreenItem(scope, platform, model, state) }
        },
    )
}

private fun purgedList(state: MutableState<Loadable<PurgedTenantList>>): Loadable<PurgedTenantList> =
    state.value
