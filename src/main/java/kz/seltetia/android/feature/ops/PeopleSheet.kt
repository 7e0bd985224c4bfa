/*
 * Builds and shows shift crews. A loader merges the active roster with the people already picked,
 * a sheet lets the user tick ids and hands them to a save step, and a pill row shows a crew
 * read-only. The sheet keeps four states: the loaded list, the chosen id set seeded from initial,
 * an error line and a saving flag. The confirm button passes the loaded list and the chosen set,
 * together with onConfirm, to peopleSheetSave.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.matches
import kz.seltetia.android.core.network.PersonRef

/**
 * The active roster as [PersonRef]s (only washers and the user himself when [onlyWashersAndMe]),
 * plus the already [selected] people the roster lacks. A failure keeps the selection and fills [error].
 */
internal suspend fun peopleSheetLoad(
    model: AppViewModel,
    selected: List<PersonRef>,
    staff: MutableState<Loadable<List<PersonRef>>>,
    onlyWashersAndMe: Boolean,
    error: MutableState<String?>,
) {
    // The spinner shows on every load, even when a list was shown before.
    staff.value = Loadable.Loading
    try {
        // With no signed-in user, me is null, matches is never reached, and when onlyWashersAndMe
        // is set every admin is dropped.
        val me = model.user?.id
        val roster = ShiftPeople.load(model)
            .filter { it.isActive && (!onlyWashersAndMe || !it.isAdmin || me?.matches(it.id) == true) }
            .map { PersonRef(it.id, it.name, it.isAdmin) }
        // Selected people missing from the roster are appended, matched by id with case ignored:
        // roster a1, b2 with selected A1, c3 gives a1, b2, c3.
        staff.value = Loadable.Loaded(roster + selected.filter { s -> roster.none { it.id.equals(s.id, ignoreCase = true) } })
    } catch (e: Throwable) {
        error.value = model.handle(e)
        // On failure the list falls back to the current selection as Loaded, so its rows stay
        // tickable and confirm stays enabled.
        staff.value = Loadable.Loaded(selected)
    }
}

/**
 * Picks people for a shift. With [lockAdmins] (an admin planning) other admins can't be added or
 * removed; [onConfirm] gets the chosen ids in roster order.
 */
@Composable
internal fun PeopleSheet(
    model: AppViewModel,
    title: String,
    confirmTitle: String,
    initial: List<PersonRef>,
    onDismiss: () -> Unit,
    lockAdmins: Boolean = false,
    onlyWashersAndMe: Boolean = false,
    onConfirm: suspend (List<String>) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val staff = remember { mutableStateOf<Loadable<List<PersonRef>>>(Loadable.Idle) }
    // Holds ids only; the membership check below compares them exactly, with case not ignored.
    val chosen = remember { mutableStateOf(initial.map { it.id }.toSet()) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val me = model.user?.id

    // Runs once while the sheet stays in composition; changed parameters do not trigger another
    // load.
    LaunchedEffect(Unit) { peopleSheetStaffLoad(model, initial, staff, onlyWashersAndMe, error) }

    // Confirm is enabled only once staff is Loaded, which includes the failure fallback; it
    // snapshots that list, clears the old error and sets saving before the save coroutine starts.
    TazaSheet(
        title = title,
        onDismiss = onDismiss,
        onPrimary = {
            val people = staff.value.valueOrNull.orEmpty()
            saving.value = true; error.value = null
            scope.launch { peopleSheetSave(onConfirm, people, model, chosen, error, saving) }
        },
        primaryLabel = confirmTitle,
        primaryEnabled = staff.value is Loadable.Loaded,
        primaryLoading = saving.value,
    ) {
        TazaCard {
            LoadableContent(staff.value) { people ->
                if (people.isEmpty()) TazaEmptyState("Сотрудников нет", TazaIcons.people)
                people.forEachIndexed { i, person ->
                    if (i > 0) TazaDivider()
                    // A row is locked only when admins are locked, the row is an admin, and it is
                    // not the user's own row; the user's own row is never locked.
                    val locked = lockAdmins && person.isAdmin && me?.matches(person.id) != true
                    val on = person.id in chosen.value
                    Row(
                        Modifier.fillMaxWidth().clickable(enabled = !locked) {
                            // Uses the on value from this composition: a tap removes the id if it
                            // is ticked and adds it otherwise.
                            chosen.value = if (on) chosen.value - person.id else chosen.value + person.id
                        },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
                    ) {
                        Text(person.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = if (locked) Theme.colors.inkFaint else Theme.colors.ink)
                        if (person.isAdmin) adminBadge()
                        // onCheckedChange is null, so only the row click toggles and the checkbox
                        // just shows the state.
                        Checkbox(checked = on, onCheckedChange = null, enabled = !locked)
                    }
                }
            }
        }
        error.value?.let { TazaNotice(it, icon = TazaIcons.warning, tone = TazaTone.Danger) }
    }
}

/** The crew as pills, admins first and marked. */
@Composable
internal fun PeoplePills(members: List<PersonRef>) {
    // An empty crew shows «Никого» in place of a pill row.
    if (members.isEmpty()) {
        Text("Никого", style = MaterialTheme.typography.bodyMedium, color = Theme.colors.inkFaint)
        return
    }
    // filter keeps order, so admins stay in their given order ahead of the rest, who also keep
    // theirs.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
        (members.filter { it.isAdmin } + members.filterNot { it.isAdmin }).forEach { person ->
            if (person.isAdmin) StatusPill("${person.name} · админ", TazaTone.Accent) else StatusPill(person.name)
        }
    }
}
