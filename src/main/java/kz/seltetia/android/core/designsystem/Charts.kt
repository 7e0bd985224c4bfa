/*
 * Composables for showing money and progress: amounts with a smaller trailing unit, metric tiles,
 * a tappable bar chart, a tick meter and a star rating, plus a sign-prefixing formatter.
 * TazaAmount passes its string through splitAmount to build styled text, then hands it to FitText,
 * which shrinks the font over repeated layout passes until the text fits on one line. TazaStatTile
 * builds on TazaAmount. The charts read only their parameters and keep no shared state beyond
 * per-composition animation and fitting state.
 */
package kz.seltetia.android.core.designsystem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A formatted amount whose trailing unit (the part after the last space, if it has no digits)
 * is set smaller, in [unitStyle]'s proportion and [unitTone].
 *
 * Auto-fits down to [minFontSize] on a single line rather than wrapping; [style]'s fontSize
 * is the ceiling.
 */
@Composable
fun TazaAmount(
    formatted: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.displayLarge,
    unitStyle: TextStyle = MaterialTheme.typography.headlineSmall,
    tone: Color = Theme.colors.ink,
    unitTone: Color = Theme.colors.inkFaint,
    minFontSize: TextUnit = 14.sp,
) {
    // The whole text is coloured with tone through the style, while the unit span from splitAmount
    // carries its own colour and so overrides tone for the unit only.
    FitText(splitAmount(formatted, style, unitStyle, unitTone), modifier, style.copy(color = tone), minFontSize)
}

/** One line, stepping the font down by 0.5 sp from [style]'s size until it fits (not below [minFontSize]). */
@Composable
internal fun FitText(text: AnnotatedString, modifier: Modifier, style: TextStyle, minFontSize: TextUnit) {
    // Keyed on text and style, so any new text or style restarts fitting from the style's full
    // size rather than the last shrunk one.
    var size by remember(text, style) { mutableStateOf(style.fontSize) }
    // Drawing is held back until the size settles, so the overflowing sizes tried along the way
    // are never painted.
    var ready by remember(text, style) { mutableStateOf(false) }
    Text(
        text = text,
        modifier = modifier.drawWithContent { if (ready) drawContent() },
        style = style.copy(fontSize = size),
        maxLines = 1,
        softWrap = false,
        onTextLayout = { result ->
            if (result.didOverflowWidth && size.isSp && size.value > minFontSize.value) {
                // Each overflowing layout lowers the size by 0.5 sp, and the state change causes
                // another layout, so the loop repeats until it fits; from 20 sp fitting at 18 sp
                // takes four extra passes. Sizes not in sp, such as em or unspecified, are never
                // shrunk.
                size = maxOf(size.value - 0.5f, minFontSize.value).sp
            } else {
                // Reached when the text fits, when the minimum is hit, or when the size is not in
                // sp; in the last two cases the text is drawn even though it may still overflow.
                ready = true
            }
        },
    )
}

/**
 * Splits off the unit only when the text after the last space has no digits, so "12 500 ₸" gets a
 * styled "₸" while "12 500" stays plain.
 */
private fun splitAmount(formatted: String, style: TextStyle, unitStyle: TextStyle, unitTone: Color): AnnotatedString {
    val space = formatted.lastIndexOf(' ')
    // No space gives -1 and a leading space gives 0; both return the text unstyled.
    if (space <= 0) return AnnotatedString(formatted)
    val unit = formatted.substring(space + 1)
    // A trailing space leaves an empty unit, and a digit-bearing tail is part of the number
    // itself; both return plain text.
    if (unit.isEmpty() || unit.any { it.isDigit() }) return AnnotatedString(formatted)
    return buildAnnotatedString {
        append(formatted.substring(0, space))
        withStyle(
            SpanStyle(
                color = unitTone,
                fontSize = (unitStyle.fontSize.value / style.fontSize.value).em,
                fontWeight = unitStyle.fontWeight,
            ),
        ) {
            // The space goes inside the styled span, so the gap before the unit shrinks along with
            // it.
            append(" ")
            append(unit)
        }
    }
}

/**
 * One metric tile: a large amount with a title below it, an optional badge in the top end
 * corner and, when [onClick] is set, a chevron after the title.
 */
@Composable
fun TazaStatTile(
    value: String,
    title: String,
    modifier: Modifier = Modifier,
    badge: String? = null,
    tone: TazaTone = TazaTone.Neutral,
    onClick: (() -> Unit)? = null,
) {
    // Neutral tiles take theme ink and surface; every other tone takes its own foreground and
    // fill.
    val ink = if (tone == TazaTone.Neutral) Theme.colors.ink else tone.foreground
    val surface = if (tone == TazaTone.Neutral) Theme.colors.surface else tone.fill

    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 168.dp)
            .clip(TazaShapes.card)
            .background(surface)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(TazaSpacing.loose),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first in the box and aligned to the top end, so it sits apart from the amount
        // column at the bottom.
        if (badge != null) {
            Text(
                text = badge,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .clip(TazaShapes.pill)
                    .background(if (tone == TazaTone.Neutral) Theme.colors.surfaceSunken else tone.fill)
                    .padding(horizontal = TazaSpacing.base, vertical = TazaSpacing.snug),
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                color = if (tone == TazaTone.Neutral) Theme.colors.inkSoft else tone.foreground,
            )
        }

        // With the 168 dp minimum height, anchoring the column to the bottom leaves the space
        // above for the badge.
        Column(
            modifier = Modifier.align(Alignment.BottomStart),
            verticalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
        ) {
            // Passes the theme's titleMedium as unitStyle, which makes the unit smaller than the
            // amount.
            TazaAmount(
                formatted = value,
                style = MaterialTheme.typography.displayLarge,
                unitStyle = MaterialTheme.typography.titleMedium,
                tone = ink,
                unitTone = ink.copy(alpha = 0.55f),
            )
            // Without fill the title can use less than the remaining width, which keeps the
            // chevron right after the text instead of pushed to the end.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (tone == TazaTone.Neutral) Theme.colors.inkSoft else tone.foreground,
                )
                // The chevron appears only for clickable tiles, which signals that the tile can be
                // tapped.
                if (onClick != null) {
                    Spacer(Modifier.width(TazaSpacing.tight))
                    Icon(
                        TazaIcons.chevronRight,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Theme.colors.inkFaint,
                    )
                }
            }
        }
    }
}

/** One column of [TazaBarChart]: [id] is reported on tap; future bars are drawn empty and can't be tapped. */
data class TazaBar(val id: String, val label: String, val value: Long, val isFuture: Boolean)

/**
 * A bar chart with one tappable column per [TazaBar]. The selected bar and its label are
 * highlighted in the brand fill; future bars can't be tapped.
 */
@Composable
fun TazaBarChart(
    bars: List<TazaBar>,
    selection: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 132.dp,
) {
    /**
     * An empty list composes nothing, not even the empty row.
     */
    if (bars.isEmpty()) return
    /**
     * Clamped to at least 1 so the division below never divides by zero, even when every value is
     * zero or negative.
     */
    val highest = bars.maxOf { it.value }.coerceAtLeast(1L)
    /**
     * Denser charts get narrower gaps and bars; with 20 bars the gap is 1 dp and bars are at most
     * 18 dp wide, while with 10 bars they may be 30 dp wide.
     */
    val gap = if (bars.size > 16) 1.dp else TazaSpacing.hair
    val maxBar = if (bars.size > 12) 18.dp else 30.dp

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Bottom,
    ) {
        // A null selection highlights no bar, and bars sharing an id are highlighted together.
        bars.forEach { bar ->
            val chosen = bar.id == selection
            // Equal weights give every column the same share of width; the ripple is suppressed,
            // and disabling future bars means onSelect is never called for them.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(
                        interactionSource = remember(bar.id) { MutableInteractionSource() },
                        indication = null,
                        enabled = !bar.isFuture,
                    ) { onSelect(bar.id) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
            ) {
                Box(
                    modifier = Modifier
                        .widthIn(max = maxBar)
                        .fillMaxWidth()
                        .height(height),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    // The empty column stays as the ruler, so every bar reads against the same scale.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(3.dp))
                            .background(
                                if (bar.isFuture) Theme.colors.lineSoft else Theme.colors.surfaceSunken,
                            ),
                    )
                    // Bars with a value of zero or less show only the empty track.
                    if (bar.value > 0) {
                        // The fill fraction animates toward value over highest; a value of 50
                        // against a highest of 200 targets 0.25, which is 33 dp of a 132 dp chart.
                        val grow by animateFloatAsState(
                            targetValue = (bar.value.toFloat() / highest).coerceIn(0f, 1f),
                            animationSpec = TazaMotion.content(),
                            label = "bar",
                        )
                        // A 4 dp floor keeps tiny non-zero values visible; 1 out of 1000 would be
                        // about 0.13 dp and is drawn at 4 dp instead.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(maxOf(4.dp, height * grow))
                                .clip(RoundedCornerShape(3.dp))
                                .background(if (chosen) Theme.colors.brandFill else Theme.colors.brandEdge),
                        )
                    }
                }

                // Fixed-height label slot, so the highlighted label doesn't shift the bars.
                Box(Modifier.height(22.dp), contentAlignment = Alignment.Center) {
                    // Only the chosen label is semibold and drawn on the brand pill, so one label
                    // stands out at a time.
                    Text(
                        text = bar.label,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = if (chosen) FontWeight.SemiBold else FontWeight.Normal,
                        ),
                        color = if (chosen) Theme.colors.onBrand else Theme.colors.inkFaint,
                        maxLines = 1,
                        modifier = if (chosen) {
                            Modifier
                                .clip(TazaShapes.pill)
                                .background(Theme.colors.brandFill)
                                .padding(horizontal = TazaSpacing.tight, vertical = 3.dp)
                        } else {
                            Modifier
                        },
                    )
                }
            }
        }
    }
}

/**
 * A row of vertical ticks. Progress is carried by how many ticks are filled, never by hue,
 * animated with [TazaMotion.content].
 */
@Composable
fun TazaTickMeter(
    progress: Double,
    modifier: Modifier = Modifier,
    tickCount: Int = 48,
) {
    // Progress outside 0 to 1 is clamped, so the meter is never more than full or less than empty.
    val clamped = progress.coerceIn(0.0, 1.0)
    // Only the tick fill is animated; the accessibility percentage below uses the clamped target
    // value directly.
    val filled by animateFloatAsState(
        targetValue = clamped.toFloat(),
        animationSpec = TazaMotion.content(),
        label = "meter",
    )
    // SpaceBetween spreads the fixed-width ticks across the full width, so the gaps widen on wider
    // screens.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(20.dp)
            .semantics { contentDescription = "Заполнено ${(clamped * 100).roundToInt()} процентов" },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tick i is active when i/tickCount is below the animated fill; with 48 ticks at 0.5,
        // ticks 0 to 23 light, since 24/48 equals 0.5 and is not below it. A tickCount of zero
        // draws nothing.
        repeat(tickCount) { index ->
            val active = index.toFloat() / tickCount < filled
            // Every sixth tick, starting with the first, is drawn taller as a marker.
            Box(
                modifier = Modifier
                    .width(2.dp)
                    .height(if (index % 6 == 0) 20.dp else 12.dp)
                    .clip(TazaShapes.pill)
                    .background(if (active) Theme.colors.brandFill else Theme.colors.brandEdge),
            )
        }
    }
}

/** Whole-stars rating out of five; the stars above the rounded value are drawn empty. */
@Composable
fun TazaStars(value: Double, modifier: Modifier = Modifier) {
    // Rounds to the nearest whole star, with halves going up, so 3.5 shows four stars and 2.4
    // shows two; values above 5 fill all stars and values below 0.5 fill none.
    val rounded = value.roundToInt()
    // The stated rating uses the same rounded value as the icons, so what is announced matches
    // what is drawn.
    Row(
        modifier = modifier.defaultMinSize(minHeight = 16.dp).semantics {
            contentDescription = "Оценка $rounded из 5"
        },
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Star index+1 is filled when it does not exceed the rounded value, so a rounded value of
        // 3 fills indices 0 to 2.
        repeat(5) { index ->
            Icon(
                imageVector = if (index + 1 <= rounded) TazaIcons.star else TazaIcons.starEmpty,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = if (index + 1 <= rounded) Theme.colors.ink else Theme.colors.line,
            )
        }
    }
}

/** Formats [value] with an explicit sign: + for positive values, − otherwise. */
fun signedMoney(value: Long, format: (Long) -> String) =
    if (value > 0) "+${format(value)}" else "−${format(abs(value))}"
