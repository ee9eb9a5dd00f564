/*
 * Turns a schema.org Recipe JSON-LD tree into a Recipe model and holds no state. Callers first
 * locate the recipe node with findRecipe, which searches arrays, "@graph" and "mainEntity", then
 * pass that node to toRecipe. toRecipe runs each field through a small normaliser. List fields go
 * through stringList, instructionList or splitKeywords, which accept arrays or single strings and
 * drop blank entries. Free text goes through text or multilineText, and both decode entities with
 * entities.
 */
package com.quadelin.kochbuch.data.source

import com.quadelin.kochbuch.data.model.Recipe
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Maps a schema.org/Recipe JSON-LD object onto a [Recipe].
 *
 * Handles the string/array/object duality of recipeInstructions and image
 * (including HowToSection groups), ISO-8601 durations, and HTML cleanup.
 */
object SchemaOrg {

    fun toRecipe(o: JsonObject, id: String = ""): Recipe {
        // The first category becomes the category and the rest join the keywords, deduplicated
        // case-insensitively with the first spelling kept. For example, categories "Dessert, Cake"
        // and keywords "cake" give category "Dessert" and keywords ["cake"].
        val categories = splitKeywords(o["recipeCategory"])
        return Recipe(
            id = id,
            name = text(o.string("name")),
            description = multilineText(o.string("description")),
            imageUrl = image(o["image"]),
            category = categories.firstOrNull().orEmpty(),
            keywords = (splitKeywords(o["keywords"]) + categories.drop(1))
                .distinctBy { it.lowercase() },
            servings = servings(o["recipeYield"]),
            prepTimeMinutes = parseIsoDurationMinutes(o.string("prepTime")),
            cookTimeMinutes = parseIsoDurationMinutes(o.string("cookTime")),
            totalTimeMinutes = parseIsoDurationMinutes(o.string("totalTime")),
            ingredients = stringList(o["recipeIngredient"] ?: o["ingredients"]).map { text(it) },
            instructions = instructionList(o["recipeInstructions"]).map { text(it) },
            tools = stringList(o["tool"]).map { text(it) },
            sourceUrl = o.string("url").orEmpty(),
            dateCreated = parseDate(o.string("dateCreated") ?: o.string("datePublished")),
            dateModified = parseDate(o.string("dateModified")),
        )
    }

    /**
     * Depth-first search for the Recipe node in a parsed page: accepts a bare
     * object/array, unwraps "@graph" and "mainEntity".
     */
    fun findRecipe(e: JsonElement?): JsonObject? = when (e) {
        is JsonArray -> e.firstNotNullOfOrNull { findRecipe(it) }
        is JsonObject -> when {
            // The type is checked before descending, so a Recipe node that also carries "@graph"
            // is returned itself. "@graph" is searched before "mainEntity", and in arrays the
            // first match wins.
            isRecipe(e["@type"]) -> e
            else -> findRecipe(e["@graph"]) ?: findRecipe(e["mainEntity"])
        }
        else -> null
    }

    private fun isRecipe(type: JsonElement?): Boolean = when (type) {
        is JsonPrimitive -> type.contentOrNull.equals("Recipe", ignoreCase = true)
        is JsonArray -> type.any { isRecipe(it) }
        else -> false
    }

    /**
     * Returns null for a missing key and for object or array values.
     */
    fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Entries arrive as an array of strings or objects, or as a single
     * string with one entry per line.
     */
    fun stringList(e: JsonElement?): List<String> {
        // Objects contribute "name", falling back to "text". Nested arrays and objects with
        // neither key are dropped, and a lone string is split at line breaks.
        val raw = when (e) {
            is JsonArray -> e.flatMap { item ->
                when (item) {
                    is JsonPrimitive -> listOfNotNull(item.contentOrNull)
                    is JsonObject -> listOfNotNull(item.string("name") ?: item.string("text"))
                    else -> emptyList()
                }
            }
            is JsonPrimitive -> e.contentOrNull?.lines().orEmpty()
            else -> emptyList()
        }
        // Entries are trimmed and blanks removed, but duplicates are kept.
        return raw.map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * Works recursively. A HowToSection's "itemListElement" is flattened into its steps and the
     * section's own name is discarded. A step object contributes only its "text".
     */
    fun instructionList(e: JsonElement?): List<String> = when (e) {
        is JsonArray -> e.flatMap { instructionList(it) }
        is JsonPrimitive -> stringList(e)
        is JsonObject -> e["itemListElement"]?.let { instructionList(it) }
            ?: listOfNotNull(e.string("text")?.trim()?.takeIf { it.isNotEmpty() })
        else -> emptyList()
    }

    fun splitKeywords(e: JsonElement?): List<String> {
        // A string is split on commas, while array items are never split. Non-primitive array
        // items are skipped.
        val raw = when (e) {
            is JsonArray -> e.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            is JsonPrimitive -> e.contentOrNull?.split(',').orEmpty()
            else -> emptyList()
        }
        // This distinct is case-sensitive; toRecipe adds the case-insensitive pass.
        return raw.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    }

    /**
     * The first digit run is taken from text, so "4 servings" gives 4 and "2-3" gives 2. For
     * arrays, the first entry that parses wins. Zero or negative results become null.
     */
    private fun servings(e: JsonElement?): Int? = when (e) {
        is JsonArray -> e.firstNotNullOfOrNull { servings(it) }
        is JsonPrimitive -> e.intOrNull
            ?: e.contentOrNull?.let { Regex("""\d+""").find(it)?.value?.toIntOrNull() }
        else -> null
    }?.takeIf { it > 0 }

    /** Sites use text, string or ImageObject/array shapes; only http(s) URLs qualify. */
    private fun image(e: JsonElement?): String? {
        // Because the recursive call applies the http filter, an array yields its first entry that
        // passes it.
        val url = when (e) {
            is JsonPrimitive -> e.contentOrNull
            is JsonArray -> e.firstNotNullOfOrNull { image(it) }
            is JsonObject -> e.string("url") ?: e.string("contentUrl")
            else -> null
        }
        return url?.takeIf { it.startsWith("http") }
    }

    /** Strips HTML tags/entities, collapses whitespace, fixes spaces before punctuation. */
    fun text(s: String?): String =
        entities((s ?: "").replace(Regex("<[^>]+>"), " "))
            .replace(Regex("\\s+"), " ")
            .replace(Regex(" ([.,;:!?])"), "\$1")
            .trim()

    /** Like [text] but keeps paragraph breaks and turns list items into bullets. */
    fun multilineText(s: String?): String {
        // Carriage returns are normalised first so the later split sees every break. For example,
        // "<p>Mix</p><ul><li>Flour</li></ul>" ends up as "Mix\n\n* Flour".
        val withBreaks = (s ?: "")
            .replace("\r\n", "\n").replace('\r', '\n')
            .replace(Regex("(?i)<br\\s*/?>"), "\n")
            .replace(Regex("(?i)<li[^>]*>"), "\n* ")
            .replace(Regex("(?i)</(p|div|ul|ol|h[1-6])>"), "\n\n")
            .replace(Regex("<[^>]+>"), "")
        // Entities are decoded after tags are stripped, so an encoded "&lt;b&gt;" survives as
        // text.
        return entities(withBreaks)
            .split('\n')
            .joinToString("\n") { line ->
                val indent = line.takeWhile { it == ' ' || it == '\t' }.replace("\t", "  ")
                // Leading indentation is kept, with each tab turned into two spaces. Inner runs of
                // spaces, tabs and non-breaking spaces collapse to one space.
                val text = line.trim()
                    .replace(Regex("[ \\t\u00a0]+"), " ")
                    .replace(Regex(" ([.,;:!?])"), "\$1")
                // Whitespace-only lines become empty, so the three-newline collapse can merge
                // them.
                if (text.isEmpty()) "" else indent + text
            }
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
    }

    /**
     * Only decimal numeric references are decoded. A number that overflows Int or is not a valid
     * code point is left as written.
     */
    private fun entities(s: String) = s
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&apos;", "'")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&nbsp;", " ")
        .replace(Regex("&#(\\d+);")) { m -> m.groupValues[1].toIntOrNull()?.takeIf(Character::isValidCodePoint)?.let { String(Character.toChars(it)) } ?: m.value }
        // Last, so an encoded "&amp;lt;" stays the text "&lt;".
        .replace("&amp;", "&")
}
