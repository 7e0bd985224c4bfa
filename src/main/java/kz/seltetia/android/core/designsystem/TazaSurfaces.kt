/*
 * Shared Compose building blocks for screens: a screen scaffold with a title bar, an optional
 * header and a lazy list, two card surfaces, a bottom sheet with one optional primary button, a
 * confirmation dialog and a lock gate. Colours come from Theme.colors, spacing from TazaSpacing
 * and corner shapes from TazaShapes, so screens built from these pieces share one look. TazaScreen
 * keeps its own refreshing flag and sets it around the caller's suspend refresh, so the pull
 * indicator lasts exactly as long as that call. The sheet and the dialog stay on screen for as
 * long as the caller composes them; their dismiss callbacks must clear the caller's state.
 */
package kz.seltetia.android.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.launch

/**
 * A screen: a title bar (back, title, subtitle, [actions]), an optional [header] and a lazy list of
 * [content]; with [onRefresh] the list can be pulled down to reload.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TazaScreen(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    onRefresh: (suspend () -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
    header: (@Composable () -> Unit)? = null,
    content: LazyListScope.() -> Unit,
) {
    // This scope belongs to the composition, so a refresh still running when the screen leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()
    // The flag is written only inside the refresh coroutine below. It survives recomposition but
    // starts as false each time the screen enters composition.
    var refreshing by remember { mutableStateOf(false) }
    // The canvas colour is painted before the status bar padding, so it also fills the area behind
    // the system bar. The padding then keeps the title row below that bar.
    Column(Modifier.fillMaxSize().background(Theme.colors.canvas).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = TazaSpacing.snug, vertical = TazaSpacing.snug),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without onBack no button is drawn, and the title starts at the row's left padding.
            if (onBack != null) TazaIconButton(TazaIcons.chevronLeft, onBack, contentDescription = "Назад")
            // weight(1f) gives the title column whatever width the back button and the actions
            // leave free. A long title is cut with an ellipsis and does not push the actions off
            // the row.
            Column(Modifier.weight(1f).padding(horizontal = TazaSpacing.snug)) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
                    color = Theme.colors.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // An empty subtitle is treated like null, so no blank second line is drawn.
                if (!subtitle.isNullOrEmpty()) {
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkSoft)
                }
            }
            // The actions are called with the Row's RowScope, so they can use weight or align
            // inside the title bar.
            actions?.invoke(this)
        }
        // The header sits between the title bar and the list. It does not scroll with the list
        // items.
        header?.invoke()
        // The list is built once so that both branches below render the same LazyColumn. The
        // caller adds rows to content only through LazyListScope calls such as item.
        val list = @Composable {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(TazaSpacing.loose),
                verticalArrangement = Arrangement.spacedBy(TazaSpacing.base),
                content = content,
            )
        }
        // In both branches weight(1f) gives the list all the height that remains under the title
        // bar and the header.
        if (onRefresh == null) {
            Box(Modifier.weight(1f)) { list() }
        } else {
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = {
                    scope.launch {
                        // The finally block clears the flag whether onRefresh returns, throws or
                        // is cancelled, so the indicator never stays on after the call ends.
                        refreshing = true
                        try { onRefresh() } finally { refreshing = false }
                    }
                },
                modifier = Modifier.weight(1f),
            ) { list() }
        }
    }
}

/** The basic surface: rounded, filled with the surface colour, children spaced by [spacing]. */
@Composable
fun TazaCard(
    modifier: Modifier = Modifier,
    padding: Dp = TazaSpacing.loose,
    spacing: Dp = TazaSpacing.snug,
    content: @Composable ColumnScope.() -> Unit,
) {
    // clip comes before the caller's modifier, so a clickable or similar modifier passed in draws
    // its effect inside the rounded shape. Width, background and inner padding are applied after
    // it, so the caller cannot override them.
    Column(
        Modifier.clip(TazaShapes.card).then(modifier).fillMaxWidth().background(Theme.colors.surface).padding(padding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}

/** The dark headline card; its content uses onHero and onHeroSoft. */
@Composable
fun TazaHeroCard(
    padding: Dp = TazaSpacing.wide,
    spacing: Dp = TazaSpacing.snug,
    content: @Composable ColumnScope.() -> Unit,
) {
    // This card takes no modifier and always fills the available width.
    Column(
        Modifier.fillMaxWidth().clip(TazaShapes.card).background(Theme.colors.hero).padding(padding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}

/** A bottom sheet with a title, [content] and, when [onPrimary] is set, one primary button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TazaSheet(
    title: String,
    onDismiss: () -> Unit,
    onPrimary: (() -> Unit)? = null,
    primaryLabel: String? = null,
    primaryEnabled: Boolean = true,
    primaryLoading: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // onDismiss runs on a swipe down or a tap outside the sheet. The caller must then stop
    // composing TazaSheet, or the sheet stays open.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = TazaShapes.sheet,
        containerColor = Theme.colors.canvas,
    ) {
        // verticalScroll lets a long form scroll inside the sheet. navigationBarsPadding keeps the
        // last field and the button above the system navigation bar.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = TazaSpacing.loose).padding(bottom = TazaSpacing.wide).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(TazaSpacing.base),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold), color = Theme.colors.ink)
            content()
            if (onPrimary != null) {
                // The button appears only when onPrimary is set, and "Сохранить" is used when no
                // label is given. Tapping it does not close the sheet; the caller decides that
                // inside onPrimary.
                TazaPrimaryButton(primaryLabel ?: "Сохранить", onPrimary, enabled = primaryEnabled, loading = primaryLoading)
            }
        }
    }
}

/** Asks before an action; [destructive] paints the confirm button in the danger tone. */
@Composable
fun TazaConfirmDialog(
    title: String,
    message: String?,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean = true,
) {
    // When message is null the text slot gets null, so the dialog has no empty body area. "Отмена"
    // only dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // The dialog closes once its action has started, so a second tap can't send it again.
            TazaGhostButton(confirmLabel, { onConfirm(); onDismiss() }, tone = if (destructive) TazaTone.Danger else TazaTone.Accent)
        },
        dismissButton = { TazaGhostButton("Отмена", onDismiss) },
        title = { Text(title) },
        text = message?.let { { Text(it) } },
        containerColor = Theme.colors.surface,
    )
}

/** Shows [content] unless [locked]; then only a lock notice with [message]. */
@Composable
fun TazaLocked(locked: Boolean, message: String, content: @Composable () -> Unit) {
    // When unlocked, the content is composed as it is, with no extra wrapper or padding.
    if (!locked) {
        content()
        return
    }
    // When locked, content is not composed at all. The notice fills the screen on the canvas
    // colour and sits below the status bar.
    Box(
        Modifier.fillMaxSize().background(Theme.colors.canvas).statusBarsPadding().padding(TazaSpacing.wide),
        contentAlignment = Alignment.Center,
    ) {
        TazaEmptyState("Раздел закрыт", TazaIcons.lock, description = message)
    }
}
