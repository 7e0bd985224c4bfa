package kz.seltetia.android.feature.ops

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.TazaLocked
import kz.seltetia.android.core.network.StaffRole

@Composable
fun PayScreen(model: AppViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // One key ties the primed cache, the load and both saves to the same setup entry.
    val key = "staff-pay"
    // Starts from the primed value for this key, falling back to Idle, and is read only once when
    // the screen enters composition.
    val setup = remember { mutableStateOf(model.primed(key, Loadable.Idle)) }
    // The pay target whose scheme sheet is open, or null when no sheet is open.
    val target = remember { mutableStateOf<PayTarget?>(null) }
    val editRole = remember { mutableStateOf<StaffRole?>(null) }
    val fillPending = remember { mutableStateOf(false) }

    // Only an owner with write access may edit pay.
    val canEdit = model.isOwner && model.canWrite

    suspend fun load() = loadPaySetup(model, key, setup)

    // Keyed on Unit, so the setup loads once on entry and not on every recomposition.
    LaunchedEffect(Unit) { load() }

    // Hidden from users who do not see finance.
    TazaLocked(
        !model.seesFinance,
        "\u0414\u0435\u043d\u044c\u0433\u0438 \u043c\u043e\u0439\u043a\u0438 \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u0435\u0442 \u0432\u043b\u0430\u0434\u0435\u043b\u0435\u0446. \u041f\u043e\u043f\u0440\u043e\u0441\u0438\u0442\u0435 \u0435\u0433\u043e \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0444\u0438\u043d\u0430\u043d\u0441\u0430\u043c \u0432 \u00ab\u0421\u043e\u0442\u0440\u0443\u0434\u043d\u0438\u043a\u0430\u0445\u00bb.",
    ) {
        // The state holders are passed whole so the content can write them; setting target or
        // editRole opens a sheet below.
        PayContent(onBack, model, scope, canEdit, key, setup, fillPending, target, editRole)
    }

    editRole.value?.let { role ->
        val dismiss: () -> Unit = remember { { editRole.value = null } }
        // Remembered on scope and model so recompositions reuse one save lambda unless either
        // changes.
        val activeRole: () -> Unit = remember(scope, model) {
            { saveRole(scope, editRole, model, key, setup) }
        }
        RoleFormSheet(model, role, dismiss, activeRole)
    }

    target.value?.let { open ->
        // Templates for the shift picker, read from the current setup state.
        val templates = setup.value.valueOrNull?.templates.orEmpty()
        val dismiss: () -> Unit = remember { { target.value = null } }
        val activeTarget: () -> Unit = remember(model, scope) {
            { saveScheme(model, scope, target, key, setup) }
        }
        SchemeSheet(model, open, templates, dismiss, activeTarget)
    }

}
