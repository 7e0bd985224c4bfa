package kz.seltetia.android.feature.home

/**
 * Демо-режим. Отключён: [enable] ничего не меняет, [isEnabled] всегда false,
 * а [summary] бросает исключение.
 */
object DemoData {
    /**
     * Compile-time false, so isEnabled is always false whatever enable receives.
     */
    const val ENABLED: Boolean = false

    val isEnabled: Boolean
        get() = ENABLED

    /** Ничего не делает: демо-режим выключен. */
    fun enable(value: Boolean) {}

    /** Заглушка сессии демо-владельца. */
    fun session(): DemoSession? = null

    /**
     * Reading this property always throws IllegalStateException; callers should check isEnabled
     * first.
     */
    val summary: OwnerSummary
        get() = error("Демо-режим доступен только в отладочной сборке")
}
