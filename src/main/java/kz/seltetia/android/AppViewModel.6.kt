package kz.seltetia.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.http.HttpMethod
import kotlinx.coroutines.launch
import kz.seltetia.android.core.network.APIClient
import kz.seltetia.android.core.network.CashByMethod
import kz.seltetia.android.core.network.CurrentContext
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.ShiftReconcileBody

/**
 * App-wide state owner. It holds the auth phase with the shift-reconcile gate and the current
 * context, and exposes them to the Compose UI.
 */
class AppViewModel(application: Application, val api: APIClient) : AndroidViewModel(application) {

    // ---- Reconcile ----
    suspend fun reconcileShift(shiftId: String, actual: CashByMethod, comment: String?): String? {
        // Returns null on success; on failure it returns whatever handle gives for the error.
        return try {
            ensureFreshAccessToken()
            val b = ShiftReconcileBody(actual.cash, actual.kaspi, actual.card, comment)
            val raw = api.sendText(HttpMethod.Post, "/shifts/$shiftId/reconcile", emptyMap(), api.json.encodeToString(ShiftReconcileBody.serializer(), b))
            // The decoded body is unused. Decoding only makes a malformed response throw into the
            // catch.
            api.json.decodeFromString(MutationResponse.serializer(), raw)
            pendingReconcile = null
            checkPendingReconcile()
            // If the re-check raised the gate again, no bootstrap reload or sync runs, yet success
            // is still reported as null.
            if (reconcileGate != null) return null
            reloadBootstrap(); syncPending()
            null
        } catch (t: Throwable) {
            // Only a Problem error re-reads the pending reconcile state; other errors leave the
            // gate untouched.
            if (t is kz.seltetia.android.core.network.ApiError.Problem) checkPendingReconcile()
            handle(t)
        }
    }

    // ---- Foreground refresh ----
    fun refreshContext() {
        // The user is captured before the request so a later switch of scope or tenant can be
        // detected.
        val mySnapshot = user ?: return
        if (phase !is AppPhase.SignedIn && phase !is AppPhase.Locked) return
        viewModelScope.launch {
            runCatching {
                ensureFreshAccessToken()
                val raw = api.sendText(HttpMethod.Get, "/auth/me", emptyMap(), null)
                val ctx = api.json.decodeFromString(CurrentContext.serializer(), raw)
                // The phase or the signed-in user may have changed while the request was in
                // flight; the fetched context is dropped then.
                val active = phase is AppPhase.SignedIn || phase is AppPhase.Locked
                if (!active) return@launch
                if (user?.scope != mySnapshot.scope) return@launch
                if (!kz.seltetia.android.core.model.matches(mySnapshot.tenantId, ctx.tenant.id)) return@launch
                apply(ctx)
                // Regaining read access unlocks and restarts push, catalog, and sync. Losing it
                // while signed in only locks.
                if (canRead && phase is AppPhase.Locked) {
                    phase = AppPhase.SignedIn
                    registerPush()
                    viewModelScope.launch { refreshPOSCatalogLaunched() }
                    updatePendingCount(); reloadBootstrap(); syncPending()
                } else if (!canRead && phase is AppPhase.SignedIn) {
                    phase = AppPhase.Locked
                }
            }
        }
    }

}
