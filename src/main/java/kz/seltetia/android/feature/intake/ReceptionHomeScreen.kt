/*
 * Builds the reception home screen as list items: a status notice, a "new intake" card with
 * manual, photo and voice entry points, quick links to other sections, and counters for queued and
 * failed records. Every value is read from AppViewModel on each composition. ReceptionHomeScreen
 * works out whether photo and voice are enabled from write access, connectivity and the
 * per-capability flags, and passes these flags to RecognitionAction. subtitle applies the same
 * three checks to pick the text that explains a locked tile. Navigation goes through the
 * NavHostController, partly via Routes helpers and partly via literal route strings.
 */
package kz.seltetia.android.feature.intake

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.Routes
import kz.seltetia.android.core.designsystem.ReadOnlyNotice
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaGroupLabel
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaRow
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaShapes
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme

@Composable
fun ReceptionHomeScreen(model: AppViewModel, navController: NavHostController) {
    // Photo intake needs all three conditions at once. For example, a writer who is online but
    // whose capabilities have photoRecognition off gets false here, so the tile is dimmed and
    // shows a lock.
    val photoEnabled = model.canWrite && model.isOnline &&
        model.capabilities.photoRecognition
    // This is the same three-way check as for photo, but it uses the speech capability, so either
    // recognition tile can be locked while the other stays usable.
    val speechEnabled = model.canWrite && model.isOnline &&
        model.capabilities.speechRecognition
    // Pull-to-refresh first calls reloadBootstrap and then syncPending, one after the other in
    // that order.
    TazaScreen(
        title = "Приём",
        actions = {
            NetworkDot(model.isOnline)
            Spacer(Modifier.width(TazaSpacing.snug))
        },
        onRefresh = {
            model.reloadBootstrap()
            model.syncPending()
        },
        content = {
            item {
                // The read-only notice takes priority, so a user without write access never sees
                // the missing-catalog warning, even when catalog is null. If neither condition
                // holds, the item is still emitted but draws nothing.
                if (!model.canWrite) {
                    ReadOnlyNotice()
                } else if (model.catalog == null) {
                    // The notice promises that manual intake works offline once the catalogs have
                    // been loaded. This matches the manual button below, which checks only
                    // canWrite.
                    TazaNotice(
                        "Справочники ещё не загружены. " +
                            "Подключитесь к интернету хотя бы один раз — " +
                            "после этого ручной приём будет работать и без сети.",
                        TazaIcons.wifiOff,
                        tone = TazaTone.Warning,
                    )
                }
            }
            item {
                Column(
                    verticalArrangement =
                        Arrangement.spacedBy(TazaSpacing.snug),
                ) {
                    TazaGroupLabel(
                        "Новый приём",
                        Modifier.padding(horizontal = TazaSpacing.tight),
                    )
                    TazaCard(
                        padding = TazaSpacing.base,
                    ) {
                        // Manual intake is gated only by canWrite. Connectivity and capabilities
                        // are not checked, so this stays the one entry point while offline. It
                        // opens the intake form in "manual" mode.
                        PrimaryIntakeAction(
                            enabled = model.canWrite,
                            onClick = {
                                navController.navigate(Routes.intakeForm("manual"))
                            },
                        )
                        // The two recognition tiles share the row equally because each gets
                        // weight(1f). Top alignment keeps their tops level when one subtitle wraps
                        // to more lines than the other.
                        Row(horizontalArrangement =
                            Arrangement.spacedBy(TazaSpacing.base),
                        verticalAlignment = Alignment.Top) {
                            // subtitle receives the same photo capability flag that photoEnabled
                            // uses. The regular text therefore appears exactly when the tile is
                            // available, and the lock reason appears otherwise.
                            RecognitionAction(
                                title = "По фото",
                                subtitle = subtitle(
                                    model,
                                    "Снимите номер — остальное можно поправить",
                                    model.capabilities.photoRecognition,
                                ),
                                hint = "Открывает камеру для снимка госномера",
                                icon = TazaIcons.camera,
                                available = photoEnabled,
                                onClick = {
                                    navController.navigate(Routes.intakeForm("photo"))
                                },
                                modifier = Modifier.weight(1f),
                            )
                            // Voice mirrors the photo tile: it uses the speech capability,
                            // speechEnabled and the "voice" form mode.
                            RecognitionAction(
                                title = "Голосом",
                                subtitle = subtitle(
                                    model,
                                    "Продиктуйте номер, марку и класс",
                                    model.capabilities.speechRecognition,
                                ),
                                hint = "Включает диктовку номера, марки и класса",
                                icon = TazaIcons.mic,
                                available = speechEnabled,
                                onClick = {
                                    navController.navigate(Routes.intakeForm("voice"))
                                },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
            item {
                Column(
                    verticalArrangement =
                        Arrangement.spacedBy(TazaSpacing.snug),
                ) {
                    TazaGroupLabel(
                        "Быстрый доступ",
                        Modifier.padding(horizontal = TazaSpacing.tight),
                    )
                    TazaCard(
                        spacing = TazaSpacing.snug,
                        padding = TazaSpacing.hair,
                    ) {
                        // The quick links have no enabled state, so they stay clickable in
                        // read-only mode and offline. They navigate by literal route strings
                        // rather than through Routes.
                        QuickLink(
                            "Клиенты",
                            "База, автомобили и история визитов",
                            TazaIcons.people,
                        ) { navController.navigate("customers/list") }
                        // The divider is inset 44 dp from the start, so it does not run the full
                        // width under each link.
                        TazaDivider(Modifier.padding(start = 44.dp))
                        QuickLink(
                            "Услуги и цены",
                            "Каталог услуг и стоимость по классам",
                            TazaIcons.tag,
                        ) { navController.navigate("pricing") }
                        TazaDivider(Modifier.padding(start = 44.dp))
                        QuickLink(
                            "Смена",
                            "Касса, сотрудники и закрытие дня",
                            TazaIcons.schedule,
                        ) { navController.navigate("shift/detail") }
                    }
                }
            }
            if (model.pendingCount > 0) {
                // The item is added only for a positive count. At zero, no list item is produced
                // at all, rather than an empty one.
                item {
                    TazaNotice(
                        "Ждут отправки: ${model.pendingCount}. " +
                            "Уедут сами, как только будет связь.",
                        TazaIcons.sync,
                        tone = TazaTone.Neutral,
                    )
                }
            }
            if (model.needsFixCount > 0) {
                // The failed-record notice appears only when needsFixCount is positive. It is
                // independent of the pending notice, so both can show together.
                item {
                    TazaNotice(
                        "Нужно исправить: ${model.needsFixCount}. " +
                            "Откройте Ленту и повторите отправку.",
                        TazaIcons.warning,
                        tone = TazaTone.Warning,
                    )
                }
            }
        },
    )
}

// Explains why a recognition action is unavailable, otherwise returns the regular subtitle.
private fun subtitle(
    model: AppViewModel,
    available: String,
    capabilityEnabled: Boolean,
) = when {
    // The checks run in a fixed order: read-only first, then capability, then connectivity. For
    // example, a viewer who is offline with the capability off sees the view-mode text. A writer
    // who is offline with the capability off sees "not configured", not the internet message.
    !model.canWrite -> "Недоступно в режиме просмотра"
    !capabilityEnabled -> "Не настроено для этой мойки"
    !model.isOnline -> "Для распознавания нужен интернет"
    else -> available
}

/**
 * Draws the full-width manual-intake tile. When disabled, it fades to 0.58 alpha and clickable
 * ignores taps. Clip comes before background so the fill takes the rounded control shape. Padding
 * comes after clickable, so the whole tile, padding included, is the touch target.
 */
@Composable
private fun PrimaryIntakeAction(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 76.dp)
            .alpha(if (enabled) 1f else 0.58f)
            .clip(TazaShapes.control)
            .background(Theme.colors.brandSoft)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics {
                // This description is fixed and does not change with enabled, unlike
                // RecognitionAction, which switches its description when locked.
                contentDescription =
                    "Открывает форму приёма с клавиатурой"
            }
            .padding(TazaSpacing.loose),
        horizontalArrangement = Arrangement.spacedBy(TazaSpacing.loose),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(TazaShapes.control)
                .background(Theme.colors.brandFill),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has a null description because the tile's own semantics already describe
            // the action.
            Icon(
                TazaIcons.keyboard,
                null,
                Modifier.size(22.dp),
                Theme.colors.onBrand,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(TazaSpacing.tight),
        ) {
            Text("Ввести вручную", style = MaterialTheme.typography.titleMedium)
            Text(
                "Номер, автомобиль, услуги и мойщик",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Icon(
            TazaIcons.chevronRight,
            null,
            Modifier.size(18.dp),
            Theme.colors.brand,
        )
    }
}

/**
 * Draws one recognition tile. When available is false, the tile fades to 0.64 alpha, its clicks
 * are disabled, its main icon uses the faint ink and the trailing chevron becomes a lock.
 */
@Composable
private fun RecognitionAction(
    title: String,
    subtitle: String,
    hint: String,
    icon: ImageVector,
    available: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .heightIn(min = 138.dp)
            .alpha(if (available) 1f else 0.64f)
            .clip(TazaShapes.control)
            .background(Theme.colors.surfaceSunken)
            .clickable(enabled = available, onClick = onClick)
            .semantics {
                // Screen readers hear the action hint when the tile works. When it is locked, they
                // hear the subtitle, which then holds the reason chosen by subtitle.
                contentDescription = if (available) hint else subtitle
            }
            .padding(TazaSpacing.loose),
        verticalArrangement = Arrangement.spacedBy(TazaSpacing.base),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                icon,
                null,
                Modifier.size(24.dp),
                if (available) Theme.colors.ink else Theme.colors.inkFaint,
            )
            // The weighted spacer takes up the free width, which pushes the chevron or lock icon
            // to the far end of the row.
            Spacer(Modifier.weight(1f))
            Icon(
                if (available) TazaIcons.chevronRight else TazaIcons.lock,
                null,
                Modifier.size(16.dp),
                Theme.colors.inkFaint,
            )
        }
        Text(title, style = MaterialTheme.typography.titleSmall)
        Text(subtitle, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Wraps a TazaRow in a clickable box at least 64 dp tall, so the whole row, padding included,
 * responds to a tap. The chevron is always shown.
 */
@Composable
private fun QuickLink(
    title: String,
    subtitle: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = TazaSpacing.base, vertical = TazaSpacing.snug),
        contentAlignment = Alignment.TopStart,
    ) {
        TazaRow(
            title = title,
            subtitle = subtitle,
            icon = icon,
            chevron = true,
        )
    }
}

/**
 * Shows a small connectivity indicator in the screen's top actions. When online, the dot uses the
 * faint ink and the text the soft ink. When offline, both switch to the warning colour.
 */
@Composable
private fun NetworkDot(isOnline: Boolean) {
    val label = if (isOnline) "Есть связь с сервером"
    else "Нет связи, записи лягут в очередь"
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) {
            // Because mergeDescendants is true, the dot and text form a single accessibility node.
            // That node is given this label, which says that records are queued while there is no
            // connection.
            contentDescription = label
        },
        horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(
                    if (isOnline) Theme.colors.inkFaint else Theme.colors.warning,
                ),
        )
        Text(
            text = if (isOnline) "Онлайн" else "Без сети",
            style = MaterialTheme.typography.labelMedium,
            color = if (isOnline) Theme.colors.inkSoft else Theme.colors.warning,
        )
    }
}
