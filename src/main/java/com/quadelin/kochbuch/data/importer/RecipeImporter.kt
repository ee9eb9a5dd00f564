package com.quadelin.kochbuch.data.importer

import com.quadelin.kochbuch.data.HttpClients
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.source.SchemaOrg
import com.quadelin.kochbuch.data.source.SourceException
import com.quadelin.kochbuch.data.store.appJson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads a recipe from a web page: the schema.org Recipe in the page's JSON-LD scripts, mapped
 * with [SchemaOrg].
 */
class RecipeImporter(private val client: OkHttpClient = HttpClients.shared) {

    /** Fetches [url]; throws [SourceException.NoRecipeFound] when the page holds no recipe. */
    suspend fun import(url: String): Recipe {
        val html = withContext(Dispatchers.IO) {
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    if (!resp.isSuccessful) throw SourceException.Server(resp.code, null)
                    resp.body?.string().orEmpty()
                }
            } catch (e: IOException) {
                throw SourceException.Network(e, url)
            }
        }
        val found = LD_JSON.findAll(html)
            .mapNotNull { runCatching { appJson.parseToJsonElement(it.groupValues[1]) }.getOrNull() }
            .firstNotNullOfOrNull { SchemaOrg.findRecipe(it) }
            ?: throw SourceException.NoRecipeFound()
        val recipe = SchemaOrg.toRecipe(found)
        // Pages often leave out their own address.
        return recipe.copy(sourceUrl = recipe.sourceUrl.ifBlank { url })
    }

    private companion object {
        val LD_JSON = Regex(
            """<script[^>]*application/ld\+json[^>]*>(.*?)</script>""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
        )
    }
}
