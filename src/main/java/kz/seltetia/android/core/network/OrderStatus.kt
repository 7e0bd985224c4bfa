package kz.seltetia.android.core.network

/**
 * Order workflow: accepted → in_progress → ready → paid.
 */
enum class OrderStatus(val raw: String, val title: String) {
    ACCEPTED("accepted", "Принят"),
    IN_PROGRESS("in_progress", "В работе"),
    READY("ready", "Готов"),
    PAID("paid", "Оплачен"),
    UNKNOWN("unknown", "Неизвестно"); // fallback for unrecognised values

    companion object {
        /**
         * UNKNOWN is left out here, so it is only ever produced by the fallback in from.
         */
        val known = listOf(ACCEPTED, IN_PROGRESS, READY, PAID)
        /**
         * Null or any raw value not in known maps to UNKNOWN, so a status the app doesn't
         * recognise never breaks parsing.
         */
        fun from(raw: String?): OrderStatus = known.firstOrNull { it.raw == raw } ?: UNKNOWN
    }

    /** Single next transition only (no skipping). null = terminal/unknown. */
    val next: OrderStatus?
        get() = when (this) {
            ACCEPTED -> IN_PROGRESS
            IN_PROGRESS -> READY
            READY -> PAID
            // These are terminal states, so nextActionTitle is also null for them.
            PAID, UNKNOWN -> null
        }

    private val rank: Int?
        get() = when (this) {
            ACCEPTED -> 0
            IN_PROGRESS -> 1
            READY -> 2
            PAID -> 3
            UNKNOWN -> null
        }

    /** true once the order has reached [step] or beyond. */
    fun reaches(step: OrderStatus): Boolean {
        // UNKNOWN has no rank, so it reaches nothing and nothing counts as reaching it. For
        // example, READY.reaches(IN_PROGRESS) compares 2 >= 1 and is true.
        val m = rank ?: return false
        val r = step.rank ?: return false
        return m >= r
    }

    /** Money editable only while accepted. */
    val canEditMoney: Boolean get() = this == ACCEPTED

    /** Assigned employee editable until ready is reached. */
    val canEditEmployee: Boolean get() = !reaches(READY)

    /** Payment editable until paid, or always for Owner. */
    fun canEditPayment(isOwner: Boolean): Boolean = this != PAID || isOwner

    /** Only paid can be reverted, Owner-only. */
    fun canRevert(isOwner: Boolean): Boolean = this == PAID && isOwner

    /** A worker must be assigned once the order is in_progress or beyond. */
    val needsEmployee: Boolean get() = reaches(IN_PROGRESS)

    /** Russian button label for the single forward action. */
    val nextActionTitle: String?
        get() = when (this) {
            ACCEPTED -> "Начать мойку"
            IN_PROGRESS -> "Готово"
            READY -> "Принять оплату"
            PAID, UNKNOWN -> null
        }
}
