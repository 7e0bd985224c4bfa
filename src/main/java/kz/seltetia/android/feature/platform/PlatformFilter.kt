package kz.seltetia.android.feature.platform

/**
 * Tenant list filter; each entry carries its display title.
 */
enum class PlatformFilter(val title: String) {
    ALL("Все"),
    ATTENTION("Звонить"),
    PENDING("Не подтверждён"),
    LEAVING("Уходит"),
    TRIAL("Пробный"),
    EXPIRING("Кончается"),
    PAYING("Платят"),
    EXPIRED("Не оплачено"),
    DISABLED("Выключены"),
    TRASHED("Корзина");

    fun matches(tenant: PlatformTenant): Boolean {
        // Non-trash filters exclude trashed rows (they live only under TRASHED).
        if (this != TRASHED && tenant.inTrash) return false
        return when (this) {
            ALL -> true
            // ATTENTION and LEAVING test flags, not status, so such tenants also match a status
            // filter.
            ATTENTION -> tenant.needsCall
            PENDING -> tenant.status == PlatformStatus.Pending
            LEAVING -> tenant.isLeaving
            TRIAL -> tenant.status == PlatformStatus.Trial
            EXPIRING -> tenant.status == PlatformStatus.Expiring
            // Expiring tenants also count as paying, so they appear under both PAYING and
            // EXPIRING.
            PAYING -> tenant.status == PlatformStatus.Active || tenant.status == PlatformStatus.Expiring
            EXPIRED -> tenant.status == PlatformStatus.Expired
            DISABLED -> tenant.status == PlatformStatus.Disabled
            TRASHED -> tenant.inTrash
        }
    }

    /**
     * Options keep declaration order. For example, inTrash 3 labels TRASHED "Корзина · 3", while 0
     * or less shows the plain title.
     */
    companion object {
        /** All filters with their labels; TRASHED gets a count suffix when the count is positive. */
        fun options(inTrash: Int): List<Pair<PlatformFilter, String>> =
            entries.map { filter ->
                val label = if (filter == TRASHED && inTrash > 0) "${filter.title} · $inTrash" else filter.title
                filter to label
            }
    }
}
