/*
 * Builds the "More" screen, a scrolling list of cards. It starts with a header card showing the
 * tenant, the current user's access state and any unsent orders. Grouped navigation rows follow,
 * then support links that open an external view intent, an appearance picker and a logout button.
 * MoreScreen reads role and permission flags from AppViewModel to decide which rows and groups
 * appear. It hides rows for sections already shown as bottom tabs, and every row navigates by a
 * route string on the NavHostController. A local showLogout flag drives the confirmation dialog,
 * and the private helpers below supply the repeated row, group and chip layouts.
 */
package kz.seltetia.android.feature.more

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kz.seltetia.android.AppSection
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Appearance
import kz.seltetia.android.core.designsystem.LocalAppearanceStore
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaConfirmDialog
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaGroupLabel
import kz.seltetia.android.core.designsystem.TazaIconLabel
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaMark
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaRow
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaShapes
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.TazaSupport
import kz.seltetia.android.feature.locations.TazaLocations

/**
 * Reads AppViewModel properties during composition, so the header, notices and visible rows follow
 * whatever those properties return when the screen recomposes. Navigation happens only from row
 * click lambdas and never during composition.
 */
@Composable
fun MoreScreen(model: AppViewModel, navController: NavHostController) {
    // Held with remember rather than rememberSaveable, so an open logout dialog closes if the
    // activity is recreated.
    var showLogout by remember { mutableStateOf(false) }

    // Разделы, уже лежащие в нижней панели, здесь не дублируем.
    val tabs = remember(model.isOwner) { AppSection.tabs(model.isOwner).toSet() }
    // Внешний вид читаем из общей CompositionLocal.
    val appearanceStore = LocalAppearanceStore.current
    // Captured here because the support row click lambdas run outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current

    TazaScreen(title = "Ещё") {
        item {
            TazaCard(spacing = TazaSpacing.loose) {
                Row(
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(TazaSpacing.loose),
                ) {
                    // Brand mark at a fixed 50 dp, placed left of the weighted text column.
                    TazaMark(50.dp)
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(TazaSpacing.tight),
                    ) {
                        Text(
                            text = model.tenantName,
                            style = MaterialTheme.typography.titleMedium,
                            color = Theme.colors.ink,
                        )
                        // listOfNotNull drops a missing user name or city before joining. For
                        // example, name "A" with no city gives just "A" with no separator, and
                        // when both are null the line is empty.
                        Text(
                            text = listOfNotNull(model.user?.name, model.tenantCity).joinToString(" · "),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Only owners get a pill that reflects canWrite. Every non-owner sees the same
                    // neutral "Администратор" pill whatever their write access.
                    if (model.isOwner) {
                        StatusPill(
                            text = if (model.canWrite) "Доступ активен" else "Только просмотр",
                            tone = if (model.canWrite) TazaTone.Neutral else TazaTone.Warning,
                        )
                    } else {
                        StatusPill(text = "Администратор", tone = TazaTone.Neutral)
                    }
                }

                // Copied to a local val so the nullable model property can be smart-cast inside
                // the if and read once.
                val trialDaysLeft = model.trialDaysLeft
                // The trial notice takes precedence: the read-only warning below appears only when
                // trialDaysLeft is null and canWrite is false. With 5 days left and canWrite
                // false, only the trial notice shows.
                if (trialDaysLeft != null) {
                    TazaNotice(
                        text = "Доступ активен ещё $trialDaysLeft дн.",
                        icon = TazaIcons.calendar,
                        tone = TazaTone.Neutral,
                    )
                } else if (!model.canWrite) {
                    // The wording differs by role: non-owners are told to ask the owner, owners
                    // are only told that changes are closed.
                    TazaNotice(
                        text = if (model.isOwner) "Сейчас только просмотр: доступ к изменениям закрыт." else
                            "Сейчас только просмотр. Записи временно недоступны — спросите владельца мойки.",
                        icon = TazaIcons.lock,
                        tone = TazaTone.Warning,
                    )
                }
                // Independent of the notices above, so it can appear together with either of them.
                if (model.pendingCount > 0) {
                    TazaNotice(
                        text = "На устройстве ждут отправки заказы: ${model.pendingCount}",
                        icon = TazaIcons.sync,
                        tone = TazaTone.Warning,
                    )
                }
            }
        }
        // 1. Работа
        item { Group(title = "Работа") {
            // Each conditional row carries its own trailing divider, which is safe because an
            // unconditional row always follows further down the group.
            if (AppSection.INTAKE !in tabs) {
                MoreRow("Приём машины", TazaIcons.viewfinder) { navController.navigate("intake/home") }
                TazaDivider(Modifier.padding(start = 44.dp))
            }
            if (AppSection.SHIFT !in tabs) {
                MoreRow("Смена", TazaIcons.schedule) { navController.navigate("shift/detail") }
                TazaDivider(Modifier.padding(start = 44.dp))
            }
            if (AppSection.CUSTOMERS !in tabs) {
                MoreRow("Клиенты", TazaIcons.people) { navController.navigate("customers/list") }
                TazaDivider(Modifier.padding(start = 44.dp))
            }
            // Своя зарплата — только не владельцу.
            if (!model.isOwner) {
                // Routes to the user's own pay, separate from the finance-group payroll routes.
                MoreRow("Моя зарплата", TazaIcons.money) { navController.navigate("my-pay") }
                TazaDivider(Modifier.padding(start = 44.dp))
            }
            MoreRow("Услуги и цены", TazaIcons.tag) { navController.navigate("pricing") }
            TazaDivider(Modifier.padding(start = 44.dp))
            // Last row of the group, so it has no trailing divider.
            MoreRow("Работа мойщиков", TazaIcons.bar) { navController.navigate("staff/stats") }
        } }

        // 2. Деньги
        if (model.seesFinance) {
            // The whole money group is left out of the list when seesFinance is false, not just
            // emptied.
            item { Group(title = "Деньги") {
                if (AppSection.REPORT !in tabs) {
                    MoreRow("Отчёт", TazaIcons.report) { navController.navigate("report/detail") }
                    TazaDivider(Modifier.padding(start = 44.dp))
                }
                if (AppSection.PAYROLL !in tabs) {
                    MoreRow("Зарплата", TazaIcons.money) { navController.navigate("payroll/detail") }
                    TazaDivider(Modifier.padding(start = 44.dp))
                }
                MoreRow("Оплата труда", TazaIcons.money) { navController.navigate("staff/pay") }
                TazaDivider(Modifier.padding(start = 44.dp))
                MoreRow("Авансы", TazaIcons.download) { navController.navigate("advances") }
                TazaDivider(Modifier.padding(start = 44.dp))
                MoreRow("Расходы", TazaIcons.expense) { navController.navigate("expenses") }
                TazaDivider(Modifier.padding(start = 44.dp))
                // Last row of the money group, so no divider after it.
                MoreRow("Закрытые периоды", TazaIcons.archive) { navController.navigate("periods") }
            } }
        }

        // 3. Люди
        if (model.managesStaff) {
            // This group has a single row and appears only when managesStaff is true.
            item { Group(title = "Люди") {
                MoreRow("Сотрудники", TazaIcons.staff) { navController.navigate("staff") }
            } }
        }

        // 4. Организация
        item { Group(title = "Организация") {
            // Показ «Точек» решает TazaLocations.showsEntry.
            if (TazaLocations.showsEntry(isOwner = model.isOwner, locationsSupport = model.locationsSupport)) {
                // Decided by TazaLocations.showsEntry from the owner flag and the model's
                // locationsSupport value.
                MoreRow("Точки", TazaIcons.building) { navController.navigate("locations") }
                TazaDivider(Modifier.padding(start = 44.dp))
            }
            MoreRow("Настройки", TazaIcons.settings) { navController.navigate("settings") }
            TazaDivider(Modifier.padding(start = 44.dp))
            // Ends the group when canExport is false, so its divider sits only in the optional
            // branch below.
            MoreRow("Устройства", TazaIcons.devices) { navController.navigate("devices") }
            // Only users with the export right see the "data" route; owners may also import there.
            if (model.canExport) {
                // The divider goes before the export row because "Устройства" has no trailing
                // divider of its own.
                TazaDivider(Modifier.padding(start = 44.dp))
                // Both labels open the same "data" route; only the title changes with the owner
                // flag.
                MoreRow(
                    if (model.isOwner) "Импорт и экспорт" else "Экспорт данных",
                    TazaIcons.upload,
                ) { navController.navigate("data") }
            }
        } }

        // 5. Поддержка
        item { Group(title = "Поддержка") {
            // A divider is drawn before every topic except the first. SupportRow maps exactly
            // three topics, so the group always has two dividers.
            TazaSupport.Topic.entries.forEachIndexed { index, topic ->
                if (index > 0) TazaDivider(Modifier.padding(start = 44.dp))
                SupportRow(topic = topic) {
                    // Ошибка открытия ссылки молча игнорируется.
                    runCatching {
                        // ACTION_VIEW leaves the choice of handling app to the system for the URI
                        // from supportUri. When no app can handle it, startActivity throws and
                        // runCatching absorbs the exception.
                        context.startActivity(Intent(Intent.ACTION_VIEW, model.supportUri(topic)))
                    }
                }
            }
        } }

        // 6. Оформление
        item { Column(verticalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
            TazaGroupLabel(
                "Оформление",
                modifier = Modifier.padding(horizontal = TazaSpacing.tight),
            )
            // Appearance picker card, which has a sunken and brand-coloured chip style instead of
            // navigation rows.
            TazaCard(padding = TazaSpacing.base) {
                // Три плитки поровну по ширине.
                Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
                    // Selection is derived from appearanceStore.value on every composition, so a
                    // chip is highlighted only when the stored value equals its entry. Calling set
                    // updates the shared store that other screens read through the same
                    // CompositionLocal.
                    Appearance.entries.forEach { option ->
                        AppearanceChip(
                            appearance = option,
                            selected = appearanceStore.value == option,
                            onClick = { appearanceStore.set(option) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        } }

        item {
            // The button only opens the dialog; logging out requires confirming it.
            TazaSecondaryButton(
                title = "Выйти из аккаунта",
                icon = TazaIcons.logout,
                onClick = { showLogout = true },
                tone = TazaTone.Danger,
                fullWidth = true,
            )
        }
    }

    // Composed after TazaScreen rather than as a list item, so the dialog is not part of the
    // scrolling content.
    if (showLogout) {
        // With pendingCount 3, the title reads "…заказов: 3" and the warning message is shown.
        // With 0, the generic title appears with a null message.
        val hasPending = model.pendingCount > 0
        // Confirming calls model.logout, while dismissing only clears showLogout.
        TazaConfirmDialog(
            title = if (model.pendingCount == 0) "Выйти из аккаунта?" else "На устройстве осталось заказов: ${model.pendingCount}",
            message = if (hasPending)
                "Они останутся только в хранилище этого аккаунта и не попадут в другую автомойку." else null,
            confirmLabel = "Выйти",
            onConfirm = { model.logout() },
            onDismiss = { showLogout = false },
        )
    }
}

/**
 * Wraps a titled group as a label above a card. The card uses snug padding and hair spacing, so
 * the rows and their dividers sit tightly together.
 */
@Composable
private fun Group(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
        TazaGroupLabel(title, modifier = Modifier.padding(horizontal = TazaSpacing.tight))
        TazaCard(padding = TazaSpacing.snug, spacing = TazaSpacing.hair, content = content)
    }
}

/**
 * Standard navigation row with a minimum height of 52 dp. clickable comes before padding, so the
 * touch area includes the padded edges.
 */
@Composable
private fun MoreRow(title: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = TazaSpacing.base, vertical = TazaSpacing.snug),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        // The weight lets the label take the free width and pushes the chevron to the end.
        TazaIconLabel(title, icon, modifier = Modifier.weight(1f))
        // The chevron is decorative, so it has no content description; the label carries the row's
        // meaning.
        Icon(
            imageVector = TazaIcons.chevronRight,
            contentDescription = null,
            tint = Theme.colors.inkFaint,
        )
    }
}

/**
 * Support link row, taller than MoreRow at a 60 dp minimum to fit a subtitle. The semantics block
 * gives every topic the same fixed accessibility description.
 */
@Composable
private fun SupportRow(topic: TazaSupport.Topic, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .clickable(onClick = onClick)
            .semantics {
                contentDescription = "Откроется WhatsApp с готовым сообщением"
            }
            .padding(horizontal = TazaSpacing.base, vertical = TazaSpacing.snug),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An exhaustive when with no else: adding a Topic entry fails to compile until it is given
        // an icon here.
        val icon = when (topic) {
            TazaSupport.Topic.QUESTION -> TazaIcons.chat
            TazaSupport.Topic.IDEA -> TazaIcons.sparkles
            TazaSupport.Topic.PROBLEM -> TazaIcons.warning
        }
        TazaRow(
            title = topic.title,
            subtitle = topic.subtitle,
            icon = icon,
            modifier = Modifier.weight(1f),
        )
        // The external-link glyph is drawn at 16 dp instead of the default icon size and is also
        // left without a description.
        Icon(
            imageVector = TazaIcons.external,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Theme.colors.inkFaint,
        )
    }
}

/**
 * Draws one appearance option as a tile. Background, icon and text colours switch together on
 * selected, so the selected tile uses onBrand content over brandFill.
 */
@Composable
private fun AppearanceChip(
    appearance: Appearance,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Выбранная плитка заливается брендовым цветом.
    val background = if (selected) Theme.colors.brandFill
                     else Theme.colors.surfaceSunken
    val iconTint = if (selected) Theme.colors.onBrand
                   else Theme.colors.inkSoft
    val textColor = if (selected) Theme.colors.onBrand
                    else Theme.colors.ink
    // The caller's modifier comes first so the weight from the picker row applies. clip precedes
    // background and clickable, so both the fill and the press ripple follow the chip shape.
    Column(
        modifier = modifier
            .heightIn(min = 62.dp)
            .clip(TazaShapes.chip)
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = TazaSpacing.snug, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(TazaSpacing.snug, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = appearance.icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = iconTint,
        )
        // Selected tiles use SemiBold and others Medium, so the text weight also signals the
        // selection.
        Text(
            text = appearance.title,
            style = MaterialTheme.typography.labelMedium.copy(
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            ),
            color = textColor,
            textAlign = TextAlign.Center,
        )
    }
}
