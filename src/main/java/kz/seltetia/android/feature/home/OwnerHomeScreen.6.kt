package kz.seltetia.android.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.time.Instant
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaFitText
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.designsystem.money
import kz.seltetia.android.core.network.DayShift

/**
 * The label sits above the value in the softer on-hero color, and the value uses money styling in
 * the stronger one.
 */
@Composable
private fun HeroFact(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(TazaSpacing.hair)) {
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            color = Theme.colors.onHeroSoft,
        )
        TazaFitText(
            value,
            style = MaterialTheme.typography.bodyMedium.money(),
            color = Theme.colors.onHero,
        )
    }
}

@Composable
private fun DayShiftsCard(
    shifts: List<DayShift>,
    onOpen: (String) -> Unit,
) {
    // Captured once so every shift in the card is measured against the same moment
    val now = Instant.now()
    TazaCard {
        // Hands the card's content scope to the helper so its rows are laid out inside the card.
        dayShiftsCardContent(shifts, onOpen, now, this)
    }
}
