package kz.seltetia.android.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import java.time.Instant
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaConfirmDialog
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaRow
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.network.InstantSerializer
import kz.seltetia.android.core.network.MutationResponse

/** One signed-in device of this account. */
@Serializable
data class DeviceItem(
    val id: String,
    val name: String,
    @Serializable(with = InstantSerializer::class) val lastSeenAt: Instant? = null,
    val hasPush: Boolean = false,
)

/** GET /auth/devices. */
@Serializable
data class DevicesResponse(
    val items: List<DeviceItem> = emptyList(),
    @Serializable(with = InstantSerializer::class) val serverTime: Instant? = null,
)

/** Устройства, на которых открыт этот аккаунт; с чужого можно выйти. */
@Composable
fun DevicesScreen(model: AppViewModel, onBack: () -> Unit) {
    /**
     * Survives recomposition, so a confirm's coroutine keeps running while the dialog that started
     * it leaves composition.
     */
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf<Loadable<DevicesResponse>>(Loadable.Idle) }
    var signOut by remember { mutableStateOf<DeviceItem?>(null) }
    var busy by remember { mutableStateOf(false) }

    suspend fun load() {
        // Loading is shown only before the first result; a refresh over a loaded list keeps that
        // list on screen.
        if (state.value.valueOrNull == null) state.value = Loadable.Loading
        try {
            state.value = Loadable.Loaded(model.api.get<DevicesResponse>("/auth/devices"))
        } catch (e: Throwable) {
            // A null or empty message from handle means nothing is shown, so the state stays as it
            // was.
            val message = model.handle(e)?.takeIf { it.isNotEmpty() } ?: return
            // Without data the failure takes the whole screen; over a shown list it goes to a
            // warning banner and the list stays.
            if (state.value.valueOrNull == null) state.value = Loadable.Failed(message) else model.show(message, BannerTone.WARNING)
        }
    }

    /**
     * Keyed on Unit, the first load runs once when the screen enters composition, not on each
     * recomposition.
     */
    LaunchedEffect(Unit) { load() }

    TazaScreen("Устройства", subtitle = "Где открыт ваш аккаунт", onBack = onBack, onRefresh = { load() }) {
        item {
            LoadableContent(state.value, onRetry = { scope.launch { load() } }) { response ->
                if (response.items.isEmpty()) {
                    TazaEmptyState("Устройств пока нет", icon = TazaIcons.devices)
                }
                response.items.forEach { device ->
                    val current = device.id == model.api.deviceId
                    TazaCard {
                        TazaRow(
                            title = device.name,
                            subtitle = listOfNotNull(
                                device.lastSeenAt?.let { "был ${BusinessDate.human(it)}, ${BusinessDate.time(it)}" },
                                if (device.hasPush) "уведомления включены" else "без уведомлений",
                            ).joinToString(" · "),
                            icon = TazaIcons.devices,
                        ) {
                            if (current) StatusPill("это устройство", TazaTone.Accent)
                        }
                        // This device signs out through «Выйти из аккаунта» in «Ещё».
                        if (!current) {
                            // Picking a device only opens the confirmation; the button is disabled
                            // while a sign-out request runs.
                            TazaSecondaryButton("Выйти на этом устройстве", { signOut = device },
                                tone = TazaTone.Danger, enabled = !busy, fullWidth = true)
                        }
                    }
                }
            }
        }
    }

    /**
     * The dialog is cleared before the request starts, so it closes at once and busy covers the
     * wait.
     */
    signOut?.let { device ->
        TazaConfirmDialog(
            title = "Выйти на «${device.name}»?",
            message = "На том устройстве придётся войти заново. Неотправленные заказы останутся на нём.",
            confirmLabel = "Выйти",
            onConfirm = {
                signOut = null
                busy = true
                scope.launch {
                    try {
                        // The list is reloaded only after the delete succeeds; on failure it is
                        // reported and the shown list is left unchanged.
                        model.api.delete<MutationResponse>("/auth/devices/${device.id}")
                        load()
                    } catch (e: Throwable) {
                        model.report(e)
                    } finally {
                        // Cleared in finally, so the buttons come back even when the delete
                        // throws.
                        busy = false
                    }
                }
            },
            onDismiss = { signOut = null },
        )
    }
}
