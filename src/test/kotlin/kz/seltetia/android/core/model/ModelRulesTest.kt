/*
 * Pins the pure rules of the model layer with fixed inputs and expected outputs, with no Android,
 * no backend and no shared state, so each assertion is a worked example of one function.
 */
package kz.seltetia.android.core.model

import java.time.Instant
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: business calendar, periods, phones, money, discounts, retry backoff. */
class ModelRulesTest {

    @Test
    fun businessDayStartsAfterDayStartMinutes() {
        // 04:30 local (UTC+5) on 24 July belongs to 23 July when the day starts at 06:00.
        val early = Instant.parse("2026-07-23T23:30:00Z")
        assertEquals(LocalDate.of(2026, 7, 23), BusinessDate.businessDay(early, 360))
        assertEquals(LocalDate.of(2026, 7, 24), BusinessDate.businessDay(early, 0))
        // Minutes since midnight: 9 × 60 + 30 = 570. The hour needs two digits and must fall in
        // 0–23, so "9:30" and "24:00" both give null.
        assertEquals(570, BusinessDate.minutes("09:30"))
        assertNull(BusinessDate.minutes("9:30"))
        assertNull(BusinessDate.minutes("24:00"))
        // 09:30 local time on 24 July at UTC+5 is 04:30 UTC on the same day.
        assertEquals(Instant.parse("2026-07-24T04:30:00Z"), BusinessDate.at(LocalDate.of(2026, 7, 24), "09:30"))
        // An impossible date such as 30 February gives null instead of rolling over into March.
        assertNull(BusinessDate.date("2026-02-30"))
    }

    @Test
    fun periodsConvertBetweenDaysAndHours() {
        val month = Period.month(LocalDate.of(2024, 2, 10))
        // 2024 is a leap year, so February ends on the 29th.
        assertEquals(Period("2024-02-01", "2024-02-29"), month)
        assertTrue(month.isCalendarMonth)

        val timed = Period("2024-03-30", "2024-03-31").timed(360)
        // With a 06:00 day start, the last business day, 31 March, runs until 06:00 on 1 April, so
        // the end date moves forward one day and both times become 06:00; untimed reverses this.
        assertEquals(Period("2024-03-30", "2024-04-01", "06:00", "06:00"), timed)
        assertEquals(mapOf("from" to "2024-03-30", "to" to "2024-04-01", "fromTime" to "06:00", "toTime" to "06:00"), timed.query)
        assertEquals(Period("2024-03-30", "2024-03-31"), timed.untimed(360))

        assertFalse(Period("2024-03-02", "2024-03-01").isValid)
        // Within a single day, a to-time earlier than the from-time is invalid, just as a to-date
        // before the from-date is.
        assertFalse(Period("2024-03-01", "2024-03-01", "10:00", "09:00").isValid)
        assertTrue(Period("2024-03-01", "2024-03-01", "09:00", "10:00").isValid)
    }

    @Test
    fun phonesNormaliseAndFormat() {
        // Non-digits are dropped and a leading 8 becomes 7; ten bare digits get the 7 prepended;
        // too few digits give null.
        assertEquals("+77051234567", TazaPhone.normalize("8 (705) 123-45-67"))
        assertEquals("+77051234567", TazaPhone.normalize("7051234567"))
        assertNull(TazaPhone.normalize("12345"))
        assertEquals("+7 705 123 45 67", TazaPhone.format("87051234567"))
        assertEquals("bad", TazaPhone.format("bad"))
        assertEquals("+7 705 12", TazaPhone.formatInput("+770512"))
        assertEquals("", TazaPhone.formatInput("abc"))
        // A bare +7 prefix counts as nothing typed yet and is not flagged, while a partly typed
        // number is flagged.
        assertFalse(TazaPhone.inputInvalid(" +7 "))
        assertTrue(TazaPhone.inputInvalid("+7 705"))
    }

    @Test
    fun moneyAndPercentText() {
        // Thousands are separated by no-break spaces, the tenge sign follows the number, and a
        // negative sum uses the minus-sign character rather than a hyphen.
        assertEquals("1\u00A0234\u00A0567 ₸", MoneyText.format(1_234_567))
        assertEquals("−500 ₸", MoneyText.format(-500))
        // Values are in basis points, so 1250 is 12.50 %, printed with a decimal comma and
        // trailing zeros dropped; 1500 prints as 15.
        assertEquals("12,5", BasisPoints.format(1250))
        assertEquals("12,05", BasisPoints.format(1205))
        assertEquals("15", BasisPoints.format(1500))
        assertEquals(1250, BasisPoints.parsePercent("12,5%"))
        assertEquals(1205, BasisPoints.parsePercent(" 12.05 "))
        // Either a comma or a dot is accepted, with surrounding spaces and a percent sign;
        // negatives, more than two decimals and anything above 100 % are refused.
        assertNull(BasisPoints.parsePercent("-5"))
        assertNull(BasisPoints.parsePercent("12,345"))
        assertNull(BasisPoints.parsePercent("101"))
    }

    @Test
    fun discountsRoundHalfUpAndNeverExceedTheSubtotal() {
        // 15 % of 12 345 is 1 851.75, rounded half up to 1 852; a fixed 5 000 off a 3 000 subtotal
        // is capped at 3 000.
        assertEquals(1_852L, TazaPricing.discountAmount(12_345, TazaDiscountKind.PERCENT, 1_500))
        assertEquals(3_000L, TazaPricing.discountAmount(3_000, TazaDiscountKind.AMOUNT, 5_000))
        assertEquals(0L, TazaPricing.discountAmount(3_000, TazaDiscountKind.NONE, 5_000))
        assertEquals(2_500L, TazaPricing.orderTotal(3_000, TazaDiscountKind.AMOUNT, 500))
        assertEquals(0L, TazaPricing.orderTotal(3_000, isRewash = true))
    }

    @Test
    fun syncRetriesBackOffExponentiallyUpTo256Seconds() {
        // The delay is 2^n seconds for attempt n and stops growing at 2^8 = 256 from the eighth
        // attempt on; attempt 0 gets the same 2 seconds as attempt 1.
        assertEquals(listOf(2L, 4L, 8L, 16L, 32L, 64L, 128L, 256L, 256L), (1..9).map(QueueRetryPolicy::delaySeconds))
        assertEquals(2L, QueueRetryPolicy.delaySeconds(0))
        // A retry is due when its time is at or before now; a missing retry time is never due.
        assertTrue(QueueRetryPolicy.isDue(1_000, nowMillis = 1_000))
        assertFalse(QueueRetryPolicy.isDue(1_001, nowMillis = 1_000))
        assertFalse(QueueRetryPolicy.isDue(null))
    }
}
