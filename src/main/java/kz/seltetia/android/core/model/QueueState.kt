package kz.seltetia.android.core.model

/** Состояние элемента очереди; [raw] — хранимое строковое значение. */
enum class QueueState(val raw: String) {
    /**
     * The raw strings are stored values, so renaming them breaks reading existing data.
     */
    LOCAL("local"),

    SYNCING("syncing"),

    SYNCED("synced"),

    FAILED("failed");

    companion object {
        /**
         * Unknown or null stored values give null instead of throwing.
         */
        fun from(raw: String?): QueueState? = entries.firstOrNull { it.raw == raw }
    }
}
