/*
 * Shows washer performance for a chosen period on two Compose screens: a list with the wash-wide
 * average time per car and one row per employee, and a card for a single employee with rating,
 * speed, per-class times, cars and reviews. Both screens turn a preset index and
 * model.businessToday into a Period and fetch /staff/stats for it. Each stores the response
 * through model.cacheResponse under a key built only from the period. A failed reload keeps the
 * figures already shown and raises a warning banner. The list hands the preset index to the card,
 * which rebuilds the same period, also fetches /staff/cars for that employee, and lets owners with
 * write access hide or restore reviews.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import io.ktor.http.HttpMethod
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaGhostButton
import kz.seltetia.android.core.designsystem.TazaHeroCard
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaLabeledRow
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaSegmentedControl
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaStars
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.DurationText
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.CarWash
import kz.seltetia.android.core.network.Duration
import kz.seltetia.android.core.network.EmployeeCarsResponse
import kz.seltetia.android.core.network.HiddenBody
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.Review
import kz.seltetia.android.core.network.StaffStatsEmployee
import kz.seltetia.android.core.network.StaffStatsResponse

/**
 * Labels for the segmented control; their positions are the indices periodOf expects: 0 is a
 * month, 1 is seven days and 2 is today.
 */
private val presets = listOf("Месяц", "7 дней", "Сегодня")

/**
 * Maps a preset index to a Period, and any index other than 1 or 2 falls back to the month. For
 * index 1 the range runs from today minus 6 days to today, so both ends are inclusive and it spans
 * seven days.
 */
private fun periodOf(index: Int, today: LocalDate): Period = when (index) {
    1 -> Period(BusinessDate.string(today.minusDays(6)), BusinessDate.string(today))
    2 -> Period.day(today)
    else -> Period.month(today)
}

@Composable
fun StaffStatsScreen(
    model: AppViewModel,
    onBack: () -> Unit,
    onOpenEmployee: (employeeId: String, name: String, period: Int) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Index into presets, starting on the month; it is also passed on to the employee screen.
    var presetIndex by remember { mutableStateOf(0) }
    var state by remember { mutableStateOf<Loadable<StaffStatsResponse>>(Loadable.Idle) }

    // Recomputed only when the preset or the business day changes, so each recomposition in
    // between reuses the same Period instance that keys the LaunchedEffect.
    val period = remember(presetIndex, model.businessToday) { periodOf(presetIndex, model.businessToday) }
    // load() is captured by the effect and the refresh lambda, and `period` inside it is the value
    // from when it started. `latest` always holds the period currently on screen, so the two can
    // be compared after the request returns.
    val latest by rememberUpdatedState(period)
    suspend fun load() {
        // The key holds only the period range, so the employee screen builds the same string and
        // shares entries with this screen.
        val key = "staff-stats:${period.from}-${period.to}"
        // Lets model.primed pick the state shown while the request runs, from the key and whatever
        // is on screen now.
        state = model.primed(key, state)
        try {
            val r = model.api.get<StaffStatsResponse>("/staff/stats", mapOf("from" to period.from, "to" to period.to))
            // Drops a response for a period the user has already left. For example, a month
            // request finishes after the user tapped «Сегодня», so `latest` now gives the one-day
            // key and the result is neither cached nor shown.
            if (key != "staff-stats:${latest.from}-${latest.to}") return
            model.cacheResponse(key, r)
            state = Loadable.Loaded(r)
        } catch (t: Throwable) {
            // When model.handle yields null or an empty string, the failure ends here and the
            // state is left unchanged.
            val msg = model.handle(t)?.takeIf { it.isNotEmpty() } ?: return
            // If figures are already on screen, they stay and the error goes to a banner; only an
            // empty screen switches to the failed state.
            if (state.valueOrNull == null) state = Loadable.Failed(msg) else model.show(msg, BannerTone.WARNING)
        }
    }
    // Keyed on the period, so a preset change or a new business day cancels the running load and
    // starts another; the old period's figures are cleared first, so they never show under the new
    // period.
    LaunchedEffect(period) { state = Loadable.Idle; load() }

    // Pull-to-refresh reuses the same load, with the same stale-response check.
    TazaScreen(title = "Работа мойщиков", onBack = onBack, onRefresh = { load() }) {
        item {
            TazaCard {
                // Shows the current period's title beside the header, so the selected range is
                // visible as the preset changes.
                TazaSectionHeader("Период", icon = TazaIcons.calendar, trailing = { Text(period.title, style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkSoft) })
                TazaSegmentedControl(presets, presetIndex, { presetIndex = it })
            }
        }
        item {
            // onRetry is a plain callback, so the suspend load has to be launched in the
            // remembered scope.
            LoadableContent(state, onRetry = { scope.launch { load() } }) { data ->
                // ── Итоги по мойке ─────────────────────────────
                TazaHeroCard(spacing = TazaSpacing.tight) {
                    Text("В среднем на машину", style = MaterialTheme.typography.bodySmall, color = Theme.colors.onHeroSoft)
                    // A null average shows a dash here, and the notice below explains why.
                    Text(DurationText.format(data.wash.averageMs) ?: "—",
                        style = MaterialTheme.typography.displayLarge, color = Theme.colors.onHero)
                    // Tells how many of the period's cars the average was measured on, e.g.
                    // «посчитано по 3 из 10».
                    Text(coverage(data.wash), style = MaterialTheme.typography.bodySmall, color = Theme.colors.onHeroSoft)
                }
                // Shown only when no car in the period has a measured time.
                if (data.wash.averageMs == null) {
                    TazaNotice(
                        text = "Время считается по машинам, которые в ленте провели через «начал мыть» и «готово». Пока таких машин нет.",
                        icon = TazaIcons.schedule, tone = TazaTone.Warning,
                    )
                }
                // Only informs the user; the rating lines below still render whatever the response
                // contains.
                if (!model.reviewsEnabled) {
                    TazaNotice(
                        text = "Сбор отзывов выключен в настройках мойки.",
                        icon = TazaIcons.starOff,
                    )
                }

                // ── Сотрудники ─────────────────────────────────
                // Неактивных показываем только если по ним в периоде были данные.
                val list = data.employees.filter { it.isActive || it.duration.total > 0 }
                // Empty also covers the case where every returned employee is inactive with zero
                // cars.
                if (list.isEmpty()) {
                    TazaEmptyState(title = "Пока пусто", icon = TazaIcons.staff,
                        description = "За этот период машин нет")
                } else {
                    // Passes presetIndex rather than the Period, so the employee screen rebuilds
                    // the range with its own businessToday.
                    list.forEach { employee ->
                        EmployeeRow(employee) { onOpenEmployee(employee.employeeId, employee.name, presetIndex) }
                    }
                }
            }
        }
    }
}

@Composable
private fun EmployeeRow(employee: StaffStatsEmployee, onOpen: () -> Unit) {
    // The whole card is the tap target; the chevron at the end is only decoration.
    TazaCard(Modifier.clickable(onClick = onOpen)) {
        Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TazaSpacing.tight)) {
                Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(employee.name, style = MaterialTheme.typography.titleSmall, color = Theme.colors.ink)
                    // Appears only for inactive employees who got through the list filter, that
                    // is, those with cars in the period.
                    if (!employee.isActive) StatusPill("Уволен")
                }
                Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base)) {
                    Text("Машин: ${employee.duration.total}", style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkSoft)
                    // A null average becomes «Данных нет», while the car count beside it can still
                    // be non-zero.
                    Text(DurationText.format(employee.duration.averageMs) ?: "Данных нет",
                        style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkSoft)
                }
                // Рейтинг рядом с числом оценок; без оценок — «пока нет».
                Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
                    verticalAlignment = Alignment.CenterVertically) {
                    // A null average means no ratings, and it decides between the stars with the
                    // count and the «Оценок пока нет» line.
                    val avg = employee.rating.average
                    if (avg != null) {
                        TazaStars(value = avg)
                        // Locale.US keeps a dot as the decimal separator on any device locale, so
                        // 4.67 prints as "4.7".
                        Text(String.format(Locale.US, "%.1f", avg),
                            style = MaterialTheme.typography.labelMedium, color = Theme.colors.ink)
                        Text("оценок: ${employee.rating.count}",
                            style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkFaint)
                    } else {
                        Text("Оценок пока нет", style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkFaint)
                    }
                }
                // Same coverage line as the wash total, here from this employee's own counts.
                Text(coverage(employee.duration), style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkFaint)
            }
            Icon(TazaIcons.chevronRight, null, Modifier.size(16.dp), tint = Theme.colors.inkFaint)
        }
    }
}

// ── Карточка сотрудника ──────────────────────────────────────────

@Composable
fun EmployeeStatsScreen(
    model: AppViewModel,
    employeeId: String,
    name: String,
    periodIndex: Int,
    onBack: () -> Unit,
) {
    // Used by retry and by review toggles, which start from plain click callbacks.
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<Loadable<StaffStatsResponse>>(Loadable.Idle) }
    // Kept apart from `state` and never passed to cacheResponse, so it holds only what this screen
    // fetched.
    var cars by remember { mutableStateOf<List<CarWash>>(emptyList()) }

    // Same mapping as the list screen, so the same index yields the same range and cache key for
    // that business day.
    val period = remember(periodIndex, model.businessToday) { periodOf(periodIndex, model.businessToday) }
    suspend fun load() {
        val key = "staff-stats:${period.from}-${period.to}"
        state = model.primed(key, state)
        try {
            val params = mapOf("from" to period.from, "to" to period.to)
            // Runs both requests at once inside coroutineScope. If either one throws, the other is
            // cancelled and the exception reaches the catch below. `cars` is assigned only after
            // the stats request has succeeded.
            val loaded = coroutineScope {
                val request = async { model.api.get<StaffStatsResponse>("/staff/stats", params) }
                val own = async { model.api.get<EmployeeCarsResponse>("/staff/cars", params + ("employeeId" to employeeId)) }
                val response = request.await()
                cars = own.await().cars
                response
            }
            // Caches the full staff response, shared with the list screen; the employee's cars are
            // not part of it.
            model.cacheResponse(key, loaded)
            // `state` is set only after both requests succeed, so the cars list is already
            // assigned when the loaded content is drawn.
            state = Loadable.Loaded(loaded)
        } catch (t: Throwable) {
            // Same error handling as the list screen: a null or empty message ends silently, and
            // existing data keeps the screen with a banner.
            val msg = model.handle(t)?.takeIf { it.isNotEmpty() } ?: return
            if (state.valueOrNull == null) state = Loadable.Failed(msg) else model.show(msg, BannerTone.WARNING)
        }
    }
    // Restarts the load when the employee or the period changes.
    LaunchedEffect(employeeId, period) { load() }

    // Sends the new hidden flag, then reloads everything so the rating, the review list and their
    // hidden marks come from the server.
    suspend fun toggle(review: Review, hidden: Boolean) {
        try {
            model.api.send<MutationResponse>(
                HttpMethod.Patch, "/staff/reviews/${review.id}",
                body = HiddenBody(hidden),
            )
            load()
        } catch (t: Throwable) {
            // A failed toggle leaves `state` as it was and only shows a warning banner.
            model.handle(t)?.takeIf { it.isNotEmpty() }?.let { model.show(it, BannerTone.WARNING) }
        }
    }

    TazaScreen(title = name, onBack = onBack, onRefresh = { load() }) {
        item {
            LoadableContent(state, onRetry = { scope.launch { load() } }) { data ->
                val employee = data.employees.find { it.employeeId == employeeId }
                if (employee == null) {
                    // The return leaves the content lambda, so no other cards are drawn.
                    TazaEmptyState(title = "Мойщика больше нет в списке", icon = TazaIcons.personOff)
                    return@LoadableContent
                }
                // Reviews arrive for all staff in one list and are narrowed to this employee here.
                val employeeReviews = data.reviews.filter { it.employeeId == employeeId }

                // Рейтинг клиентов — главная цифра карточки.
                TazaHeroCard(spacing = TazaSpacing.tight) {
                    Text("Оценка клиентов", style = MaterialTheme.typography.bodySmall, color = Theme.colors.onHeroSoft)
                    val avg = employee.rating.average
                    if (avg != null) {
                        // Same Locale.US one-decimal format as the list rows, here as the large
                        // hero figure.
                        Text(String.format(Locale.US, "%.1f", avg),
                            style = MaterialTheme.typography.displayLarge, color = Theme.colors.onHero)
                        Text("оценок: ${employee.rating.count}",
                            style = MaterialTheme.typography.bodySmall, color = Theme.colors.onHeroSoft)
                    } else {
                        Text("Оценок пока нет", style = MaterialTheme.typography.titleMedium, color = Theme.colors.onHero)
                    }
                }

                // Скорость.
                TazaCard {
                    TazaSectionHeader("Скорость", icon = TazaIcons.schedule)
                    TazaLabeledRow("Машин", employee.duration.total.toString())
                    TazaDivider()
                    TazaLabeledRow("Среднее время", DurationText.format(employee.duration.averageMs) ?: "—")
                    TazaDivider()
                    // Shows counted against total, e.g. «3 из 10» when only three cars had
                    // measured times.
                    TazaLabeledRow("Охват", "${employee.duration.counted} из ${employee.duration.total}")
                }

                // По классам авто.
                if (employee.byClass.isNotEmpty()) {
                    TazaCard {
                        TazaSectionHeader("По классам авто", icon = TazaIcons.car)
                        // A divider goes before every row but the first, so n rows get n−1
                        // dividers.
                        employee.byClass.forEachIndexed { index, klass ->
                            if (index > 0) TazaDivider()
                            TazaLabeledRow(
                                label = klass.className,
                                value = "${DurationText.format(klass.averageMs) ?: "—"} · ${klass.counted}",
                            )
                        }
                    }
                }

                // Машины периода.
                TazaCard {
                    TazaSectionHeader("Машины", icon = TazaIcons.car)
                    // Checks only the separately fetched cars list, not the staff response.
                    if (cars.isEmpty()) {
                        TazaEmptyState(title = "За этот период машин нет", icon = TazaIcons.car)
                    } else {
                        cars.forEachIndexed { index, car ->
                            if (index > 0) TazaDivider()
                            TazaLabeledRow(
                                label = carTitle(car),
                                value = DurationText.format(car.durationMs) ?: "—",
                            )
                        }
                    }
                }

                // Отзывы.
                TazaCard {
                    TazaSectionHeader("Отзывы клиентов", icon = TazaIcons.chat)
                    if (employeeReviews.isEmpty()) {
                        TazaEmptyState(title = "За этот период отзывов нет", icon = TazaIcons.chat)
                    } else {
                        employeeReviews.forEachIndexed { index, review ->
                            if (index > 0) TazaDivider()
                            // Toggling requires both owner status and write access.
                            ReviewRow(review, canToggle = model.isOwner && model.canWrite) {
                                // Sends the inverse of the current flag, so a hidden review is
                                // restored and a visible one is hidden.
                                scope.launch { toggle(review, !review.hidden) }
                            }
                        }
                        // Shown to every owner, including those without write access who see no
                        // toggle buttons.
                        if (model.isOwner) {
                            Text("Скрытый отзыв не входит в оценку и не виден мойщику. Он не удаляется.",
                                style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkFaint)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ReviewRow(review: Review, canToggle: Boolean, onToggle: () -> Unit) {
    // Hidden reviews stay listed but are drawn faded, together with the «Скрыт» pill.
    Column(
        Modifier.fillMaxWidth().alpha(if (review.hidden) 0.55f else 1f),
        verticalArrangement = Arrangement.spacedBy(TazaSpacing.tight),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug), verticalAlignment = Alignment.CenterVertically) {
            TazaStars(review.rating)
            Text(BusinessDate.dateTime(review.createdAt), style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkFaint)
            // Shows the brand when it is non-empty, otherwise the plate; null and empty values are
            // skipped, and if both are missing nothing is drawn.
            listOfNotNull(review.brand, review.plate).firstOrNull { it.isNotEmpty() }?.let {
                // fill = false lets the label shrink to fit, so it does not push the date or the
                // pill out of the row.
                Text(it, Modifier.weight(1f, fill = false), style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkFaint)
            }
            // Takes the remaining width so the «Скрыт» pill sits at the row's end.
            Spacer(Modifier.weight(1f))
            if (review.hidden) {
                StatusPill("Скрыт", tone = TazaTone.Warning)
            }
        }
        // A null or empty comment draws nothing, leaving only the stars and the date.
        review.comment?.takeIf { it.isNotEmpty() }?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = Theme.colors.ink)
        }
        if (canToggle) {
            // The button label follows the current flag: «Вернуть отзыв» for a hidden review and
            // «Скрыть отзыв» for a visible one.
            TazaGhostButton(if (review.hidden) "Вернуть отзыв" else "Скрыть отзыв", onClick = onToggle)
        }
    }
}

/** Покрытие замеров: «посчитано по N из M». */
private fun coverage(duration: Duration): String =
    "посчитано по ${duration.counted} из ${duration.total}"

/**
 * Builds the row label for one car, with its parts joined by " · ".
 */
private fun carTitle(car: CarWash): String {
    // Null and empty parts are dropped before joining, so brand "" with plate "123" gives "123".
    val label = listOfNotNull(car.brand, car.plate).filter { it.isNotEmpty() }.joinToString(" ")
    // The vehicle part falls back to "—" when it is empty, and a null className is simply left
    // out.
    return listOfNotNull(BusinessDate.title(car.performedOn), label.ifEmpty { "—" }, car.className)
        .joinToString(" · ")
}
