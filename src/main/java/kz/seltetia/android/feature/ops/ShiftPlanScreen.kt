/*
 * Shows a week-long plan of who works which shift, starting from a chosen week start. For each of
 * seven days, every active shift template becomes a row listing its planned staff. Tapping an
 * editable row opens a people picker; confirming it PUTs a ShiftPlanEntry to "/shifts/plan",
 * reloads the week and closes the picker. The loader fetches templates, plan entries and people
 * concurrently and writes a Loadable into a state holder the screen also reads. The screen changes
 * the shared week-start state, which restarts the load through LaunchedEffect. Edit rights come
 * from planCellEditable, and rows locked for non-owners are captioned by planLockedCaption.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import io.ktor.http.HttpMethod
import java.time.LocalDate
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaShapes
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.money
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.PayrollPerson
import kz.seltetia.android.core.network.PersonRef
import kz.seltetia.android.core.network.ShiftPlanEntry
import kz.seltetia.android.core.network.ShiftTemplate

/** A cell can be edited by the owner, or by an admin when it is empty or was planned by them. */
fun planCellEditable(canWrite: Boolean, isOwner: Boolean, entry: ShiftPlanEntry?): Boolean =
    canWrite && (isOwner || entry == null || entry.employeeIds.isEmpty() || entry.mine)

/**
 * Text shown under a row that is locked for a non-owner. It names whoever set the entry when the
 * owner did not and a name is known, and credits the owner otherwise; for example byOwner=false
 * with setByName="A" gives "расписал A".
 */
fun planLockedCaption(entry: ShiftPlanEntry): String {
    // The property is copied to a local so the null check below smart-casts the value used in the
    // string.
    val setByName = entry.setByName
    return if (!entry.byOwner && setByName != null) "расписал $setByName" else "расписал владелец"
}

/** Loads the week starting at [from]: templates, plan and people in parallel; a stale week's result is dropped. */
internal suspend fun shiftPlanScreenLoad(
    model: AppViewModel,
    from: MutableState<LocalDate>,
    plan: MutableState<Loadable<ShiftPlanWeek>>,
) {
    // weekStart reads the shared state live, while start below snapshots it on entry; comparing
    // the two after the awaits shows whether the user switched weeks during the request.
    val weekStart by from
    var state by plan
    val start = weekStart
    // The loading state replaces the content only when nothing is loaded yet, so a reload of the
    // same week keeps the old grid visible.
    if (state.valueOrNull == null) state = Loadable.Loading
    try {
        // coroutineScope makes the three requests children of one scope, so a failure in any of
        // them cancels the others and reaches the catch below.
        val week = coroutineScope {
            val templates = async { loadTemplates(model) }
            val plan = async { load(model, start) }
            val people = async { model.loadShiftPlanPeople() }
            // Inactive templates are dropped here, so both the grid and the empty-state check see
            // only active ones.
            ShiftPlanWeek(
                templates = templates.await().items.filter { it.isActive },
                entries = plan.await().items,
                people = people.await(),
            )
        }
        // A result for a week the user has already left is discarded instead of overwriting the
        // newer week's state.
        if (start != weekStart) return
        state = Loadable.Loaded(week)
    } catch (error: Throwable) {
        if (start != weekStart) return
        // A null or empty message from handle leaves the state unchanged and shows nothing.
        val message = model.handle(error) ?: return
        if (message.isEmpty()) return
        // With no data on screen the failure replaces the content; when data is already shown it
        // stays and the error appears as a warning banner.
        if (state.valueOrNull == null) state = Loadable.Failed(message) else model.show(message, BannerTone.WARNING)
    }
}

/** Weekly shift plan grid; cells planned by someone else are locked for admins who are not the owner. */
@Composable
fun ShiftPlanScreen(model: AppViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The first week starts at business today rather than at a fixed weekday, and each view covers
    // seven days from whatever start is set.
    val weekStartState = remember { mutableStateOf(model.businessToday) }
    var weekStart by weekStartState
    // Stays Idle until the first LaunchedEffect run starts a load.
    val stateHolder = remember { mutableStateOf<Loadable<ShiftPlanWeek>>(Loadable.Idle) }
    var state by stateHolder
    // The (date, template) cell whose picker is open; null hides the picker.
    var editing by remember { mutableStateOf<Pair<LocalDate, ShiftTemplate>?>(null) }
    val isOwner = model.isOwner

    suspend fun load() = shiftPlanLoad(model, weekStartState, stateHolder)

    // Moves the week by the given days, never earlier than today.
    fun turn(days: Long) {
        // Clamp example: with weekStart at today+3, turn(-7) gives today-4, which is before today,
        // so the week starts at today instead.
        val today = model.businessToday
        val next = weekStart.plusDays(days)
        weekStart = if (next.isBefore(today)) today else next
        // Setting Loading right away keeps the previous week's entries from showing under the new
        // dates before LaunchedEffect reloads.
        state = Loadable.Loading
    }

    // Entries are matched by the BusinessDate.string form of the date plus the template id; if
    // several match, the first wins.
    fun findEntry(week: ShiftPlanWeek?, date: LocalDate, templateId: String): ShiftPlanEntry? =
        week?.entries?.firstOrNull { it.date == BusinessDate.string(date) && it.templateId == templateId }

    // A missing entry yields an empty list, so the row shows as unstaffed.
    fun planned(week: ShiftPlanWeek?, date: LocalDate, templateId: String): List<String> =
        findEntry(week, date, templateId)?.employeeIds.orEmpty()

    // Admins first, then everyone else; ids missing from the roster show as a dash.
    fun peopleFor(byId: Map<String, PayrollPerson>, ids: List<String>): List<PersonRef> {
        // Ids are lowercased before the lookup to match the lowercased keys built into peopleById.
        val refs = ids.map { id ->
            val person = byId[id.lowercase()]
            if (person != null) PersonRef(person.id, person.name, person.isAdmin) else PersonRef(id, "—")
        }
        // Both filters keep list order, so admins come first and each group keeps the order of the
        // entry's ids.
        return refs.filter { it.isAdmin } + refs.filterNot { it.isAdmin }
    }

    // Keyed on weekStart, so each week change cancels the running load and starts a new one.
    LaunchedEffect(weekStart) { load() }

    // null while loading or failed; findEntry and planned accept null and return nothing.
    val data = state.valueOrNull
    val peopleById: Map<String, PayrollPerson> =
        data?.people.orEmpty().associateBy { it.id.lowercase() }
    val namesById = peopleById.mapValues { it.value.name }

    TazaScreen(
        title = "План смен", onBack = onBack, onRefresh = { shiftPlanLoadAndReload(model, weekStartState, stateHolder) },
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(TazaSpacing.base)) {
                Text(
                    "Кто выходит на какую смену — на неделю вперёд. При открытии смены состав подставится сам",
                    style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkSoft,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The earlier-week button appears only when going back is possible, matching
                    // the clamp in turn.
                    if (weekStart.isAfter(model.businessToday)) {
                        TazaSecondaryButton(
                            "Раньше", onClick = { turn(-7L) },
                            modifier = Modifier.weight(1f), compact = true,
                            icon = TazaIcons.chevronLeft,
                        )
                    }
                    TazaSecondaryButton(
                        "Дальше", onClick = { turn(7L) },
                        modifier = Modifier.weight(1f), compact = true,
                    )
                }
                // Users without write access see the lock notice and non-owner admins see the
                // rules for admins; the owner sees no notice.
                if (!model.canWrite) {
                    TazaNotice(
                        "План правит владелец и администраторы мойки", icon = TazaIcons.lock,
                        tone = TazaTone.Warning,
                    )
                } else if (!isOwner) {
                    TazaNotice(
                        "Ставьте себя и мойщиков на свободные смены — владелец сразу получит уведомление. " +
                            "Других администраторов и уже расписанные смены меняет владелец",
                        icon = TazaIcons.info, tone = TazaTone.Accent,
                    )
                }
            }
        }
        item {
            LoadableContent(state, onRetry = { scope.launch { load() } }) { week ->
                if (week.templates.isEmpty()) {
                    TazaEmptyState(
                        "Смены не заданы — напоминания не приходят, смена открывается без названия",
                        icon = TazaIcons.calendar,
                    )
                    // Leaving the content lambda here renders no day cards when there are no
                    // active templates.
                    return@LoadableContent
                }
                // today is read once per composition, so only one card is marked as today.
                val today = model.businessToday
                (0L until 7L).map { weekStart.plusDays(it) }.forEach { date ->
                    TazaCard(spacing = TazaSpacing.snug) {
                        Text(
                            BusinessDate.longDay(date) + (if (date == today) " · сегодня" else ""),
                            style = MaterialTheme.typography.titleSmall, color = Theme.colors.ink,
                        )
                        week.templates.forEach { template ->
                            val staff = peopleFor(peopleById, planned(data, date, template.id))
                            val entry = findEntry(data, date, template.id)
                            // For a non-owner, a row is locked when its entry would be refused
                            // even with write access, meaning it has employees and is not mine.
                            // canWrite is forced to true, so read-only users still see the locked
                            // caption.
                            val locked = !isOwner && entry != null && !planCellEditable(
                                canWrite = true, isOwner = false, entry = entry,
                            )
                            // Uses the user's real rights: the owner with write access can always
                            // edit, and a user without write access never can.
                            val editable = planCellEditable(
                                canWrite = model.canWrite, isOwner = model.isOwner, entry = entry,
                            )
                            // A disabled clickable makes rows that are not editable ignore taps
                            // without changing how they look.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(TazaShapes.control)
                                    .background(Theme.colors.surfaceSunken)
                                    .clickable(enabled = editable) { editing = date to template }
                                    .padding(horizontal = TazaSpacing.base, vertical = TazaSpacing.snug),
                                horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base),
                                verticalAlignment = Alignment.Top,
                            ) {
                                Column {
                                    Text(
                                        template.name, style = MaterialTheme.typography.bodyMedium.copy(
                                            fontWeight = FontWeight.SemiBold,
                                        ), color = Theme.colors.ink,
                                    )
                                    Text(
                                        template.hours, style = MaterialTheme.typography.bodySmall
                                            .money(weight = FontWeight.Normal), color = Theme.colors.inkSoft,
                                    )
                                }
                                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                                    // "Никого" appears only when no ids are planned; ids missing
                                    // from the roster still show as a dash.
                                    if (staff.isEmpty()) {
                                        Text(
                                            "Никого", style = MaterialTheme.typography.bodyMedium,
                                            color = Theme.colors.inkFaint,
                                            textAlign = androidx.compose.ui.text.style.TextAlign.End,
                                        )
                                    }
                                    // Admins appear as separate pills, and all other staff share
                                    // one comma-joined line below them.
                                    staff.filter { it.isAdmin }.forEach { person ->
                                        StatusPill(
                                            "${person.name} · админ", tone = TazaTone.Accent,
                                        )
                                    }
                                    val workers = staff.filterNot { it.isAdmin }
                                    if (workers.isNotEmpty()) {
                                        Text(
                                            workers.joinToString(", ") { it.name },
                                            style = MaterialTheme.typography.bodyMedium,
                                            color = Theme.colors.ink,
                                            textAlign = androidx.compose.ui.text.style.TextAlign.End,
                                        )
                                    }
                                    // The entry check is repeated so entry smart-casts to non-null
                                    // for planLockedCaption.
                                    if (locked && entry != null) {
                                        Text(
                                            planLockedCaption(entry),
                                            style = MaterialTheme.typography.labelSmall,
                                            color = Theme.colors.inkFaint,
                                            textAlign = androidx.compose.ui.text.style.TextAlign.End,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The picker starts from the cell's current staff and locks admins for non-owners, matching
    // the notice. On confirm the selected ids are sent as the cell's full employee list in a PUT.
    // The reply is parsed as a MutationResponse, so a reply of another shape throws before the
    // reload and close run. The reload is launched only after the PUT has returned.
    editing?.let { (date, template) ->
        PeopleSheet(
            model = model,
            title = "${template.name} · ${BusinessDate.longDay(date)}",
            confirmTitle = "Сохранить",
            initial = peopleFor(peopleById, planned(data, date, template.id)),
            onDismiss = { editing = null },
            lockAdmins = !isOwner,
            onConfirm = { ids ->
                val api = model.api
                val body = api.json.encodeToString(
                    ShiftPlanEntry.serializer(),
                    ShiftPlanEntry(
                        date = BusinessDate.string(date), templateId = template.id,
                        employeeIds = ids,
                    ),
                )
                api.json.decodeFromString(
                    MutationResponse.serializer(),
                    api.sendText(HttpMethod.Put, "/shifts/plan", emptyMap(), body),
                )
                scope.launch { load() }
                editing = null
            },
        )
    }
}
