package com.quadelin.kochbuch.data.search

import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.SeasonalIngredient
import com.quadelin.kochbuch.data.text.Markdown
import java.text.Normalizer

/**
 * Fuzzy searching over free-form ingredient lines. Terms and lines are normalized to
 * lowercase ASCII-folded words, and search names are reduced with a small stemmer, so
 * plural and singular forms like "Tomaten" and "1 Dose Tomaten" line up.
 */
object IngredientMatcher {

    enum class Mode { ALL, ANY }

    /**
     * One search term. [names] are all names that count as this term; a term marked
     * [exclude] drops every recipe containing it. [blockers] are words that must not count
     * as a hit for this term, e.g. "erdnussbutter" for a search for "butter".
     */
    data class SearchTerm(
        val label: String,
        val names: List<String>,
        val exclude: Boolean = false,
        val blockers: List<String> = emptyList(),
    ) {
        /**
         * An empty stem is a prefix of every word and would hit unrelated lines, so it is dropped.
         */
        internal val patterns: List<Pattern> =
            names.map { Pattern.of(it) }.filter { it.stem.isNotEmpty() }.distinct()
    }

    data class Match(
        val recipe: Recipe,
        val matched: List<SearchTerm>,
        val missing: List<SearchTerm>,
        /** Line indices where a search term hit. */
        val matchedLines: Set<Int>,
    )

    /**
     * Build searchable terms for the seasonal catalog: one term per ingredient, searching
     * all of its names. [SearchTerm.blockers] are the single-word stems of other catalog
     * ingredients that contain one of this ingredient's stems, so that e.g. "Erdnussbutter"
     * does not count for "Butter".
     */
    fun termsFor(catalog: List<SeasonalIngredient>): Map<String, SearchTerm> {
        /**
         * Only single-word stems are kept, since blockers are checked word by word.
         */
        val stemsById = catalog.associate { item ->
            item.id to item.allNames
                .map { stem(normalize(it)) }
                .filter { it.isNotEmpty() && ' ' !in it }
        }
        return catalog.associate { item ->
            val own = stemsById.getValue(item.id)
            val others = catalog
                .filter { it.id != item.id }
                .flatMap { stemsById.getValue(it.id) }
            // A stem identical to one of this term's own stems is skipped, so two ingredients
            // sharing a name do not block each other; "erdnussbutter" contains "butter" and
            // becomes a blocker.
            val blockers = others.filter { other -> own.any { it != other && other.contains(it) } }
            item.id to SearchTerm(
                label = item.name,
                names = item.allNames,
                blockers = blockers.distinct(),
            )
        }
    }

    fun search(
        recipes: List<Recipe>,
        terms: List<SearchTerm>,
        mode: Mode,
    ): List<Match> {
        val include = terms.filter { !it.exclude }
        val exclude = terms.filter { it.exclude }
        // With no terms at all nothing is returned rather than every recipe.
        if (include.isEmpty() && exclude.isEmpty()) return emptyList()
        return recipes.mapNotNull { recipe ->
            val lines = recipe.ingredients.map { if (Markdown.isHeading(it)) "" else normalize(it) }
            // A recipe containing an excluded term is out of the running entirely.
            if (exclude.any { term -> lines.any { matches(term, it) } }) return@mapNotNull null
            val matchedLines = mutableSetOf<Int>()
            val matched = include.filter { term ->
                val hits = lines.indices.filter { matches(term, lines[it]) }
                matchedLines.addAll(hits)
                hits.isNotEmpty()
            }
            // With only exclusions, every recipe that survived the exclusion check matches.
            val ok = include.isEmpty() || when (mode) {
                Mode.ALL -> matched.size == include.size
                Mode.ANY -> matched.isNotEmpty()
            }
            if (!ok) null
            else Match(recipe, matched, include - matched.toSet(), matchedLines)
        }.sortedWith(
            compareByDescending<Match> { it.matched.size }
                .thenBy { it.recipe.ingredients.count { i -> !Markdown.isHeading(i) } - it.matchedLines.size }
                .thenBy { it.recipe.name.lowercase() },
        )
    }

    /** True if [line] is (or contains) the searched ingredient and not shadowed by a blocker. */
    fun matches(line: String, term: SearchTerm): Boolean = matches(term, normalize(line))

    private fun matches(term: SearchTerm, normalizedLine: String): Boolean {
        // Words containing a blocker are masked out so they cannot match the term.
        val line = if (term.blockers.isEmpty()) normalizedLine else
            WORD.replace(normalizedLine) { m ->
                if (term.blockers.any { m.value.contains(it) }) "_" else m.value
            }
        return term.patterns.any { it.matches(line) }
    }

    /** A searched ingredient in matchable form: the stem plus whether the whole word must be it. */
    data class Pattern(val stem: String, val wholeWord: Boolean) {

        fun matches(line: String): Boolean = when {
            ' ' in stem -> line.contains(stem) // multi-word phrases stay literal
            !wholeWord -> WORD.findAll(line).any { m ->
                m.value.startsWith(stem) || PLURAL_SUFFIXES_WITH_EMPTY.any { m.value.endsWith(stem + it) }
            }
            else -> WORD.findAll(line).any { m ->
                m.value == stem ||
                    IngredientMatcher.stem(m.value) == stem ||
                    (m.value.startsWith(stem) &&
                        m.value.substring(stem.length) in PLURAL_SUFFIXES)
            }
        }

        companion object {
            fun of(name: String): Pattern {
                val normalized = normalize(name)
                val s = stem(normalized)
                // Stems under five letters must match a whole word, its stem, or the stem plus a
                // plural suffix; longer stems may also sit at the end of a compound, so "tomat"
                // hits "dosentomaten".
                return Pattern(s, wholeWord = s.length < 5 && ' ' !in normalized)
            }
        }
    }

    fun normalize(text: String): String = text.lowercase()
        .replace("ß", "ss")
        .replace("ä", "a").replace("ö", "o").replace("ü", "u") // folded before accents
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace(MARKS, "")
        .replace(Regex("[^a-z0-9 ]+"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()

    private val WORD = Regex("[a-z]+")
    private val PLURAL_SUFFIXES = setOf("e", "n", "en", "er", "s", "es")
    private val PLURAL_SUFFIXES_WITH_EMPTY = PLURAL_SUFFIXES + ""

    // Deliberately small stemmer. Words shorter than five letters stay untouched.
    internal fun stem(word: String): String {
        if (word.length < 5) return word
        // Longer suffixes come first so "en" wins over "n" and "e"; at least four letters always
        // remain. "tomaten" and "tomate" both give "tomat", "tomatoes" gives "tomato", "berries"
        // gives "berry".
        for (suffix in listOf("oes", "ies", "en", "es", "er", "n", "e", "s")) {
            if (word.endsWith(suffix) && word.length - suffix.length >= 4) {
                return when (suffix) {
                    "oes" -> word.dropLast(2)                  // tomatoes → tomato
                    "ies" -> word.dropLast(3) + "y"            // berries  → berry
                    else -> word.dropLast(suffix.length)
                }
            }
        }
        return word
    }

    private val MARKS = "\\p{Mn}+".toRegex()
}
