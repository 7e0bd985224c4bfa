package kz.seltetia.android.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.TazaIconLabel
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.network.SettingsBilling
import kz.seltetia.android.core.network.SettingsResponse

@Composable
fun SettingsRow(title: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = TazaSpacing.base, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes all spare width so the chevron always sits at the trailing edge.
        TazaIconLabel(title, icon, Modifier.weight(1f))
        // The chevron is decorative; the row's title already describes the action.
        Icon(TazaIcons.chevronRight, contentDescription = null, tint = Theme.colors.inkFaint)
    }
}

/**
 * Unknown billing reasons are shown as their raw value rather than hidden.
 */
private fun accessTitle(billing: SettingsBilling): String =
    when (billing.reason) {
        "active" -> "Открыт"
        "pending" -> "Ждёт подтверждения номера"
        "disabled" -> "Приостановлен"
        "expired" -> "Закрыт"
        "trial" -> billing.trialDaysLeft?.let { "Открыт, осталось $it дн." } ?: "Открыт"
        else -> billing.reason
    }

// Paid date wins; the trial end only counts while the tenant is on trial.
private fun accessUntil(settings: SettingsResponse): Instant? =
    settings.tenant.paidUntil
        ?: settings.tenant.trialEndsAt?.takeIf { settings.billing.reason == "trial" }

// ── Wash form sheet ───────────────────────────────────────────────────────────

@Composable
private fun WashFormSheet(
    model: AppViewModel,
    initialName: String,
    initialCity: String,
    initialReviewsUrl: String,
    initialReviewsEnabled: Boolean,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Fields are seeded once from the initial values; later changes to those parameters won't
    // reset what the user typed while the sheet is open.
    val name = remember { mutableStateOf(initialName) }
    val city = remember { mutableStateOf(initialCity) }
    val reviewsUrl = remember { mutableStateOf(initialReviewsUrl) }
    val reviewsEnabled = remember { mutableStateOf(initialReviewsEnabled) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    TazaSheet(
        title = "Автомойка",
        onDismiss = onDismiss,
        onSave = { saving.value = true; scope.launch { saveWashForm(model, onSaved, name, city, reviewsUrl, reviewsEnabled, error, saving) } },
        canSave = name.value.trim().length >= 2,
        saving = saving.value,
    ) {
        WashFormFields(name, city, reviewsUrl, reviewsEnabled, error)
    }
}
