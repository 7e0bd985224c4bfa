package kz.seltetia.android.feature.home

/** Сессия демо-владельца. */
data class DemoSession(
    val userId: String,
    val tenantId: String,
    val userName: String,
    val tenantName: String,
    val city: String,
    val plan: String,
)
