package kz.seltetia.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.http.HttpMethod
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kz.seltetia.android.core.model.AppPermissions
import kz.seltetia.android.core.model.AppUser
import kz.seltetia.android.core.model.SecureTokenStore
import kz.seltetia.android.core.model.UserRole
import kz.seltetia.android.core.network.APIClient
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.InvitePreview
import kz.seltetia.android.core.network.InvitePreviewRequest
import kz.seltetia.android.core.network.LoginRequest
import kz.seltetia.android.core.network.TokenBundle
import kz.seltetia.android.core.persistence.ScopedStore
import kz.seltetia.android.core.persistence.TazaDatabase
import kz.seltetia.android.feature.home.DemoData
import kz.seltetia.android.feature.platform.PlatformModel

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = APIClient(application)
    private val database = TazaDatabase.getInstance(application)
    private var store: ScopedStore? = null
    private var sessionGeneration: UUID? = null

    fun login(login: String, password: String) {
        // Ignores taps while a sign-in is running, so only one login request is in flight.
        if (isBusy()) return
        setBusy(true)
        setBanner(null)
        viewModelScope.launch {
            try {
                try {
                    // Only the login is trimmed; spaces in the password are kept as typed.
                    val request = LoginRequest(login.trim(), password, device())
                    val json = api.json
                    val response =
                        api.sendText(
                            HttpMethod.Post,
                            "/auth/login",
                            emptyMap(),
                            json.encodeToString(LoginRequest.serializer(), request),
                        )
                    activate(json.decodeFromString(TokenBundle.serializer(), response))
                } catch (error: Throwable) {
                    // A cancelled launch ends here without clearing credentials, showing a banner
                    // or changing phase, and the finally block still clears busy.
                    if (isCancellation(error)) return@launch
                    val unauthorized =
                        error is ApiError.Unauthorized ||
                            (error is ApiError.Problem && error.problem.status == 401)
                    // Credentials rejected by the tenant login may belong to a platform account.
                    if (unauthorized && signInAsPlatform(login.trim(), password)) return@launch
                    clearCredentials()
                    setBanner(BannerMessage(loginMessage(error), BannerTone.ERROR))
                    setPhase(AppPhase.SignedOut)
                }
            } finally {
                setBusy(false)
            }
        }
    }

    private suspend fun signInAsPlatform(login: String, password: String): Boolean {
        // Each attempt gets a fresh model, so a failed platform sign-in leaves no state in the one
        // already set.
        val model = newPlatformModel()
        return try {
            model.signIn(login, password)
            setPlatform(model)
            setPhase(AppPhase.Platform)
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            false
        }
    }

    private suspend fun restorePlatformSession(): Boolean {
        val model = newPlatformModel()
        // False leaves the current phase and platform untouched.
        if (!model.restore()) return false
        setPlatform(model)
        setPhase(AppPhase.Platform)
        return true
    }

    private fun newPlatformModel(): PlatformModel =
        PlatformModel(
            baseUrl = PlatformModel.platformBaseUrl("https://crm.example/api/v1"),
            store = SecureTokenStore(getApplication(), "platform-refresh-token"),
            deviceId = api.deviceId,
        )

    fun logoutPlatform() {
        setBusy(true)
        viewModelScope.launch {
            getPlatform()?.signOut()
            setPlatform(null)
            setPhase(AppPhase.SignedOut)
            setBusy(false)
        }
    }

    /**
     * Errors from the request or decoding reach the caller.
     */
    suspend fun previewInvite(invite: String): InvitePreview {
        val request = InvitePreviewRequest(invite.trim())
        val json = api.json
        val response =
            api.sendText(
                HttpMethod.Post,
                "/auth/invite/preview",
                emptyMap(),
                json.encodeToString(InvitePreviewRequest.serializer(), request),
            )
        return json.decodeFromString(InvitePreview.serializer(), response)
    }

    private fun applyDemoSession() {
        val demo = DemoData.session() ?: return
        val user =
            AppUser(
                userId = UUID.fromString(demo.userId),
                tenantId = UUID.fromString(demo.tenantId),
                displayName = demo.userName,
                role = UserRole.owner,
            )
        setUser(user)
        // Local data is scoped to this user, so another session's records stay out of the demo.
        store = ScopedStore(database, user.scope)
        setTenantName(demo.tenantName)
        setTenantCity(demo.city)
        setPlanName(demo.plan)
        setPermissions(AppPermissions(isOwner = true, canOperate = true, canApprove = true))
        setCanWrite(true)
        setOnline(true)
        // A new generation for every session start.
        sessionGeneration = UUID.randomUUID()
        setPhase(AppPhase.SignedIn)
    }
}
