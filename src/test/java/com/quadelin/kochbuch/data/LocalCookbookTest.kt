/*
 * Saves a local cookbook and one recipe through the app's container, then builds a second
 * AppContainer on the same application and reads them back. This shows that the cookbook, the
 * recipe list and the ingredient lines are stored beyond the first container's memory, and that
 * the cookbook name is stored trimmed.
 */
package com.quadelin.kochbuch.data

import androidx.test.core.app.ApplicationProvider
import com.quadelin.kochbuch.AppContainer
import com.quadelin.kochbuch.KochbuchApplication
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeRef
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalCookbookTest {
    private val app = ApplicationProvider.getApplicationContext<KochbuchApplication>()

    @Test fun localCookbookAndRecipeSurviveANewContainer() = runBlocking {
        val book = app.container.cookbooks.addLocal("  Soups ")
        val saved = app.container.cookbooks.save(book.id, Recipe(name = "Lentil soup", ingredients = listOf("200 g lentils")))

        // A fresh container has only what was persisted to read from.
        val again = AppContainer(app).cookbooks
        assertEquals("Soups", again.allCookbooks().single { it.id == book.id }.name)
        assertEquals(listOf("Lentil soup"), again.summaries(book.id).recipes.map { it.name })
        assertEquals(listOf("200 g lentils"), again.recipe(RecipeRef(book.id, saved.id)).ingredients)
    }
}
