package kz.seltetia.android.core.model

import java.util.UUID

/** Равен ли UUID идентификатору из строки; неразборчивая строка или null — не равны. */
fun UUID.matches(raw: String?): Boolean = raw?.let { runCatching { UUID.fromString(it) }.getOrNull() } == this

/**
 * Any text that UUID.fromString rejects yields null instead of an exception.
 */
fun String.toUuidOrNull(): UUID? = runCatching { UUID.fromString(this) }.getOrNull()

/**
 * Цена с клавиатуры — целое, допускаем разделители тысяч и валюту.
 * `null` — если введено слово: лучше отклонить, чем молча записать 0.
 */
fun parseMoney(text: String): Long? {
    val raw = text.trim()
    if (raw.isEmpty()) return null
    return when {
        // Only digits, spaces, no-break spaces and the tenge sign pass; "1 500 ₸" gives 1500,
        // while "1.5" or "abc" give null.
        raw.all { it.isDigit() || it.isWhitespace() || it == '\u00A0' || it == '₸' } ->
            raw.filter { it.isDigit() }.takeIf { it.isNotEmpty() }?.toLongOrNull()
        else -> null
    }
}

/** Пустая или из одних пробелов строка → null, иначе обрезанная строка. */
fun String.nilIfBlank(): String? = trim().takeIf { it.isNotEmpty() }

/** «машина/машины/машин»: выбирает форму по числу. */
fun ruPlural(n: Int, one: String, few: String, many: String): String {
    val m = kotlin.math.abs(n) % 100
    // Teens take the "many" form: 11, 112 and 114 give "машин", while 21 gives "машина".
    if (m in 11..14) return many
    return when (m % 10) {
        1 -> one
        2, 3, 4 -> few
        else -> many
    }
}

fun cars(n: Int): String = "$n " + ruPlural(n, "машина", "машины", "машин")
