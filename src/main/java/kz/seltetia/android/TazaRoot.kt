/*
 * Picks the app's top-level screen from the view model's phase and draws a banner overlay above
 * it. TazaRoot reads model.phase, reconcileGate and platform, so changes to those values in
 * AppViewModel decide which view shows. LaunchView is the startup spinner and also the fallback
 * when the Platform phase has no platform value. BannerHost shows model.banner and asks the model
 * to dismiss it after a delay or when tapped.
 */
package kz.seltetia.android

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaShapes
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaWordmark
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.feature.auth.AuthView
import kz.seltetia.android.feature.auth.LockedView
import kz.seltetia.android.feature.auth.RestoreFailedView
import kz.seltetia.android.feature.ops.ReconcileScreen
import kz.seltetia.android.feature.platform.PlatformShell

/** Root switch over the app phase, with the banner overlay on top. */
@Composable
fun TazaRoot(model: AppViewModel) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Theme.colors.canvas),
        contentAlignment = Alignment.TopStart,
    ) {
        // Binding phase lets the RestoreFailed branch smart-cast it and read phase.message.
        when (val phase = model.phase) {
            is AppPhase.Launching -> LaunchView()
            is AppPhase.RestoreFailed ->
                RestoreFailedView(phase.message, model.supportUri) { model.restoreSession() }
            is AppPhase.SignedOut -> AuthView(model)
            is AppPhase.SignedIn -> {
                val gate = model.reconcileGate
                // While a reconcile gate is set, a signed-in user sees ReconcileScreen instead of
                // the main shell, and the shell returns once the gate is null.
                if (gate != null) ReconcileScreen(model, gate) else MainShellView(model)
            }
            is AppPhase.Locked -> LockedView(model)
            is AppPhase.Platform -> model.platform?.let { PlatformShell(model, it) } ?: LaunchView()
        }
        // Box draws its children in order, so placing this after the phase switch keeps the banner
        // above every screen.
        BannerHost(model)
    }
}

@Composable
private fun LaunchView() {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TazaWordmark(76.dp)
        Spacer(Modifier.height(22.dp))
        CircularProgressIndicator(color = Theme.colors.inkFaint)
    }
}

/** Transient toast overlay with a 4s auto-dismiss. */
@Composable
private fun BannerHost(model: AppViewModel) {
    val banner = model.banner
    // Auto-dismiss the current banner 4s after it appears (re-keyed per banner id).
    LaunchedEffect(banner?.id) {
        if (banner != null) {
            delay(4000)
            // Reads model.banner again after the wait and dismisses only if the same banner id is
            // still current.
            if (model.banner?.id == banner.id) model.dismissBanner()
        }
    }
    Box(Modifier.fillMaxSize().statusBarsPadding(), contentAlignment = Alignment.TopCenter) {
        AnimatedVisibility(
            visible = banner != null,
            enter = fadeIn() + slideInVertically { -it },
            exit = fadeOut() + slideOutVertically { -it },
        ) {
            // During the exit animation banner may already be null, and this return lets the
            // content render nothing instead of reading a null banner.
            banner ?: return@AnimatedVisibility
            // Tint and icon both follow the tone, so a WARNING banner gets the warning color and
            // warning icon.
            val tint = when (banner.tone) {
                BannerTone.ERROR -> Theme.colors.danger
                BannerTone.WARNING -> Theme.colors.warning
                BannerTone.SUCCESS -> Theme.colors.ink
            }
            val icon = when (banner.tone) {
                BannerTone.ERROR -> TazaIcons.error
                BannerTone.WARNING -> TazaIcons.warning
                BannerTone.SUCCESS -> TazaIcons.checkCircle
            }
            // The first padding spaces the card from the screen edges before clipping, and the
            // second sits inside the clickable area, so a tap anywhere on the card dismisses it.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = TazaSpacing.loose, vertical = 6.dp)
                    .clip(TazaShapes.control)
                    .background(Theme.colors.surface)
                    .clickable { model.dismissBanner() }
                    .padding(horizontal = TazaSpacing.loose, vertical = 13.dp),
                horizontalArrangement = Arrangement.spacedBy(TazaSpacing.base),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The content description is null because the text beside the icon already carries
                // the message.
                Icon(icon, null, Modifier.size(20.dp), tint = tint)
                Text(banner.text, color = Theme.colors.ink, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
