package kz.seltetia.android.feature.ops

import io.ktor.http.HttpMethod
import kz.seltetia.android.core.network.APIClient
import kz.seltetia.android.core.network.MutationResponse

/**
 * Helpers for the irreversible full deletion of a staff member: endpoints, confirm-dialog copy
 * and the role badge.
 */
object StaffDeletion {
    /** CTA for full deletion. */
    const val BUTTON_TITLE = "Удалить полностью"

    /** The full-delete request: HTTP method and path. */
    data class Request(val method: HttpMethod, val path: String)

    /**
     * The id is put into the path as is, with no encoding.
     */
    fun employee(id: String) = Request(HttpMethod.Delete, "/staff/employees/$id")

    fun admin(id: String) = Request(HttpMethod.Delete, "/staff/admins/$id")

    /** Sends the full-delete request and decodes the response. */
    suspend fun send(api: APIClient, request: Request): MutationResponse {
        /**
         * An empty parameter map and a null body are sent, because the path alone names the
         * person.
         */
        val text = api.sendText(request.method, request.path, emptyMap(), null)
        /**
         * The reply is decoded as MutationResponse with the client's own Json settings. Text that
         * does not fit that shape makes decoding throw.
         */
        return api.json.decodeFromString(MutationResponse.serializer(), text)
    }

    /** Deletion is offered only to an owner and only for an inactive person. */
    fun canDelete(isOwner: Boolean, isActive: Boolean): Boolean = isOwner && !isActive

    /** Confirm-alert body for an EMPLOYEE — names them and states that it cannot be undone. */
    fun employeeConfirm(name: String): String =
        "Удалить «$name» полностью? Он пропадёт из всех списков, имя и телефон сотрутся. " +
            "Прошлые машины, авансы и зарплата останутся в отчётах как «Удалённый сотрудник». " +
            "Вернуть нельзя"

    /** Confirm-alert body for an ADMINISTRATOR — same irreversible consequence + login revocation. */
    fun adminConfirm(name: String): String =
        "Удалить администратора «$name» полностью? Логин и пароль перестанут работать, " +
            "имя и телефон сотрутся. Вернуть нельзя"

    /** Role badge shown next to a staff member's name: the trimmed role name, or null when it is
     *  blank or «Мойщик». */
    fun roleBadge(roleName: String?): String? {
        // Trimming comes first, so a name of only spaces counts as empty and padded text still
        // matches «Мойщик».
        val r = roleName?.trim()
        return when {
            r.isNullOrEmpty() -> null
            // «Мойщик» gets no badge, and the match is exact and case-sensitive.
            r == "Мойщик" -> null
            else -> r
        }
    }
}
