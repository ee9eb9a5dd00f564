package com.quadelin.kochbuch.data.search

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Rewrites a leading numeric quantity in an ingredient line so a recipe can be
 * scaled by a factor. Purely textual — leaves the line's own
 * formatting (units, names) untouched:
 *
 *     scale("250 g Mehl", 2.0)  -> "500 g Mehl"
 *     scale("½ Stange Lauch", 2.0) -> "1 Stange Lauch"
 *     scale("1-2 Esslöffel Öl", 3.0) -> "3–6 Esslöffel Öl"
 *     scale("Salz nach Geschmack", 2.0) -> unchanged (no leading quantity)
 *
 * Handles leading integers, decimals, simple fractions ("1/2"), mixed numbers
 * ("1 1/2") and unicode fraction glyphs (½ ⅓ ¼…). A range keeps both bounds.
 */
object IngredientScaler {

    // One number: "1 1/2" | "1/2" | "½" | "1½" | "250" | "1,5"
    private const val NUM =
        "(?:\\d+\\s+\\d+/\\d+|\\d+/\\d+|\\d*\\s?[½⅓⅔¼¾⅕⅛]|\\d+(?:[.,]\\d+)?)"

    /**
     * Parsing accepts all seven glyphs, but format only ever emits ¼, ⅓, ½, ⅔ and ¾.
     */
    private val unicodeFractions = mapOf(
        '½' to 0.5, '⅓' to 1.0 / 3, '⅔' to 2.0 / 3,
        '¼' to 0.25, '¾' to 0.75, '⅕' to 0.2, '⅛' to 0.125,
    )

    // A leading number, optionally followed by a range bound ("1-2 Esslöffel").
    private val leading = Regex(
        "^\\s*($NUM)(?:\\s*[-–]\\s*($NUM))?",
    )

    /** Scale the leading quantity of [line] by [factor]; unchanged if none. */
    fun scale(line: String, factor: Double): String {
        // A factor of 1 returns the line untouched, so spellings like "1,5" or "1/2" are not
        // re-rendered by format.
        if (abs(factor - 1.0) < 1e-9) return line
        val m = leading.find(line) ?: return line
        val a = parse(m.groupValues[1]) ?: return line
        val b = m.groupValues[2].takeIf { it.isNotEmpty() }?.let { parse(it) }
        val scaled = buildString {
            append(format(a * factor))
            if (b != null) append("–").append(format(b * factor))
        }
        // Everything after the matched quantity or range is kept verbatim. Leading whitespace
        // taken by the match is not restored.
        return scaled + line.substring(m.range.last + 1)
    }

    /** Parse the leading quantity of [line] as (value, value2-or-null, rest). */
    fun leadingQuantity(line: String): Triple<Double, Double?, String>? {
        val m = leading.find(line) ?: return null
        val a = parse(m.groupValues[1]) ?: return null
        val b = m.groupValues[2].takeIf { it.isNotEmpty() }?.let { parse(it) }
        return Triple(a, b, line.substring(m.range.last + 1))
    }

    internal fun parse(s: String): Double? {
        val t = s.trim()
        // Unicode fraction glyph, glued to an optional leading int ("1½", "½").
        t.lastOrNull()?.let { c ->
            if (unicodeFractions.containsKey(c)) {
                // An empty prefix counts as 0, so "½" gives 0.5 and "1½" gives 1.5.
                val whole = t.dropLast(1).trim().toIntOrNull() ?: 0
                return whole + unicodeFractions.getValue(c)
            }
        }
        // Mixed number "1 1/2"
        val parts = t.split(Regex("\\s+"))
        if (parts.size == 2) {
            // For a mixed number, "1 1/2" gives 1 + 0.5 = 1.5.
            return parse(parts[0])?.let { w -> parse(parts[1])?.let { w + it } }
        }
        // Simple fraction "1/2"
        if ('/' in t) {
            val (n, d) = t.split('/').map { it.toDoubleOrNull() ?: return null }
            // A zero denominator yields null, so scale leaves the line unchanged.
            return if (d != 0.0) n / d else null
        }
        return t.replace(',', '.').toDoubleOrNull()
    }

    /** Render a quantity nicely: ½/⅓/¼ for neat fractions, else 1 decimal
     *  (trailing ".0" dropped — and rounded for large values). */
    internal fun format(v: Double): String {
        val whole = v.toInt()
        val frac = v - whole
        if (v < 10) {
            for ((sym, target) in listOf("¼" to 0.25, "⅓" to 1.0 / 3, "½" to 0.5, "⅔" to 2.0 / 3, "¾" to 0.75)) {
                // The tolerance is 0.04, so 0.33 renders as "⅓" and 1.5 as "1 ½".
                if (abs(frac - target) < 0.04) {
                    return if (whole == 0) sym else "$whole $sym"
                }
            }
        }
        // From 10 up, 12.3 renders as "12". Below 10, only a fraction under 0.04 truncates.
        if (frac < 0.04 || (v >= 10 && frac < 0.5)) {
            return if (v >= 10) v.roundToInt().toString() else whole.toString()
        }
        if (frac > 0.96) return (whole + 1).toString()
        // A large value: round it rather than showing a distracting ",0".
        if (v >= 10) return v.roundToInt().toString()
        // The decimal separator follows the default locale, so both suffixes are stripped; 1.6
        // renders as "1.6" or "1,6".
        return String.format("%.1f", v).removeSuffix(",0").removeSuffix(".0")
    }

}
