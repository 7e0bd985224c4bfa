/*
 * Draws the brand mark as a rounded square in the brand fill with a drop inside, and stacks that
 * mark above a title and an optional tagline to make the wordmark. Every inner size scales from
 * the one size argument, and the colours come from Theme.colors.
 */
package kz.seltetia.android.core.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Taza mark and wordmark: a drop in the on-brand colour on the brand fill, with a thin top that tapers
 * to a point and a rounded bottom.
 */
@Composable
fun TazaMark(size: Dp = 56.dp, modifier: Modifier = Modifier) {
    val colors = Theme.colors
    Box(
        modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.29f))
            .background(colors.brandFill),
        contentAlignment = Alignment.Center,
    ) {
        // The drop canvas is 0.40 by 0.52 of the box and is centred by the Box. At the default
        // 56dp that gives 22.4 by 29.12dp, with corners of about 16.24dp.
        Canvas(Modifier.size(size * 0.40f, size * 0.52f)) {
            val w = this.size.width
            val h = this.size.height
            val path = Path().apply {
                moveTo(w / 2f, 0f)
                // Each side curves from the top point out to the full width at w/2 above the
                // bottom, bending through a control point 0.16w off centre.
                quadraticBezierTo(w / 2f + w * 0.16f, h * 0.42f, w, h - w / 2f)
                // Both control points sit 0.55w below the side ends, so the bottom arc dips about
                // 0.41w further and stays just inside the canvas.
                cubicTo(w, 1.1f * (w / 2f) + (h - w / 2f), 0f, 1.1f * (w / 2f) + (h - w / 2f), 0f, h - w / 2f)
                quadraticBezierTo(w / 2f - w * 0.16f, h * 0.42f, w / 2f, 0f)
                close()
            }
            drawPath(path, color = colors.onBrand)
        }
    }
}

@Composable
fun TazaWordmark(size: Dp = 72.dp, tagline: String? = null, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        TazaMark(size = size)
        Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The title size follows the mark, so the default 72dp gives 30.24sp.
            Text(
                "Taza CRM",
                style = MaterialTheme.typography.titleLarge.copy(
                    fontSize = (size.value * 0.42f).sp,
                    fontWeight = FontWeight.SemiBold,
                ),
                color = Theme.colors.ink,
            )
            if (tagline != null) {
                Text(tagline, style = MaterialTheme.typography.bodyMedium, color = Theme.colors.inkSoft, textAlign = TextAlign.Center)
            }
        }
    }
}
