package com.quadelin.kochbuch.data.exchange

import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.source.SchemaOrg
import com.quadelin.kochbuch.data.source.formatIsoDuration
import com.quadelin.kochbuch.data.store.appJson
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Reading and writing of recipe exports: a zip cookbook or a plain recipe JSON.
 *
 * A cookbook holds one folder per recipe (named after the recipe) with recipe.json
 * — the recipe as schema.org/Recipe JSON-LD — and the image as full.<ext>.
 * The archive root carries kochbuchplus.json, the manifest.
 */
object CookbookArchive {
    const val FORMAT = "kochbuchplus-cookbook"
    const val VERSION = 1
    const val MANIFEST = "kochbuchplus.json"

    /** Upper bound on the number of zip entries read from one archive. */
    private const val MAX_ENTRIES = 20_000

    @Serializable
    data class Manifest(
        val format: String = FORMAT,
        val version: Int = VERSION,
        val name: String = "",
        val exported: String = "",
        val app: String = "",
        val recipes: Int = 0,
    )

    /** A recipe from an archive. [image] is the file extracted into the image directory, if any. */
    class ImportedRecipe(val recipe: Recipe, val image: File?)

    class Contents(
        /** Name from the archive manifest, if it has a non-blank one. */
        val name: String?,
        val recipes: List<ImportedRecipe>,
    )

    /** Not a cookbook export and not recipe JSON. */
    class UnsupportedFile(cause: Throwable? = null) : Exception("Not a cookbook export or recipe JSON file", cause)

    fun read(input: InputStream, imageDir: File): Contents {
        val stream = if (input is BufferedInputStream) input else BufferedInputStream(input)
        stream.mark(4)
        val head = ByteArray(4)
        stream.read(head)
        stream.reset()
        return if (head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte()) {
            readZip(stream, imageDir)
        } else {
            Contents(null, parseRecipes(stream.readText(MAX_JSON_BYTES)).map { ImportedRecipe(it, null) })
        }
    }

    private fun readZip(input: InputStream, imageDir: File): Contents {
        imageDir.mkdirs()
        val jsons = ArrayList<Pair<String, Recipe>>() // folder key, parsed recipe
        val images = LinkedHashMap<String, File>() // folder path -> best image so far
        var manifest: Manifest? = null
        var entries = 0
        ZipInputStream(input).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (++entries > MAX_ENTRIES) throw UnsupportedFile()
                if (entry.isDirectory) continue
                val path = entry.name.replace('\\', '/').trimStart(*charArrayOf())
                if (path == MANIFEST) {
                    manifest = runCatching {
                        appJson.decodeFromString(Manifest.serializer(), zip.readText(MAX_JSON_BYTES))
                    }.getOrNull()
                    continue
                }
                val folder = path.substringBeforeLast('/', "")
                val fileName = path.substringAfterLast('/')
                val ext = fileName.substringAfterLast('.', "").lowercase()
                // macOS zip droppings: dot files and __MACOSX trees.
                if (fileName.startsWith(".") || path.startsWith("__MACOSX/")) continue
                when {
                    ext == "json" -> {
                        val parsed = runCatching { parseRecipes(zip.readText(MAX_JSON_BYTES)) }.getOrDefault(emptyList())
                        // Remember where each recipe lives inside the archive — the
                        // entry's *directory* for a single-recipe file, so it matches
                        // the image next to it.
                        parsed.forEach {
                            jsons += (if (parsed.size == 1) folder else "$folder/$fileName") to it
                        }
                    }
                    ext in IMAGE_EXTENSIONS -> {
                        // full.* replaces an earlier image; otherwise the first image of a folder wins.
                        if (folder in images && !fileName.startsWith("full.")) continue
                        val bytes = runCatching { zip.readBytesLimited(MAX_IMAGE_BYTES) }.getOrNull() ?: continue
                        val out = File(imageDir, "${images.size}-${System.nanoTime()}.$ext")
                        out.writeBytes(bytes)
                        images.put(folder, out)?.delete()
                    }
                }
            }
        }
        if (jsons.isEmpty() && manifest == null) throw UnsupportedFile()
        return Contents(
            name = manifest?.name?.takeIf { it.isNotBlank() },
            recipes = jsons.map { (folder, recipe) -> ImportedRecipe(recipe, images[folder]) },
        )
    }

    /** Parses recipe JSON: a single recipe object or an array of them. */
    fun parseRecipes(text: String): List<Recipe> {
        val root = try {
            appJson.parseToJsonElement(text)
        } catch (e: Throwable) {
            throw UnsupportedFile(e)
        }
        val objects = when (root) {
            is JsonArray -> root.mapNotNull { element -> recipeObject(element) }
            else -> listOfNotNull(recipeObject(root))
        }
        return objects.map { SchemaOrg.toRecipe(it) }.filter { it.name.isNotBlank() }
    }

    /** A Recipe object inside the element; accepts our own flat form too. */
    private fun recipeObject(element: JsonElement): JsonObject? {
        SchemaOrg.findRecipe(element)?.let { return it }
        val obj = element as? JsonObject ?: return null
        return obj.takeIf { it["name"] is JsonPrimitive && it["@type"] == null }
    }

    /**
     * Serializes a recipe as schema.org/Recipe; durations are written with
     * [formatIsoDuration].
     */
    fun toSchemaOrg(r: Recipe, publicImageUrl: String? = null): JsonObject = buildJsonObject {
        put("@context", JsonPrimitive("https://schema.org"))
        put("@type", JsonPrimitive("Recipe"))
        put("name", JsonPrimitive(r.name))
        if (r.description.isNotBlank()) put("description", JsonPrimitive(r.description))
        if (r.category.isNotBlank()) put("recipeCategory", JsonPrimitive(r.category))
        if (r.keywords.isNotEmpty()) put("keywords", JsonPrimitive(r.keywords.joinToString(",")))
        r.servings?.let { put("", JsonPrimitive(it)) }
        r.prepTimeMinutes?.let { put("prepTime", JsonPrimitive(formatIsoDuration(it))) }
        r.cookTimeMinutes?.let { put("cookTime", JsonPrimitive(formatIsoDuration(it))) }
        r.totalTimeMinutes?.let { put("totalTime", JsonPrimitive(formatIsoDuration(it))) }
        put("recipeIngredient", JsonArray(r.ingredients.map { JsonPrimitive(it) }))
        put("recipeInstructions", JsonArray(r.instructions.map { JsonPrimitive(it) }))
        if (r.tools.isNotEmpty()) put("tool", JsonArray(r.tools.map { JsonPrimitive(it) }))
        if (r.sourceUrl.isNotBlank()) put("url", JsonPrimitive(r.sourceUrl))
        if (publicImageUrl != null) put("image", JsonPrimitive(publicImageUrl))
        r.dateCreated?.let { put("dateCreated", JsonPrimitive(java.time.Instant.ofEpochMilli(it).toString())) }
        r.dateModified?.let { put("dateModified", JsonPrimitive(java.time.Instant.ofEpochMilli(it).toString())) }
    }

    /** Writes a cookbook archive one recipe at a time. */
    class Writer(out: OutputStream, private val manifest: Manifest) : Closeable {
        private val zip = ZipOutputStream(if (out is BufferedOutputStream) out else BufferedOutputStream(out))
        private val folders = LinkedHashSet<String>() // lower-cased folder names already used
        private var count = 0

        fun add(recipe: Recipe, image: ByteArray?, publicImageUrl: String? = null) {
            val base = folderName(recipe.name)
            var folder = base
            var n = 2
            while (!folders.add(folder.lowercase())) folder = "$base ($n)".also { n++ }
            zip.putNextEntry(ZipEntry("$folder/recipe.json"))
            zip.write(appJson.encodeToString(JsonObject.serializer(), toSchemaOrg(recipe, publicImageUrl)).toByteArray())
            zip.closeEntry()
            if (image != null && image.isNotEmpty()) {
                zip.putNextEntry(ZipEntry("$folder/full.${imageExtension(image)}"))
                zip.write(image)
                zip.closeEntry()
            }
            count++
        }

        override fun close() {
            zip.putNextEntry(ZipEntry(MANIFEST))
            zip.write(appJson.encodeToString(Manifest.serializer(), manifest.copy(recipes = count)).toByteArray())
            zip.closeEntry()
            zip.close()
        }
    }

    private fun imageExtension(bytes: ByteArray): String = when {
        bytes.size > 3 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() -> "png"
        bytes.size > 11 && String(bytes, 8, 4, Charsets.US_ASCII) == "" -> ""
        else -> "jpg"
    }

    /** Folder name for a recipe: unwanted characters replaced, at most 100 characters, "Recipe" when empty. */
    fun folderName(name: String): String =
        name.replace(Regex(""), "_").trim().trim(*charArrayOf()).take(100).trim()
            .ifEmpty { "Recipe" }

    private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "")

    private const val MAX_IMAGE_BYTES = 20L shl 20
    private const val MAX_JSON_BYTES = 2L shl 20

    private fun InputStream.readBytesLimited(max: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(16 * 1024)
        var total = 0L
        while (true) {
            val n = read(chunk)
            if (n < 0) break
            total += n
            if (total > max) throw UnsupportedFile()
            out.write(chunk, 0, n)
        }
        return out.toByteArray()
    }

    private fun InputStream.readText(max: Long) = String(readBytesLimited(max))
}
