/*
 * Exports a local cookbook with an image to a zip in the cache, imports it as a new cookbook and
 * compares the result field by field. It then imports the same archive again into the copy, where
 * names already present are skipped.
 */
package com.quadelin.kochbuch.data

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.quadelin.kochbuch.KochbuchApplication
import com.quadelin.kochbuch.data.CookbookRepository.ExportResult
import com.quadelin.kochbuch.data.CookbookRepository.ImportResult
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeRef
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CookbookArchiveTest {
    private val app = ApplicationProvider.getApplicationContext<KochbuchApplication>()
    private val books = app.container.cookbooks

    @Test fun exportedCookbookImportsAsNewWithImagesAndSkipsDuplicatesOnReimport() = runBlocking {
        // The bytes are only written to a file as the recipe's image and compared byte for byte
        // after the round trip.
        val photo = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        val photoFile = File(app.cacheDir, "photo.png").apply { writeBytes(photo) }
        val lentils = Recipe(
            name = "Lentil soup", description = "Warming.", category = "Soup", keywords = listOf("vegan", "quick"),
            ingredients = listOf("200 g lentils", "1 onion"), instructions = listOf("Chop.", "Simmer."), tools = listOf("Pot"),
            prepTimeMinutes = 10, cookTimeMinutes = 90, sourceUrl = "https://example.org/lentils",
        )
        val book = books.addLocal("Soups")
        books.save(book.id, lentils.copy(imageUrl = Uri.fromFile(photoFile).toString()))
        books.save(book.id, Recipe(name = "Borscht", ingredients = listOf("3 beets")))

        val archive = Uri.fromFile(File(app.cacheDir, "soups.zip"))
        // Both recipes export. The one without a photo is not counted in withoutImage here, and
        // the progress callback is ignored.
        assertEquals(ExportResult(recipes = 2, failed = 0, withoutImage = 0), books.export(book.id, archive) { _, _ -> })

        val (copy, result) = books.importAsNew(online = false, name = "", source = archive)
        assertEquals("Soups", copy.name) // from the archive's manifest
        assertEquals(ImportResult(found = 2, imported = 2, skipped = 0, failed = 0), result)
        val read = books.summaries(copy.id).recipes.associate { it.name to books.recipe(RecipeRef(copy.id, it.id)) }
        val imported = read.getValue("Lentil soup")
        // The fields the import sets itself, id, image URL and both dates, are blanked before
        // comparing. The image is checked separately through the file the import wrote.
        assertEquals(lentils, imported.copy(id = "", imageUrl = null, dateCreated = null, dateModified = null))
        assertArrayEquals(photo, File(Uri.parse(imported.imageUrl).path!!).readBytes())
        assertEquals(listOf("3 beets"), read.getValue("Borscht").ingredients)

        // Recipes whose names are already in the cookbook are skipped, not doubled.
        assertEquals(ImportResult(found = 2, imported = 0, skipped = 2, failed = 0), books.import(copy.id, archive))
        // The skipped reimport must not have added any recipes.
        assertEquals(2, books.summaries(copy.id).recipes.size)
    }
}
