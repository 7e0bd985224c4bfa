package kz.seltetia.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kz.seltetia.android.core.designsystem.LocalAppearanceStore
import kz.seltetia.android.core.designsystem.AppearanceStore
import kz.seltetia.android.core.designsystem.LocalSupportContact
import kz.seltetia.android.core.designsystem.SupportContact
import kz.seltetia.android.core.designsystem.TazaTheme
import kz.seltetia.android.core.notifications.PushSection
import kz.seltetia.android.feature.home.DemoData
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class MainActivity : ComponentActivity() {

    private val model: AppViewModel by viewModel()
    // Корневой TazaTheme берёт тему из этого store.
    private val appearance: AppearanceStore by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Demo mode is switched on only when the launching intent carries a "demo" extra set to
        // true; a missing intent or extra leaves it off.
        DemoData.enable(intent?.getBooleanExtra("demo", false) == true)

        // The session is restored before any link or section is handled, so those handlers see the
        // current session state.
        model.restoreSession()

        // Ссылку и раздел из push читаем только при первом создании, а не при восстановлении активности.
        if (savedInstanceState == null) {
            // The restore runs in the background: the link waits until it has left the launch phase.
            intent?.data?.let { link ->
                lifecycleScope.launch { snapshotFlow { model.phase }.first { it !is AppPhase.Launching }; model.receiveInviteLink(link) }
            }
            receiveSection(intent)
        }

        // При каждом возврате на экран освежаем контекст и bootstrap, затем досылаем отложенное.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Before sign-in there is no context to refresh, so the resumed block does nothing
                // until the phase is SignedIn.
                if (model.phase !is AppPhase.SignedIn) return@repeatOnLifecycle
                // Context is refreshed first, then bootstrap is reloaded, and only then is pending
                // work synced.
                model.refreshContext()
                model.reloadBootstrap()
                model.syncPending()
            }
        }

        setContent {
            // Контакт поддержки с кодом последней ошибки и request id.
            val supportUri = model.supportUri
            val lastFailure = model.lastFailure
            val support = SupportContact(
                uri = supportUri,
                ref = lastFailure?.let { f -> f.requestId?.let { "${f.code} · $it" } ?: f.code },
            )
            CompositionLocalProvider(
                LocalAppearanceStore provides appearance,
                LocalSupportContact provides support,
            ) {
                // The theme reads appearance.value from the same store that is provided to the
                // tree.
                TazaTheme(appearance.value) { TazaRoot(model) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.data?.let(model::receiveInviteLink)
        // Push поверх открытого экрана идёт тем же путём, что и при холодном старте.
        receiveSection(intent)
    }

    private fun receiveSection(intent: Intent?) {
        val section = PushSection.parse(intent?.getStringExtra("section"))
            ?: return
        // Убираем extra, чтобы раздел не открылся повторно.
        intent?.removeExtra("section")
        model.requestedSection = section
    }
}
