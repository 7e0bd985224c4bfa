package kz.seltetia.android.feature.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kz.seltetia.android.AppViewModel

// ── Shell ──────────────────────────────────────────────────────────────

@Composable
fun PlatformShell(model: AppViewModel, platform: PlatformModel) {
    // Null shows the home screen.
    var detail by remember { mutableStateOf<PlatformTenant?>(null) }
    var purgedView by remember { mutableStateOf(false) }
    // incremented from the tenant screen and handed to the home screen
    var tenantsRefresh by remember { mutableStateOf(0) }

    // Delegated state can't be smart-cast, so a local copy lets the non-null branch pass it as a
    // PlatformTenant.
    val current = detail
    // The purged view outranks an open tenant, whose selection is kept, so backing out of purged
    // returns to it.
    when {
        purgedView -> PlatformPurgedScreen(model, platform, onBack = { purgedView = false })
        current != null -> PlatformTenantScreen(
            model = model, platform = platform, pt = current,
            onBack = { detail = null },
            onOpenTenant = {
                tenantsRefresh++
            }
        )
        else -> PlatformHomeScreen(
            model = model, platform = platform, tenantsRefresh = tenantsRefresh,
            onOpenTenant = { detail = it },
            onOpenPurged = { purgedView = true }
        )
    }
}
