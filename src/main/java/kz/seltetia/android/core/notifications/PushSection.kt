package kz.seltetia.android.core.notifications

/** Раздел приложения, который открывает нажатие на push (ключ `section` в данных сообщения). */
enum class PushSection {
    SHIFT,
    REPORT;

    /**
     * Compares against the enum name ignoring case, so "Shift" and "SHIFT" also match.
     */
    companion object {
        /** "shift" / "report"; всё прочее, как и отсутствие ключа, – null. */
        fun parse(raw: String?): PushSection? = entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
    }
}
