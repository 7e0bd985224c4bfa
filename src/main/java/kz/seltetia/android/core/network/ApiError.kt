/*
 * Models request failures as one sealed exception: expired session, server problem body, no
 * connection, cancellation, unexpected reply, or transport failure with an optional HTTP status,
 * so callers can branch on the case.
 */
package kz.seltetia.android.core.network

sealed class ApiError(message: String?) : Exception(message) {
    data object Unauthorized : ApiError("Сессия завершена. Войдите снова.")
    data class Problem(val problem: kz.seltetia.android.core.network.Problem) : ApiError(messageOf(problem))
    data object Offline : ApiError("Нет соединения. Проверьте интернет и повторите.")
    data object Cancelled : ApiError(null)
    data object InvalidResponse : ApiError("Сервер вернул неожиданный ответ.")
    data class Transport(val text: String, val status: Int? = null) : ApiError(text)

    /**
     * Only Problem carries a code; every other case yields null, so isSubscriptionRequired is
     * false for them.
     */
    val code: String? get() = (this as? Problem)?.problem?.code
    val isSubscriptionRequired: Boolean get() = code == "subscription_required"
    /**
     * A 404 counts as not found whether it came in a Problem body or as a Transport status.
     */
    val isNotFound: Boolean
        get() = (this as? Problem)?.problem?.status == 404 || (this as? Transport)?.status == 404

    companion object {
        // Validation problems show their first field error; everything else falls back to the detail text.
        private fun messageOf(problem: kz.seltetia.android.core.network.Problem): String? =
            problem.fieldErrors?.values?.firstOrNull()?.firstOrNull()
                .takeIf { problem.code == "validation" } ?: problem.detail.ifBlank { null }
    }
}
