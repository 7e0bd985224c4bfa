package kz.seltetia.android

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.launch
import kz.seltetia.android.core.network.APIClient
import kz.seltetia.android.core.network.AcceptInviteRequest
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.TokenBundle

@Stable
class AppViewModel(
    private val application: Application,
) : AndroidViewModel(application) {
    var phase by mutableStateOf<AppPhase>(AppPhase.Boot)
        private set

    var isBusy by mutableStateOf(false)
        private set

    var banner by mutableStateOf<BannerMessage?>(null)
    var pendingInvite by mutableStateOf<String?>(null)

    val api = APIClient(
        baseUrl = BuildConfig.API_BASE_URL,
        tokenStore = tokenStore,
        authStore = authStore,
        onSessionExpired = {
            clearCredentials()
            banner = BannerMessage(
                text = "Сессия истекла. Войдите снова.",
                tone = BannerTone.WARNING,
            )
            phase = AppPhase.SignedOut
        },
    )

    fun receiveInviteLink(url: Uri) {
        val components = url.path
            ?.split("/")
            ?.filter { it.isNotEmpty() }
            .orEmpty()

        // Only a path of exactly two segments, "join" then a token containing a dot and longer
        // than 32 characters, is accepted; anything else, including a missing path, is ignored
        // silently.
        if (
            components.size != 2 ||
            components[0] != "join" ||
            !components[1].contains(".") ||
            components[1].length <= 32
        ) {
            return
        }

        // While signed in, the invite is dropped rather than kept in pendingInvite, so the link
        // must be opened again after signing out.
        if (phase is AppPhase.SignedIn) {
            banner = BannerMessage(
                text = "Чтобы принять приглашение, сначала выйдите из аккаунта.",
                tone = BannerTone.WARNING,
            )
            return
        }

        pendingInvite = components[1]
        if (phase !is AppPhase.SignedOut) {
            phase = AppPhase.SignedOut
        }
    }

    fun acceptInvite(invite: String, login: String, password: String) {
        performAuth {
            // The invite token and login are trimmed, but the password is sent as typed, so
            // surrounding spaces stay part of it.
            api.send<TokenBundle>(
                method = HttpMethod.Post,
                path = "/auth/invite/accept",
                body = AcceptInviteRequest(
                    token = invite.trim(),
                    login = login.trim(),
                    password = password,
                    device = device(),
                ),
            )
        }
    }

    // Runs the sign-in request and activates the returned session; any failure
    // drops stored credentials and returns to the signed-out screen.
    private fun performAuth(operation: suspend () -> TokenBundle) {
        // A second call while a request is in flight is dropped, not queued.
        if (isBusy) return
        isBusy = true
        banner = null
        viewModelScope.launch {
            try {
                activate(operation())
            } catch (error: Throwable) {
                clearCredentials()
                banner = BannerMessage(
                    text = authMessage(error),
                    tone = BannerTone.ERROR,
                )
                phase = AppPhase.SignedOut
            } finally {
                // Runs after both success and failure, so the busy flag cannot stay set.
                isBusy = false
            }
        }
    }

    private fun loginMessage(error: Throwable): String {
        // Unauthorized carries no status, so it is mapped to 401 to share that message.
        val status = when (error) {
            is ApiError.Problem -> error.problem.status
            is ApiError.Unauthorized -> HttpStatusCode.Unauthorized.value
            else -> null
        }

        return when (status) {
            HttpStatusCode.Unauthorized.value -> "Неверный логин или пароль."
            HttpStatusCode.TooManyRequests.value -> "Слишком много попыток. Попробуйте позже."
            HttpStatusCode.BadRequest.value -> "Проверьте логин и пароль."
            else -> message(error)
        }
    }

    private fun authMessage(error: Throwable): String {
        // Checked before the detail mapping so a 429 always shows the retry text, even when the
        // server sends its own detail.
        if (error is ApiError.Problem && error.problem.status == 429) {
            return "Слишком много попыток. Попробуйте позже."
        }
        val fallback = "Неверный логин или пароль."
        // A blank server detail and a bare Unauthorized both fall back to the wrong-credentials
        // text.
        return when (error) {
            is ApiError.Problem -> error.problem.detail.ifBlank { fallback }
            is ApiError.Unauthorized -> fallback
            else -> message(error)
        }
    }
}
