/*
 * Runs the cookbook repository against a NextcloudStub server, which each test instance starts and
 * stop() shuts down. The first test walks the browser login flow to credentials and connects a
 * Nextcloud cookbook with them. It then checks that saves, edits, URL imports and deletes reach
 * the server's recipe map. The second test imports the server's sample pages into a local cookbook
 * and checks the mapping field by field.
 */
package com.quadelin.kochbuch.data

import androidx.test.core.app.ApplicationProvider
import com.quadelin.kochbuch.KochbuchApplication
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeRef
import com.quadelin.kochbuch.data.source.SourceException
import com.quadelin.kochbuch.data.source.nextcloud.NextcloudLoginFlow
import com.quadelin.kochbuch.stubs.nextcloud.NextcloudStub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Nextcloud cookbooks and web-page imports against the Nextcloud stand-in and its recipe pages. */
@RunWith(RobolectricTestRunner::class)
class NextcloudTest {
    /**
     * JUnit creates the test instance once per test, so each test gets its own server and its own
     * recipe map.
     */
    private val cloud = NextcloudStub("anna", "secret").apply { start() }
    private val container = ApplicationProvider.getApplicationContext<KochbuchApplication>().container
    private val books = container.cookbooks

    @After fun stop() = cloud.stop()

    @Test fun loginFlowConnectsACookbookThatSavesEditsImportsAndDeletes() = runBlocking {
        // A wrong password must fail with Unauthorized and leave no cookbook behind.
        assertTrue(runCatching { books.addNextcloud("Cloud", cloud.baseUrl, "anna", "wrong") }.exceptionOrNull() is SourceException.Unauthorized)
        assertTrue(books.allCookbooks().isEmpty())

        val flow = NextcloudLoginFlow(container.httpClient)
        // The flow is started with the login path appended; the assertion below expects the
        // returned server URL to be the bare base URL again.
        val started = flow.start("${cloud.baseUrl}/index.php/")
        // Polling runs on Dispatchers.IO because the next call blocks the runBlocking thread until
        // the login page has been fetched.
        val credentials = async(Dispatchers.IO) { flow.awaitCredentials(started) }
        // The user's browser opens the login page and grants access.
        container.httpClient.newCall(Request.Builder().url(started.loginUrl).build()).execute().close()
        // Gives up after 15 seconds instead of hanging if the credentials never arrive.
        val login = withTimeout(15_000) { credentials.await() }
        assertEquals(cloud.baseUrl to "anna", login.serverUrl to login.loginName)

        // The cookbook is connected with the app password that the flow returned, not with the
        // account password.
        val book = books.addNextcloud(" Cloud ", login.serverUrl, login.loginName, login.appPassword)
        val saved = books.save(book.id, Recipe(name = "Goulash", keywords = listOf("beef", "stew"), ingredients = listOf("1 kg beef"), cookTimeMinutes = 120, servings = 4))
        val read = books.recipe(RecipeRef(book.id, saved.id))
        assertEquals(listOf(listOf("beef", "stew"), listOf("1 kg beef"), 120, 4), listOf(read.keywords, read.ingredients, read.cookTimeMinutes, read.servings))
        // The list is read again with refresh = true, and the saved recipe must already be on the
        // server.
        assertEquals(listOf("Goulash"), books.summaries(book.id, refresh = true).recipes.map { it.name })

        // An edit keeps what the app doesn't model, e.g. nutrition entered in Nextcloud.
        cloud.recipes[saved.id] = JsonObject(cloud.recipes.getValue(saved.id) + ("nutrition" to buildJsonObject { put("calories", "600") }))
        books.save(book.id, books.recipe(RecipeRef(book.id, saved.id)).copy(name = "Gulasch"))
        assertTrue("nutrition" in cloud.recipes.getValue(saved.id))

        // Imports into the Nextcloud cookbook; the new recipe must appear in the list next to the
        // edited one.
        val imported = books.importFromUrl(book.id, "${cloud.baseUrl}/pages/recipe.html")
        assertEquals("Tomato soup", imported.name)
        assertEquals(setOf("Gulasch", "Tomato soup"), books.summaries(book.id).recipes.map { it.name }.toSet())

        // After the delete the list is fetched with refresh = true and holds only the imported
        // soup.
        books.delete(RecipeRef(book.id, saved.id))
        assertEquals(listOf("Tomato soup"), books.summaries(book.id, refresh = true).recipes.map { it.name })
    }

    @Test fun webPageRecipeIsMappedIntoALocalCookbook() = runBlocking {
        val book = books.addLocal("Web")
        val url = "${cloud.baseUrl}/pages/recipe.html"
        // The expected Recipe reuses the import's own id and dates, since those are set when the
        // recipe is saved. Every other field must match the page exactly, including the source URL
        // and the image URL on the same server.
        val soup = books.importFromUrl(book.id, url)
        assertEquals(
            Recipe(
                id = soup.id, name = "Tomato soup", description = "A quick soup & a classic.", category = "Starter",
                sourceUrl = url, imageUrl = "${cloud.baseUrl}/pages/image.png", keywords = listOf("soup", "vegetarian"),
                ingredients = listOf("800 g tomatoes", "1 onion", "2 tbsp olive oil", "500 ml vegetable stock"),
                instructions = listOf("Chop the onion and sweat it in the oil.", "Add tomatoes and stock, simmer for 25 minutes.", "Blend until smooth and season."),
                tools = listOf("Pot", "Blender"), servings = 4, prepTimeMinutes = 15, cookTimeMinutes = 30, totalTimeMinutes = 45,
                dateCreated = soup.dateCreated, dateModified = soup.dateModified,
            ),
            soup,
        )
        // A Recipe inside @graph, typed as an array, with an ImageObject and HowToSection steps.
        val pancakes = books.importFromUrl(book.id, "${cloud.baseUrl}/pages/graph.html")
        // The expected values cover the page's array type, the ImageObject's URL and the
        // HowToSection steps read out as plain strings.
        assertEquals(
            listOf("Pancakes", "${cloud.baseUrl}/pages/image.png", listOf("Whisk everything together.", "Fry thin pancakes."), 60, 2, "Dessert", listOf("sweet", "breakfast")),
            with(pancakes) { listOf(name, imageUrl, instructions, cookTimeMinutes, servings, category, keywords) },
        )

        // A page without recipe data fails with NoRecipeFound, and the count of two shows that the
        // failed import saved nothing.
        assertTrue(runCatching { books.importFromUrl(book.id, "${cloud.baseUrl}/pages/plain.html") }.exceptionOrNull() is SourceException.NoRecipeFound)
        assertEquals(2, books.summaries(book.id).recipes.size)
    }
}
