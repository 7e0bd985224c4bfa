package kz.seltetia.android.feature.platform

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.TazaPhone

// Draws a fallback hint when no phone number is stored, and otherwise a row holding the
// WhatsApp and call buttons that open the matching intents.
@Composable
fun PlatformContactButtons(phone: String?) {
    // Read during composition because the click lambdas cannot read LocalContext.
    val context: Context = LocalContext.current
    // An empty string counts as no number, but one of only spaces passes. Past this check phone is
    // non-null for both intents.
    if (phone.isNullOrEmpty()) {
        Text(
            "Телефон не записан — откройте карточку и впишите",
            modifier = Modifier.fillMaxWidth(),
            color = Theme.colors.inkFaint,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
        verticalAlignment = Alignment.Top,
    ) {
        // runCatching drops the exception startActivity throws when no installed app handles the
        // intent, so the tap does nothing instead of crashing.
        TazaSecondaryButton(
            text = "WhatsApp",
            onClick = { runCatching { context.startActivity(TazaPhone.whatsAppIntent(phone)) } },
            modifier = Modifier.weight(1f),
            tone = TazaTone.Accent,
        )
        TazaSecondaryButton(
            text = "Позвонить",
            onClick = { runCatching { context.startActivity(TazaPhone.callIntent(phone)) } },
            modifier = Modifier.weight(1f),
        )
    }
}
