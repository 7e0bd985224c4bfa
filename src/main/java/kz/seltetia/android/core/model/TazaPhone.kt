package kz.seltetia.android.core.model

import android.content.Intent
import android.net.Uri

/**
 * `TazaPhone` — нормализация, формат и намерения действий телефона.
 * Эталон телефона — +7XXXXXXXXXX.
 */
object TazaPhone {

    /** Сообщение об ошибке для номера, который не удалось нормализовать. */
    const val INPUT_INVALID_MESSAGE = "Неверный формат номера — нужно 10 цифр после +7"

    /**
     * Привести к '+7XXXXXXXXXX' или null, если это не даёт ровно 10
     * национальных цифр. Принимает '+7 (705) 123-45-67', '87051234567'
     * или голое 10-значное национальное значение.
     */
    fun normalize(raw: String?): String? {
        raw ?: return null
        val digits = buildString { raw.forEach { if (it.isDigit()) append(it) } }
        return when {
            // На 11-значных ведущая 8 или 7 — префикс страны, заменяется на '+7'.
            digits.length == 11 && (digits.first() == '8' || digits.first() == '7') ->
                "+7" + digits.drop(1)
            digits.length == 10 -> "+7$digits"
            else -> null
        }
    }

    /**
     * Отрендерить как '+7 705 123 45 67'. Возвращает исходник как
     * есть, если это не нормализуется — так невалидный ввод всё ещё
     * виден, а не молча мутируется.
     */
    fun format(phone: String): String {
        val n = normalize(phone) ?: return phone
        val d = n.filter(Char::isDigit)
        // Anything other than 11 digits is returned unchanged.
        if (d.length != 11) return phone
        // The 10 national digits are split 3-3-2-2.
        val r = d.drop(1) // лишаем ведущий 7 кода страны
        return "+7 ${r.substring(0, 3)} ${r.substring(3, 6)} ${r.substring(6, 8)} ${r.substring(8, 10)}"
    }

    /** Голые цифры для ссылок — '77051234567'. */
    fun digits(phone: String): String {
        // Unnormalizable input still has its digits stripped out, so links may hold malformed
        // numbers.
        val n = normalize(phone) ?: phone
        return n.filter(Char::isDigit)
    }

    /**
     * Отформатировать ввод маски по мере печати: берёт цифры, убирает
     * ведущий префикс страны, оставляет максимум 10 национальных цифр
     * и рендерит '+7 DDD DDD DD DD'. Ввод без цифр даёт пустую строку.
     */
    fun formatInput(raw: String): String {
        var digits = buildString { raw.forEach { if (it.isDigit()) append(it) } }
        // Убираем ведущий префикс страны: явное '+7', ведущую 8
        // или ведущую 7 при более чем 10 цифрах.
        if (raw.trim().startsWith("+7")) {
            // For an explicit +7, only the 7 is dropped, because the plus is not a digit.
            digits = digits.drop(1)
        } else if (digits.startsWith("8") || (digits.startsWith("7") && digits.length > 10)) {
            digits = digits.drop(1)
        }
        val n = digits.take(10)
        if (n.isEmpty()) return ""
        val a = n.take(3)
        val b = n.drop(3).take(3)
        val c = n.drop(6).take(2)
        val d = n.drop(8).take(2)
        // Empty groups are dropped so partial input has no trailing spaces, e.g. "705" gives "+7
        // 705".
        return listOf("+7", a, b, c, d).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /**
     * Непустой ввод, который не нормализуется. Обрезаем перед
     * проверкой, чтобы пробелы и одинокий префикс '+7' не считались
     * «неверными».
     */
    fun inputInvalid(value: String): Boolean {
        val trimmed = value.trim()
        // A lone "+7" is what the input mask shows when empty, so it is not reported as invalid.
        return trimmed.isNotEmpty() && trimmed != "+7" && normalize(value) == null
    }

    /** Интент набора номера `ACTION_DIAL`. */
    fun callIntent(phone: String): Intent =
        Intent(Intent.ACTION_DIAL, Uri.parse("tel:+${digits(phone)}"))

    /** Ссылка wa.me на чат WhatsApp, опционально с текстом сообщения. */
    fun whatsAppIntent(phone: String, text: String? = null): Intent {
        val b = Uri.parse("https://wa.me/${digits(phone)}").buildUpon()
        // appendQueryParameter encodes the text, so spaces and Cyrillic survive in the link.
        if (text != null) b.appendQueryParameter("text", text)
        return Intent(Intent.ACTION_VIEW, b.build())
    }
}
