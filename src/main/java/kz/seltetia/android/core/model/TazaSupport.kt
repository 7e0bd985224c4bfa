/*
 * Builds prefilled WhatsApp support texts and wa.me links for them. One message overload starts
 * with a topic greeting and ends with the topic's prompt, so the user continues typing there. The
 * other reports a server connection failure with its code and an optional request number. Both add
 * the wash name, tenant ID and app version only when they are non-empty and join lines with
 * newlines. Each whatsAppUri overload passes its text to uri.
 */
package kz.seltetia.android.core.model

import android.net.Uri

object TazaSupport {
    /**
     * Used as the path of the wa.me link built in uri.
     */
    const val PHONE = "70000000000"

    /**
     * The message code reads only opening and prompt, never title or subtitle.
     */
    enum class Topic(val title: String, val subtitle: String) {
        QUESTION("Задать вопрос", "Ответим в WhatsApp"),
        IDEA("Предложить улучшение", "Чего не хватает в приложении"),
        PROBLEM("Сообщить о проблеме", "Что-то считается или работает не так"),
        ;

        val opening: String
            get() =
                when (this) {
                    QUESTION -> "Здравствуйте! Вопрос по приложению Taza CRM."
                    IDEA -> "Здравствуйте! Есть идея для Taza CRM."
                    PROBLEM -> "Здравствуйте! В Taza CRM что-то работает не так."
                }

        val prompt: String
            get() =
                when (this) {
                    QUESTION -> "Вопрос: "
                    IDEA -> "Что хочется добавить: "
                    PROBLEM -> "Что случилось: "
                }
    }

    fun message(
        topic: Topic,
        washName: String?,
        tenantId: String?,
        appVersion: String?,
    ): String =
        buildList {
            add(topic.opening)
            // Blank lines set the greeting and the prompt apart from the context lines.
            add("")
            if (!washName.isNullOrEmpty()) add("Мойка: $washName")
            if (!tenantId.isNullOrEmpty()) add("ID мойки: $tenantId")
            if (!appVersion.isNullOrEmpty()) add("Версия: $appVersion")
            add("")
            // Each prompt ends in a space, so the user's text follows it on the same last line.
            add(topic.prompt)
        }.joinToString("\n")

    fun whatsAppUri(
        topic: Topic,
        washName: String?,
        tenantId: String?,
        appVersion: String?,
    ): Uri = uri(message(topic, washName, tenantId, appVersion))

    data class Failure(val code: String, val requestId: String? = null)

    fun message(
        failure: Failure?,
        washName: String?,
        tenantId: String?,
        appVersion: String?,
    ): String =
        buildList {
            add("Здравствуйте! В приложении Taza CRM не получается связаться с сервером.")
            // A null failure leaves only the greeting and the context lines, with no blank
            // separators in this variant.
            failure?.let {
                add("Что не работает: ${it.code}")
                if (!it.requestId.isNullOrEmpty()) add("Номер запроса: ${it.requestId}")
            }
            if (!washName.isNullOrEmpty()) add("Мойка: $washName")
            if (!tenantId.isNullOrEmpty()) add("ID мойки: $tenantId")
            if (!appVersion.isNullOrEmpty()) add("Версия: $appVersion")
        }.joinToString("\n")

    fun whatsAppUri(
        failure: Failure?,
        washName: String?,
        tenantId: String?,
        appVersion: String?,
    ): Uri = uri(message(failure, washName, tenantId, appVersion))

    /**
     * appendQueryParameter encodes the text, so Cyrillic, newlines and spaces survive in the link.
     */
    private fun uri(text: String): Uri =
        Uri.parse("https://wa.me/$PHONE").buildUpon().appendQueryParameter("text", text).build()
}
