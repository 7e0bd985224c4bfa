package kz.seltetia.android.feature.home

import java.time.LocalDate
import kotlin.math.abs

/** Weekday label for the given date (Monday first). */
fun weekdayLabel(date: LocalDate): String =
  OwnerSummary.weekdayNames[(date.dayOfWeek.value - 1).coerceIn(0, 6)]

/** "+12%" / "−5%" — signed percent with the unicode minus sign for non-positive values. */
fun signedPercent(value: Int): String =
  if (value > 0) "+$value%" else "\u2212${abs(value)}%"
