package kz.seltetia.android.feature.finance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kz.seltetia.android.core.designsystem.MoneyValue
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaGroupLabel
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.network.Trace

/**
 * Trace-tree sheet for a money block. The root is the block's
 * total; children are its components, each of which may itself have
 * children — recursive disclosure. Any node carrying a `source`
 * shows the entity type and date of the underlying record.
 */
@Composable
fun TraceSheet(root: Trace, onDismiss: () -> Unit) {
    // Which nodes are expanded, keyed by their position path.
    val expanded = remember { mutableStateMapOf<String, Boolean>() }

    TazaSheet(
        title = "Как рассчитано",
        onDismiss = onDismiss,
        primaryLabel = "Готово",
        onPrimary = onDismiss,
    ) {
        // The headline total this trace explains.
        TazaCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = root.label,
                    style = MaterialTheme.typography.titleMedium,
                    color = Theme.colors.ink,
                    modifier = Modifier.weight(1f),
                )
                MoneyValue(
                    amount = root.value,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                )
            }
            root.hint?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        TazaGroupLabel("Из чего складывается")
        TazaCard(padding = TazaSpacing.hair) {
            // A root with null children shows the group label above an empty card rather than
            // failing.
            val children = root.children.orEmpty()
            children.forEachIndexed { index, child ->
                if (index > 0) TazaDivider()
                // Top-level nodes start at depth 0, so they sit flush with the card edge; their
                // path is just their index.
                TraceNode(
                    trace = child,
                    depth = 0,
                    path = "$index",
                    expanded = expanded,
                )
            }
        }
    }
}

/**
 * One trace node. A node with children is an expandable row — tap to
 * disclose — and a node without children is a plain leaf. Every node
 * shows its value, the operation hint, and the source tag when present.
 *
 * Indent scales with depth: 14dp per level.
 */
@Composable
private fun TraceNode(
    trace: Trace,
    depth: Int,
    path: String,
    expanded: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
) {
    // A null list and an empty list are both treated as a leaf, so neither gets a chevron or a tap
    // target.
    val hasChildren = !trace.children.isNullOrEmpty()
    // A missing key counts as collapsed, so every node starts closed and no entries need seeding.
    val isExpanded = expanded[path] == true
    // Depth 0 has no indent, depth 1 gets 14dp and depth 2 gets 28dp; there is no cap, so a very
    // deep tree keeps pushing labels to the right.
    val indentStart = (depth * 14).dp

    Column(modifier = Modifier.fillMaxWidth()) {
        // The row itself: tap to disclose if there are children.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = hasChildren) {
                    // Writing the toggle flips only this path's entry; a path never tapped has no
                    // entry and reads as collapsed, so the map holds only nodes the user has
                    // touched.
                    expanded[path] = !isExpanded
                }
                .padding(
                    start = indentStart,
                    top = 8.dp,
                    bottom = 8.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
        ) {
            // Disclosure mark — chevron rotates to show expanded state.
            if (hasChildren) {
                // A chevron turned 90 degrees points down and marks an open node; the content
                // description names the action a tap will perform, not the current state.
                Icon(
                    imageVector = TazaIcons.chevronRight,
                    contentDescription = if (isExpanded) "Свернуть" else "Раскрыть",
                    tint = Theme.colors.inkFaint,
                    modifier = Modifier
                        .size(16.dp)
                        .rotate(if (isExpanded) 90f else 0f),
                )
            } else {
                // Leaves keep the same column so labels align across depths.
                Spacer(Modifier.size(16.dp))
            }

            // weight(1f) gives the text column all the width left over, which keeps the value
            // pinned to the right end of every row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(TazaSpacing.hair),
            ) {
                // Parents are drawn semibold and leaves at normal weight, so the weight tells the
                // reader whether a row can be opened.
                Text(
                    text = trace.label,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = if (hasChildren) {
                            androidx.compose.ui.text.font.FontWeight.SemiBold
                        } else {
                            androidx.compose.ui.text.font.FontWeight.Normal
                        },
                    ),
                    color = Theme.colors.ink,
                )
                trace.hint?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                trace.source?.let { src ->
                    // Source tag — entity type and date of the underlying record.
                    val entityLabel = when (src.entity) {
                        "expense" -> "Расход"
                        "advance" -> "Аванс"
                        "period" -> "Период"
                        "rate" -> "Ставка"
                        "order" -> "Заказ"
                        "shift" -> "Смена"
                        "order_item" -> "Услуга"
                        "employee" -> "Сотрудник"
                        else -> src.entity
                    }
                    // take(10) keeps only the first ten characters, so an ISO timestamp such as
                    // "2024-03-05T10:15:00Z" shows as its date part; a shorter string is kept
                    // whole and a null `at` drops the date from the tag.
                    val dateTag = src.at?.take(10)
                    Text(
                        text = if (dateTag != null) "$entityLabel · $dateTag" else entityLabel,
                        style = MaterialTheme.typography.labelSmall,
                        color = Theme.colors.inkFaint,
                    )
                }
            }

            // Value at the right of the row. A negated node shows its
            // absolute amount with a minus sign, in the danger colour.
            val valueText = if (trace.isNegated) {
                "− " + MoneyText.format(abs(trace.value))
            } else {
                // A node that is not negated shows its value exactly as given, so a negative value
                // here keeps whatever sign MoneyText.format produces.
                MoneyText.format(trace.value)
            }
            Text(
                text = valueText,
                style = MaterialTheme.typography.bodyMedium,
                color = if (trace.isNegated) Theme.colors.danger else Theme.colors.ink,
            )
        }

        // Children — recursive, indented one level deeper.
        if (isExpanded) {
            // Paths are built from child indices, for example "0.2.1" for the second child of the
            // third child of the first top-level node. Expansion therefore follows position, not
            // identity: if the same sheet is shown with a reordered tree, a different node opens.
            trace.children.orEmpty().forEachIndexed { i, child ->
                TraceNode(
                    trace = child,
                    depth = depth + 1,
                    path = "$path.$i",
                    expanded = expanded,
                )
            }
        }
    }
}
