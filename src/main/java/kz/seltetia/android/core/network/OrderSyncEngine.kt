package kz.seltetia.android.core.network

import io.ktor.http.HttpMethod
import kz.seltetia.android.core.model.ScopedIdentity
import kz.seltetia.android.core.model.matches

/**
 * Sends a batch of orders to `/orders/sync` and checks that the response
 * belongs to the caller's scope.
 *
 * Errors:
 *  - `ApiError.Problem(code: "reconcile_required")` is rethrown unchanged.
 *  - 403 and other 4xx problems become `ApiError.Transport` with a Russian message.
 */
class OrderSyncEngine(
    private val api: APIClient,
) {
    suspend fun sync(scope: ScopedIdentity, orders: List<OrderInput>): OrderSyncResponse {
        val res = try {
            val json = api.json
            val body = api.json.encodeToString(OrderSyncRequest.serializer(), OrderSyncRequest(orders))
            val text = api.sendText(HttpMethod.Post, "/orders/sync", emptyMap(), body)
            json.decodeFromString(OrderSyncResponse.serializer(), text)
        } catch (e: ApiError.Problem) {
            // This is rethrown before the status mapping, so callers still see the original
            // problem code.
            if (e.problem.code == "reconcile_required") throw e
            val status = e.problem.status
            // Statuses outside 400..499, such as 5xx, pass through as the original Problem.
            throw when {
                status == 403 -> ApiError.Transport("Синхронизация сейчас недоступна для этой мойки.")
                status in 400..499 -> {
                    // The message comes from the first field error if there is one, otherwise a
                    // non-blank detail, otherwise generic text with the status, such as "(422)".
                    val ruMessage = e.problem.fieldErrors?.values?.firstOrNull()?.firstOrNull()
                        ?: e.problem.detail.takeIf { it.isNotBlank() }
                        ?: "Сервер отклонил синхронизацию (${e.problem.status})."
                    ApiError.Transport(ruMessage)
                }
                else -> e
            }
        }
        // This runs only after a successful decode. A response scoped to another tenant or user is
        // rejected even though it parsed correctly.
        if (!scope.tenantId.matches(res.scope.tenantId) ||
            !scope.userId.matches(res.scope.userId)
        ) {
            throw ApiError.Unauthorized
        }
        return res
    }
}
