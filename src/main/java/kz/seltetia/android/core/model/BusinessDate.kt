package kz.seltetia.android.core.model

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import kotlin.text.Regex

/** Business calendar in a fixed UTC+05 zone.  */
object BusinessDate {
    /**
     * A fixed offset, not a region zone, so business days never shift with daylight-saving rules.
     */
    val zone: ZoneId = ZoneOffset.ofHours(5)

    private val ru = Locale("ru")
    private val dayFormatter = DateTimeFormatter.ISO_LOCAL_DATE
    private val titleFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", ru)
    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm", ru)
    private val dateTimeFormatter = DateTimeFormatter.ofPattern("d MMM, HH:mm", ru)

    /** The current business day, shifted by [dayStart] minutes.  */
    fun today(dayStart: Int = 0, now: Instant = Instant.now()): LocalDate =
        businessDay(now, dayStart)

    /** "HH:mm" for a minute-of-day. */
    fun clock(minutes: Int): String = String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60)

    /** Parses "HH:mm" into minutes, or null if malformed. */
    fun minutes(clock: String): Int? {
        // Only zero-padded 00:00 to 23:59 match; "9:30" and "24:00" return null.
        val m = Regex("^([01]\\d|2[0-3]):([0-5]\\d)\$").matchEntire(clock) ?: return null
        val (h, min) = m.destructured
        return h.toInt() * 60 + min.toInt()
    }

    /** Dotted dd.MM ("18.07").  */
    fun dotted(date: LocalDate): String = date.format(dotDateFormatter)
    /**
     * Declared after dotted(), but object initialisation finishes before any call, so it is set
     * when used.
     */
    private val dotDateFormatter = DateTimeFormatter.ofPattern("dd.MM", ru)

    /** "yyyy-MM-dd" for a LocalDate. */
    fun string(date: LocalDate): String = date.format(dayFormatter)

    /** "yyyy-MM-dd" for an Instant, in the business zone. */
    fun string(instant: Instant): String = instant.atZone(zone).toLocalDate().format(dayFormatter)

    /** Parses a "yyyy-MM-dd" key, or null if malformed. */
    fun date(day: String): LocalDate? = try {
        // Also returns null for impossible dates like "2026-02-30", which fail parsing.
        LocalDate.parse(day, dayFormatter)
    } catch (e: DateTimeParseException) {
        null
    }

    /** Long Russian title for a "yyyy-MM-dd" key, falling back to the key itself. */
    fun title(day: String): String = date(day)?.format(titleFormatter) ?: day

    /** Long Russian title of a LocalDate ("24 июл 2026"). */
    fun title(date: LocalDate): String = date.format(titleFormatter)

    /** Russian "HH:mm" of an Instant in the business zone. */
    fun time(instant: Instant): String =
        LocalDateTime.ofInstant(instant, zone).format(timeFormatter)

    /** Russian "d MMM, HH:mm" of an Instant in the business zone. */
    fun dateTime(instant: Instant): String =
        LocalDateTime.ofInstant(instant, zone).format(dateTimeFormatter)

    /** True if both dates fall in the same month of the same year. */
    fun isSameMonth(lhs: LocalDate, rhs: LocalDate): Boolean =
        lhs.year == rhs.year && lhs.month == rhs.month

    /** Converts an absolute instant to the local date-time in the business zone. */
    fun localTime(instant: Instant): LocalDateTime =
        LocalDateTime.ofInstant(instant, zone)

    /** Short "24 июл"; falls back to the raw key. */
    fun shortDay(day: String): String =
        date(day)?.format(shortDayFormatter) ?: day
    /**
     * Dates outside the business zone use no conversion; the LocalDate is formatted as is.
     */
    private val shortDayFormatter = DateTimeFormatter.ofPattern("d MMM", ru)
    fun shortDay(date: LocalDate): String = date.format(shortDayFormatter)

    /** Long "24 июля 2026"; falls back to the raw key. */
    fun long(day: String): String =
        date(day)?.format(longDayFormatter) ?: day
    /**
     * MMMM gives the genitive month name ("июля"), unlike the abbreviated MMM in titles.
     */
    private val longDayFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy", ru)
    fun longDay(date: LocalDate): String = date.format(longDayFormatter)

    /** Long Russian business human date, e.g. "24 июл 2026". */
    fun human(instant: Instant): String =
        instant.atZone(zone).toLocalDate().format(titleFormatter)

    /** Long Russian human date, e.g. "24 июл 2026". */
    fun human(date: LocalDate): String = date.format(titleFormatter)

    /** First day of the week containing [date]; Monday, ISO-8601. */
    fun weekStart(date: LocalDate): LocalDate =
        date.minusDays((date.dayOfWeek.value - 1).toLong())

    /** Inclusive end of a day: the last second before next-day start. */
    fun endOfDay(date: LocalDate): Instant =
        date.plusDays(1).atStartOfDay(zone).minusSeconds(1).toInstant()

    /** First instant of a LocalDate in the business zone. */
    fun startOfDay(date: LocalDate): Instant =
        date.atStartOfDay(zone).toInstant()

    /** Business day in which an instant falls, with the day starting [dayStart] minutes after midnight. */
    fun businessDay(instant: Instant, dayStart: Int = 0): LocalDate =
        instant.minusSeconds(dayStart * 60L).atZone(zone).toLocalDate()

    /** Combines a business date and wall-clock time into an instant in the business zone. */
    fun at(date: LocalDate, clock: String): Instant? {
        // Malformed clock text yields null instead of a midnight instant.
        val minutes = minutes(clock) ?: return null
        // With no daylight saving in a fixed offset, date plus 570 minutes is always exactly 09:30
        // local.
        return date.atStartOfDay(zone).plusMinutes(minutes.toLong()).toInstant()
    }
}
