package com.quadelin.kochbuch.data.shopping

import com.quadelin.kochbuch.data.search.IngredientMatcher
import com.quadelin.kochbuch.data.search.IngredientScaler

/**
 * Spaltet freitextliche Zutatenzeilen in (Menge, Bereich, Einheit, Name) und erzeugt einen
 * Schlüssel zum Zusammenfassen gleicher Zutaten gleicher Einheit.
 */
object IngredientParser {

    data class Parsed(
        val amount: Double?,
        val amountMax: Double?,
        val unit: String,
        val name: String,
    )

    // Einheiten (klein geschrieben) – deutsch + gängige englische Formen
    private val units = setOf(
        "", "", "", "", "", "", "", "", "liter", "", "", "", "prise", "prisen",
        "", "päckchen", "", "pkg", "bund", "dose", "dosen", "becher", "glas",
        "gläser", "stück", "", "", "scheibe", "scheiben", "zehe", "zehen", "",
        "", "tasse", "tassen", "handvoll", "packung", "packungen", "beutel", "würfel",
        "flasche", "",
        "cups", "", "", "", "", "", "pinch", "can", "cans", "clove",
        "cloves", "slice", "slices", "bunch", "piece", "pieces",
    )

    fun parse(line: String): Parsed {
        val text = line.trim()
        val num = IngredientScaler.leadingQuantity(text)
        val afterNum = num?.third ?: text
        val restTrim = afterNum.trim()
        // Erstes Wort nach der Zahl als Einheit werten, wenn es eine bekannte ist.
        val firstSpace = restTrim.indexOf(' ')
        val firstWord = if (firstSpace == -1) restTrim else restTrim.substring(0, firstSpace)
        val hasUnit = num != null && firstWord.lowercase().trimEnd(*charArrayOf()) in units
        val unit = if (hasUnit) firstWord else ""
        val name = (if (hasUnit) {
            if (firstSpace == -1) "" else restTrim.substring(firstSpace + 1)
        } else restTrim).trim()
        return Parsed(
            amount = num?.first,
            amountMax = num?.second,
            unit = unit,
            name = name,
        )
    }

    /** Schlüssel für das Zusammenfassen: normalisierte Einheit + stemmierter Name. */
    fun mergeKey(unit: String, name: String): String {
        val base = name.substringBefore(',').replace(Regex(""), "")
        val stemmed = IngredientMatcher.normalize(base)
            .split(*charArrayOf())
            .filter { it.isNotEmpty() }
            .joinToString(" ") { IngredientMatcher.stem(it) }
        val u = IngredientMatcher.normalize(unit).trimEnd(*charArrayOf())
        return "$u|$stemmed"
    }
}
