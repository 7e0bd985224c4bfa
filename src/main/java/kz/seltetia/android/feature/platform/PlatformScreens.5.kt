package kz.seltetia.android.feature.platform

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.cars

@Composable
private fun ColumnScope.PlatformTenantCardContent(tenant: PlatformTenant) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TazaSpacing.tight)) {
            Text(tenant.name, style = MaterialTheme.typography.titleSmall, color = Theme.colors.ink)
            // Missing parts are dropped so no stray "·" appears. With both null the line is empty.
            Text(
                listOfNotNull(tenant.city, tenant.ownerName).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = Theme.colors.inkSoft,
            )
        }
        StatusPill(PlatformStatusText.title(tenant), PlatformStatusText.tone(tenant))
    }

    // The deletion warning shows only while deletionInDays is set.
    tenant.deletionInDays?.let { days ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TazaSpacing.tight)) {
            Icon(TazaIcons.error, null, modifier = Modifier.size(14.dp), tint = Theme.colors.danger)
            Text("Удаляет аккаунт · осталось $days дн.", style = MaterialTheme.typography.labelMedium, color = Theme.colors.danger)
        }
    }

    Text(
        text = activityText(tenant),
        style = MaterialTheme.typography.bodySmall,
        color = if (tenant.isLeaving) Theme.colors.danger else Theme.colors.inkSoft,
    )

    // Blank notes are skipped so an empty line isn't drawn.
    tenant.platformNote?.takeIf { it.isNotEmpty() }?.let {
        Text(it, style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkFaint)
    }

    TazaDivider()
    PlatformContactButtons(tenant.ownerPhone)
}

/**
 * Login absence outranks order activity: a null daysAway or one of at least 7 decides the text,
 * and only 0–6 days away reaches daysSilent. For example, daysAway 2 with daysSilent 4 gives
 * "Молчит 4 дн.".
 */
private fun activityText(t: PlatformTenant): String {
    val gone = t.daysAway
    when {
        gone != null && gone >= 7 -> return "В приложение не заходят $gone дн."
        gone == null -> return "В приложение не заходили ни разу"
    }
    val silent = t.daysSilent
    return when {
        // A null daysSilent here reads as no cars ever, even when the owner logs in regularly.
        silent == null -> "Ни одной машины"
        silent >= 3 -> "Молчит $silent дн."
        else -> "${cars(t.ordersLast7)} за неделю"
    }
}
