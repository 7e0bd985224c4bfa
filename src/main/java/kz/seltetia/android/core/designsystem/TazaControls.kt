package kz.seltetia.android.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Filled brand button; [loading] swaps the title for a spinner and blocks taps. */
@Composable
fun TazaPrimaryButton(
    title: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    loading: Boolean = false,
    compact: Boolean = false,
    fullWidth: Boolean = true,
) {
    TazaButtonBox(title, onClick, Modifier, Theme.colors.brandFill, Theme.colors.onBrand, enabled && !loading, loading, compact, fullWidth, null)
}

/** Tinted button in [tone]'s fill and foreground. */
@Composable
fun TazaSecondaryButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tone: TazaTone = TazaTone.Neutral,
    enabled: Boolean = true,
    compact: Boolean = false,
    fullWidth: Boolean = false,
    icon: ImageVector? = null,
) {
    val ink = if (tone == TazaTone.Neutral) Theme.colors.ink else tone.foreground
    TazaButtonBox(title, onClick, modifier, tone.fill, ink, enabled, false, compact, fullWidth, icon)
}

@Composable
private fun TazaButtonBox(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier,
    container: Color,
    ink: Color,
    enabled: Boolean,
    loading: Boolean,
    compact: Boolean,
    fullWidth: Boolean,
    icon: ImageVector?,
) {
    Button(
        onClick = onClick,
        modifier = modifier.then(if (fullWidth) Modifier.fillMaxWidth() else Modifier).heightIn(min = if (compact) 36.dp else 50.dp),
        enabled = enabled,
        shape = TazaShapes.control,
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = ink,
            disabledContainerColor = container.copy(alpha = 0.5f),
            disabledContentColor = ink.copy(alpha = 0.6f),
        ),
        contentPadding = if (compact) PaddingValues(horizontal = TazaSpacing.base, vertical = TazaSpacing.tight) else ButtonDefaults.ContentPadding,
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), color = ink, strokeWidth = 2.dp)
        } else {
            if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(TazaSpacing.snug))
            }
            Text(title, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold), textAlign = TextAlign.Center)
        }
    }
}

/** Text-only button in [tone]'s foreground. */
@Composable
fun TazaGhostButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tone: TazaTone = TazaTone.Neutral,
    enabled: Boolean = true,
) {
    TextButton(onClick, modifier, enabled = enabled, shape = TazaShapes.control) {
        Text(
            title,
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
            color = (if (tone == TazaTone.Neutral) Theme.colors.ink else tone.foreground).copy(alpha = if (enabled) 1f else 0.4f),
        )
    }
}

/** Full-width accent button that adds something, with a plus (or [icon]) before the label. */
@Composable
fun TazaAddButton(label: String, onClick: () -> Unit, icon: ImageVector = TazaIcons.add) {
    TazaSecondaryButton(label, onClick, tone = TazaTone.Accent, fullWidth = true, icon = icon)
}

@Composable
fun TazaIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    contentDescription: String?,
    tone: TazaTone = TazaTone.Neutral,
    enabled: Boolean = true,
) {
    IconButton(onClick, enabled = enabled) {
        Icon(
            icon,
            contentDescription,
            tint = (if (tone == TazaTone.Neutral) Theme.colors.ink else tone.foreground).copy(alpha = if (enabled) 1f else 0.3f),
        )
    }
}

/** A selectable chip; the label may take two lines. */
@Composable
fun TazaFilterChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        // A chip given its width by the caller (a weight) centres its label in it; otherwise the chip wraps its label,
        // so that every chip of a plain Row shows.
        label = { Text(label, (if (modifier == Modifier) Modifier else Modifier.fillMaxWidth()).padding(vertical = TazaSpacing.tight), textAlign = TextAlign.Center) },
        modifier = modifier,
        shape = TazaShapes.chip,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Theme.colors.surface,
            labelColor = Theme.colors.inkSoft,
            selectedContainerColor = Theme.colors.brandSoft,
            selectedLabelColor = Theme.colors.brand,
        ),
    )
}

/** One row of chips, one per option; the selected one is highlighted. */
@Composable
fun <T> TazaFilterRow(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
        options.forEach { (value, label) -> TazaFilterChip(label, value == selected, { onSelect(value) }) }
    }
}

/** Pill-shaped tabs of equal width. */
@Composable
fun TazaSegmentedControl(
    items: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier.fillMaxWidth().clip(TazaShapes.pill).background(Theme.colors.surfaceSunken).padding(TazaSpacing.hair)) {
        items.forEachIndexed { index, item ->
            val chosen = index == selectedIndex
            Box(
                Modifier.weight(1f).clip(TazaShapes.pill)
                    .background(if (chosen) Theme.colors.surface else Color.Transparent)
                    .clickable { onSelect(index) }
                    .padding(vertical = TazaSpacing.snug),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    item,
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = if (chosen) FontWeight.SemiBold else FontWeight.Medium),
                    color = if (chosen) Theme.colors.ink else Theme.colors.inkSoft,
                    maxLines = 1,
                )
            }
        }
    }
}

/** A labelled switch with an optional explanation below the label. */
@Composable
fun TazaToggleRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    subtitle: String? = null,
    enabled: Boolean = true,
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = TazaSpacing.tight),
        horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TazaSpacing.hair)) {
            Text(label, style = MaterialTheme.typography.bodyMedium, color = Theme.colors.ink)
            if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkSoft)
        }
        Switch(
            checked,
            onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = Theme.colors.brandFill, checkedThumbColor = Theme.colors.onBrand),
        )
    }
}
