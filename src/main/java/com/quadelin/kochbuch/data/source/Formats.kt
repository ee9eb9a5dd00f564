package com.quadelin.kochbuch.data.source

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField

/**
 * Trims [url] (and trailing slashes when [trimSlash]), lowercases an existing http/https scheme,
 * and prefixes "https://" when no scheme is present.
 */
fun normalizeUrl(url: String, trimSlash: Boolean = true): String {
    // Slashes are trimmed after whitespace, so " example.org/ " becomes "example.org" before the
    // scheme check.
    val t = if (trimSlash) url.trim().trimEnd('/') else url.trim()
    val m = scheme.find(t)
    return if (m != null) "${m.groupValues[1].lowercase()}://${t.substring(m.range.last + 1)}"
    else "https://$t"
}

private val scheme = Regex("^(https?)://", RegexOption.IGNORE_CASE)

/** Parse an ISO-8601 duration like "PT1H30M" into minutes, or null if blank/invalid/zero. */
fun parseIsoDurationMinutes(value: String?): Int? {
    val v = value?.trim().orEmpty()
    if (v.isEmpty()) return null
    // matchEntire requires the whole string to match. A bare "P" matches with every group empty,
    // totals 0 and yields null.
    val m = isoDuration.matchEntire(v) ?: return null
    val days = m.groupValues[1].toIntOrNull() ?: 0
    val h = m.groupValues[2].toIntOrNull() ?: 0
    val min = m.groupValues[3].toIntOrNull() ?: 0
    // The seconds group is ignored, so "PT90S" gives 0 and then null. For example, "P1DT2H30M"
    // gives 1440 + 120 + 30 = 1650.
    val total = days * 24 * 60 + h * 60 + min
    return total.takeIf { it > 0 }
}

/**
 * For example, 90 gives "PT1H30M0S", which parseIsoDurationMinutes reads back as 90.
 */
fun formatIsoDuration(minutes: Int): String = "PT${minutes / 60}H${minutes % 60}M0S"

private val isoDuration = Regex(
    "P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?",
    RegexOption.IGNORE_CASE,
)

/**
 * Parse a date string, producing epoch milliseconds (UTC instant). Handles:
 *  - ISO-8601 with offset/Z, with or without fractional seconds, and with or
 *    without a colon in the offset (e.g. "+0000", "+00:00")
 *  - plain ISO-8601 local date-time (assumed system zone)
 *  - numeric epoch seconds or epoch millis (as a string)
 * Returns null if the value is blank or unparseable.
 */
fun parseDate(value: String?): Long? {
    val v = value?.trim().orEmpty()
    if (v.isEmpty()) return null

    // Numeric epoch: values below 10^10 are taken as seconds, the rest as millis.
    v.toLongOrNull()?.let { n -> return if (n < 10_000_000_000L) n * 1000L else n }

    // runCatching is inline, so each return exits parseDate directly. A parse failure falls
    // through to the next format, and the order sets which reading wins.
    runCatching { return OffsetDateTime.parse(v).toInstant().toEpochMilli() }
    runCatching { return OffsetDateTime.parse(v, offsetNoColon).toInstant().toEpochMilli() }
    runCatching { return Instant.parse(v).toEpochMilli() }
    runCatching {
        // This accepts a space between the date and time. The value has no offset, so the device
        // zone decides the instant.
        return LocalDateTime.parse(v.replace(' ', 'T'))
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }
    return null
}

/** Offset-aware formatter that accepts "+0000" (no colon) and fractional secs. */
private val offsetNoColon = DateTimeFormatterBuilder()
    .appendPattern("yyyy-MM-dd'T'HH:mm:ss")
    .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
    .appendPattern("xx")
    .toFormatter()
