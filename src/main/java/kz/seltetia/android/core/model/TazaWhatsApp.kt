/*
 * Assembles the car-ready notification as paragraphs joined by blank lines, with asterisks marking
 * WhatsApp bold text. The car line, the employee review request and the 2GIS review link each
 * appear only when their trimmed inputs are non-empty.
 */
package kz.seltetia.android.core.model

/**
 * Текст уведомления «автомобиль готов».
 */
object TazaWhatsApp {
    /**
     * reviewsUrl has no default, so callers must pass it even when they leave reviewUrl and
     * employeeName out.
     */
    fun readyMessage(
        brand: String?,
        plate: String?,
        washName: String,
        reviewUrl: String? = null,
        employeeName: String? = null,
        reviewsUrl: String?,
    ): String {
        // Null or blank parts are dropped, so brand " Toyota " with an empty plate gives "Toyota",
        // and with neither the sentence leaves out the car.
        val carLine =
            listOfNotNull(brand?.trim(), plate?.trim())
                .filter { it.isNotEmpty() }
                .joinToString(" ")

        val parts = mutableListOf("Здравствуйте! 👋")
        parts +=
            if (carLine.isEmpty()) "Ваш автомобиль готов ✅\nМожете забирать его."
            else "Ваш автомобиль *$carLine* готов ✅\nМожете забирать его."
        parts += "Спасибо, что выбрали *${washName.trim()}*! 🚘✨"
        val review = reviewUrl?.trim().orEmpty()
        val employee = employeeName?.trim().orEmpty()
        // The review request needs both a link and an employee name, and either one alone adds
        // nothing.
        if (review.isNotEmpty() && employee.isNotEmpty()) {
            parts +=
                "Оцените, как поработал мойщик *$employee* ⭐\n" +
                    "Это займёт несколько секунд и поможет нам стать лучше."
            parts += "👉 Оценить: $review"
        }
        val reviews = reviewsUrl?.trim().orEmpty()
        if (reviews.isNotEmpty()) {
            parts +=
                "Если вам понравилось качество нашей работы, будем благодарны за вашу оценку и отзыв в *2GIS* ⭐⭐⭐⭐⭐\n" +
                    "Ваш отзыв помогает нам становиться лучше!"
            parts += "📍 Оставить отзыв: $reviews"
        }
        parts += "Будем рады видеть вас снова! 🤝"
        return parts.joinToString("\n\n")
    }
}
