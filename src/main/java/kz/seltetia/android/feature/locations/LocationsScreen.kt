/*
 * Shows the account's locations as cards and lets the user switch to another one through the app
 * view model. The list state starts from the model's cached locations, and `load()` refreshes it
 * on first composition, on pull-to-refresh and on retry. A failed fetch either closes the screen,
 * when the model reports multi-location as unsupported, or becomes an error state only if nothing
 * is shown yet. While the model is busy, every card's button is disabled, and only the tapped
 * card's button shows a spinner, tracked by `openingId`.
 */
package kz.seltetia.android.feature.locations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaPrimaryButton
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.money
import kz.seltetia.android.core.network.Location

/** Switcher between the account's car-wash locations. */
@Composable
fun LocationsScreen(model: AppViewModel, onBack: () -> Unit) {
    // Retry gets a plain callback, so it needs this scope to launch the suspend `load()`;
    // `onRefresh` calls `load()` directly.
    val scope = rememberCoroutineScope()

    // Seed with whatever locations snapshot the store already holds, so the list can
    // show immediately; the fetch below refreshes it and also powers the gates.
    var state by remember {
        mutableStateOf<Loadable<List<Location>>>(model.locations?.let { Loadable.Loaded(it) } ?: Loadable.Idle)
    }
    // Holds the tenant id of the last tapped card; it is never cleared, but `isOpening` also
    // requires `model.isBusy`, so a stale id shows no spinner.
    var openingId by remember { mutableStateOf<String?>(null) }

    /** Fetch the list and route the multi-location gates. */
    suspend fun load() {
        // A refresh over a list that already holds a value keeps that list visible instead of
        // falling back to a loading placeholder.
        if (state.valueOrNull == null) state = Loadable.Loading
        try {
            state = Loadable.Loaded(model.loadLocations())
        } catch (e: Throwable) {
            // Multi-location not available here → leave the screen.
            if (model.locationsSupport == LocationsSupport.UNSUPPORTED) { onBack(); return }
            // Only surface a non-empty message from the central handler, and keep
            // already-shown locations if there are any.
            val msg = model.handle(e)?.takeIf { it.isNotEmpty() } ?: return
            // With a list already shown, the message goes only through `model.handle`, and the
            // visible state is left unchanged.
            if (state.valueOrNull == null) state = Loadable.Failed(msg)
        }
    }

    // The `Unit` key runs the first fetch once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    TazaScreen(
        title = "Мои точки",
        subtitle = "Каждая точка — отдельная мойка со своими машинами и людьми",
        onBack = onBack,
        onRefresh = { load() },
    ) {
        // The whole list and the footer note render inside one lazy item, so the cards are not
        // virtualized individually.
        item {
            LoadableContent(
                state = state,
                onRetry = { scope.launch { load() } },
            ) { list ->
                list.forEach { location ->
                    LocationCard(
                        location = location,
                        interactionsDisabled = model.isBusy,
                        isOpening = model.isBusy && openingId == location.tenantId,
                        onOpen = {
                            openingId = location.tenantId
                            model.switchLocation(location.tenantId)
                        },
                    )
                }
                Text(
                    "Новую точку можно добавить в веб-версии",
                    modifier = Modifier.padding(horizontal = TazaSpacing.tight),
                    style = MaterialTheme.typography.bodySmall,
                    color = Theme.colors.inkFaint,
                )
            }
        }
    }
}

/**
 * Renders one location: name with "current" and "main" pills, optional city, figures, an optional
 * status line, and a switch button for any location other than the current one.
 */
@Composable
private fun LocationCard(
    location: Location,
    interactionsDisabled: Boolean,
    isOpening: Boolean,
    onOpen: () -> Unit,
) {
    TazaCard(padding = TazaSpacing.loose, spacing = TazaSpacing.base) {
        Column(verticalArrangement = Arrangement.spacedBy(TazaSpacing.tight)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
                // `weight(1f, fill = false)` lets a long name take only the width left over, so it
                // does not push the pills out of the row.
                Text(
                    location.name,
                    style = MaterialTheme.typography.titleMedium,
                    color = Theme.colors.ink,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (location.isCurrent) {
                    StatusPill(text = "вы здесь", tone = TazaTone.Accent)
                }
                if (location.isMain) {
                    StatusPill(text = "основная", tone = TazaTone.Neutral)
                }
            }
            location.city?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkSoft)
            }
            // The figures text uses the money variant of the body style with normal weight.
            Text(TazaLocations.figures(location), style = MaterialTheme.typography.bodyMedium.money(FontWeight.Normal), color = Theme.colors.inkSoft)
            // A null status from `TazaLocations.status` draws no status line; otherwise the colour
            // follows the status: danger for disabled, warning for unpaid, faint for paid-until.
            TazaLocations.status(location)?.let { status ->
                Text(
                    TazaLocations.statusText(status),
                    style = MaterialTheme.typography.bodySmall,
                    color = when (status) {
                        LocationStatus.Disabled -> Theme.colors.danger
                        LocationStatus.NeedsPayment -> Theme.colors.warning
                        is LocationStatus.PaidUntil -> Theme.colors.inkFaint
                    },
                )
            }
            // The current location gets no button, because switching to it would do nothing.
            if (!location.isCurrent) {
                TazaPrimaryButton(
                    title = "Перейти",
                    loading = isOpening,
                    enabled = !interactionsDisabled,
                    onClick = onOpen,
                )
            }
        }
    }
}
