/*
 * Turns a tenant's status into a display label and a TazaTone, both chosen by the status and, for
 * Trial and Expiring, by daysLeft.
 */
package kz.seltetia.android.feature.platform

import kz.seltetia.android.core.designsystem.TazaTone

object PlatformStatusText {
    fun title(tenant: PlatformTenant): String = when (val s = tenant.status) {
        // A null daysLeft drops the count: Trial with 5 gives "Пробный · 5 дн.", with null just
        // "Пробный".
        PlatformStatus.Trial -> tenant.daysLeft?.let { "Пробный · $it дн." } ?: "Пробный"
        PlatformStatus.Pending -> "Номер не подтверждён"
        PlatformStatus.Active -> "Платит"
        PlatformStatus.Expiring -> tenant.daysLeft?.let { "Кончается · $it дн." } ?: "Кончается"
        PlatformStatus.Expired -> "Не оплачено"
        PlatformStatus.Trashed -> "В корзине"
        PlatformStatus.Disabled -> "Выключена"
        is PlatformStatus.Unknown -> s.value
    }

    fun tone(tenant: PlatformTenant): TazaTone = when (tenant.status) {
        // A null daysLeft counts as 99, so it stays Accent; Warning starts at 3 days or fewer,
        // including 0 or negative values.
        PlatformStatus.Trial -> if ((tenant.daysLeft ?: 99) <= 3) TazaTone.Warning else TazaTone.Accent
        PlatformStatus.Pending -> TazaTone.Warning
        PlatformStatus.Active -> TazaTone.Neutral
        PlatformStatus.Expiring -> TazaTone.Warning
        PlatformStatus.Expired, PlatformStatus.Disabled -> TazaTone.Danger
        PlatformStatus.Trashed -> TazaTone.Neutral
        is PlatformStatus.Unknown -> TazaTone.Neutral
    }
}
