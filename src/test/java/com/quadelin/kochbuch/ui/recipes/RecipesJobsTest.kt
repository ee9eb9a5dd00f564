/*
 * Exercises the recipe flows of MainActivity: browsing a cookbook with search, filters, sort and
 * view mode; reading a recipe with scaled servings; creating and editing with a discard check;
 * importing from a page; the per-recipe actions; and sharing online recipes. Most tests seed a
 * local cookbook named Soups through soups() and open it with inSoups(). The import tests serve
 * HTML pages from NextcloudStub, and the online tests run with a second account's API at hand.
 * Several tests then read the stores back through the container to check what was actually saved.
 */
package com.quadelin.kochbuch.ui.recipes

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quadelin.kochbuch.KochbuchApplication
import com.quadelin.kochbuch.MainActivity
import com.quadelin.kochbuch.data.account.ShareTarget
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.store.ListMode
import com.quadelin.kochbuch.data.store.SortOrder
import com.quadelin.kochbuch.gone
import com.quadelin.kochbuch.onlineAsAnna
import com.quadelin.kochbuch.ready
import com.quadelin.kochbuch.scrollTo
import com.quadelin.kochbuch.seen
import com.quadelin.kochbuch.shareChangeRoleAndRevoke
import com.quadelin.kochbuch.stubs.nextcloud.NextcloudStub
import com.quadelin.kochbuch.tap
import com.quadelin.kochbuch.tapIcon
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The recipe jobs through MainActivity: browse, read, create and edit, import from a page, the recipe actions, sharing. */
@RunWith(RobolectricTestRunner::class)
class RecipesJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<KochbuchApplication>().container
    private val books = app.cookbooks

    /** The cookbook "Soups" on this device holding [recipes], without the sample cookbook; returns its id. */
    private fun soups(vararg recipes: Recipe): String = runBlocking {
        // seeded is stored before the launch, which keeps the sample cookbook out; with no recipes
        // given, the cookbook stays empty.
        app.settings.update { it.copy(seeded = true) }
        books.addLocal("Soups").id.also { id -> recipes.forEach { books.save(id, it) } }
    }

    /** Starts the app and opens the cookbook "Soups" from the Cookbooks tab. */
    private fun inSoups(block: (ActivityScenario<MainActivity>) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        rule.seen("Soups")
        rule.tap("Soups")
        block(it)
    }

    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun edit() {
        rule.tapIcon("More")
        rule.tap("Edit")
        rule.seen("Edit recipe")
    }

    @Test fun browsesACookbookWithSearchFilterSortAndViewThenOpensAndStartsRecipes() {
        soups(
            Recipe(name = "Tomato soup", category = "Soup", totalTimeMinutes = 30),
            Recipe(name = "Goulash", category = "Stew", totalTimeMinutes = 120),
            Recipe(name = "Pancakes", category = "Dessert", totalTimeMinutes = 20),
        )
        inSoups { scenario ->
            rule.seen("Goulash")
            rule.tapIcon("View")
            rule.tap("Compact")
            rule.seen("Tomato soup")

            // Typing tom leaves only Tomato soup, so the other two names must vanish.
            rule.onNode(hasSetTextAction()).performTextInput("tom")
            rule.gone("Goulash")
            rule.onNodeWithText("Pancakes").assertDoesNotExist()
            rule.tapIcon("Clear")
            rule.seen("Goulash")

            rule.tap("Filters")
            rule.tap("Dessert")
            rule.gone("Goulash")
            // With Dessert picked, the button counts one active filter and only Pancakes remains.
            rule.seen("Filters (1)")
            rule.tap("Clear filters")
            rule.seen("Tomato soup")
            rule.tap("Filters")

            rule.tapIcon("Sort")
            rule.tap("Time")
            // Sorting by time orders 20, 30 and 120 minutes: Pancakes, Tomato soup, Goulash. The
            // list reorders asynchronously, so the positions are polled, with the looper idled
            // before each check.
            rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); top("Pancakes") < top("Tomato soup") && top("Tomato soup") < top("Goulash") }
            // The chosen view and sort must also be saved in the settings, not only shown.
            assertEquals(ListMode.COMPACT to SortOrder.TIME, runBlocking { app.settings.load() }.let { it.listMode to it.sortOrder })

            rule.tap("Pancakes")
            rule.seen("Dessert")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText("New recipe", useUnmergedTree = true).performClick()
            rule.seen("Recipe name")
        }
    }

    @Test fun readsARecipeWithScaledServingsAndInSeasonMarks() {
        val month = LocalDate.now().monthValue
        // Picks an entry that is in season this month but not all year, so the in-season mark must
        // appear; first throws if the data holds none.
        val fresh = runBlocking { app.seasonal.all() }.first { month in it.seasonMonths && it.seasonMonths.size < 12 }.name
        soups(Recipe(name = "Stew", description = "**Hot** and quick", servings = 2, ingredients = listOf("400 ml water", "500 g $fresh")))
        // The stepper's minus and plus buttons, whose labels are the only empty ones.
        val stepper = SemanticsMatcher("empty label") {
            it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") == "" && SemanticsActions.OnClick in it.config
        }
        inSoups {
            rule.tap("Stew")
            rule.seen("Hot and quick")
            rule.onNodeWithText("Local").assertExists()
            rule.seen("400 ml water")
            // Index 1 is the plus, the second of the two empty-label buttons: 2 servings become 3,
            // so 400 ml × 3 / 2 = 600 ml and 500 g × 3 / 2 = 750 g.
            rule.onAllNodes(stepper)[1].performSemanticsAction(SemanticsActions.OnClick)
            rule.seen("600 ml water")
            rule.seen("750 g $fresh")
            // Only the seasonal line carries the mark, and it sits below that ingredient's line.
            rule.onAllNodesWithText("In season now").assertCountEquals(1)
            assertTrue(top("In season now") > top("750 g $fresh"))
            // The first toggleable node is clicked and must then be on.
            rule.onAllNodes(isToggleable()).onFirst().performClick().assertIsOn()
        }
    }

    @Test fun createsARecipeThatOpensAndEditsItDiscardingOnlyAfterConfirming() {
        soups()
        inSoups {
            rule.seen("No recipes yet")
            rule.onNodeWithText("New recipe", useUnmergedTree = true).performClick()
            rule.onNode(hasSetTextAction() and hasText("Recipe name")).performTextInput("Risotto")
            rule.onNode(hasSetTextAction() and hasText("Ingredients, one per line")).performTextInput("300 g rice\n1 onion")
            rule.onNode(hasSetTextAction() and hasText("Instructions, one step per line")).performTextInput("Fry the onion")
            rule.tap("Save")
            rule.seen("300 g rice") // the new recipe's detail

            edit()
            rule.onNode(hasSetTextAction() and hasText("Recipe name")).performTextReplacement("Mushroom risotto")
            rule.tapIcon("Back")
            rule.seen("Discard changes?")
            // Discarding returns to the unchanged detail, so the new name must not show.
            rule.tap("Discard")
            rule.seen("300 g rice")
            rule.onNodeWithText("Mushroom risotto").assertDoesNotExist()

            edit()
            rule.onNode(hasSetTextAction() and hasText("Recipe name")).performTextReplacement("Mushroom risotto")
            // The ingredients field is found by its whole current text, line break included.
            rule.onNode(hasSetTextAction() and hasText("300 g rice\n1 onion")).performTextReplacement("300 g rice\n1 onion\n1 l stock")
            rule.onNode(hasSetTextAction() and hasText("Fry the onion")).performTextReplacement("Fry the onion\nAdd the rice")
            rule.tap("Save")
            // Back in the detail, whose saved check-offs have a line and a step fewer.
            rule.seen("1 l stock")
            rule.seen("Mushroom risotto")
            rule.scrollTo("2.  Add the rice")
        }
        // Across all cookbooks only the edited name remains; the discarded edit and the first save
        // did not add a second recipe.
        assertEquals(listOf("Mushroom risotto"), runBlocking { books.allCookbooks().flatMap { books.summaries(it.id).recipes } }.map { it.name })
    }

    @Test fun importsARecipeFromAUrlAndReportsAPageWithoutOne() {
        val pages = NextcloudStub().apply { start() }
        val id = soups()
        try {
            inSoups {
                rule.seen("No recipes yet")
                rule.tapIcon("Import from URL")
                rule.onNode(hasSetTextAction() and hasText("Recipe URL")).performTextInput("${pages.baseUrl}/pages/plain.html")
                rule.tap("Import recipe")
                // The plain page must be reported as holding no recipe, and the dialog stays open
                // for a new URL.
                rule.seen("No recipe found on this page")
                rule.onNode(hasSetTextAction() and hasText("Recipe URL")).performTextReplacement("${pages.baseUrl}/pages/recipe.html")
                rule.tap("Import recipe")
                // The URL field disappearing shows the dialog closed after the import.
                rule.gone("Recipe URL")
                rule.seen("Tomato soup")
            }
        } finally {
            pages.stop()
        }
        assertEquals(listOf("Tomato soup"), runBlocking { books.summaries(id).recipes }.map { it.name })
    }

    @Test fun importsAPageIntoANextcloudCookbookThroughItsOwnImportAndIntoAnOnlineOne() = onlineAsAnna(app) {
        val cloud = NextcloudStub("anna", "secret").apply { start() }
        try {
            // Adds a NextcloudStub cookbook and an online cookbook; family holds the online one
            // for the check at the end.
            val family = runBlocking { books.addNextcloud("Cloud", cloud.baseUrl, "anna", "secret"); books.addServer("Family") }
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                rule.seen("All recipes")
                rule.tap("All recipes")
                // The same page is imported into each target cookbook, and the detail's badge
                // shows which kind of cookbook received it.
                for ((book, badge) in listOf("Cloud" to "Nextcloud", "Family" to "Online")) {
                    rule.tapIcon("Import from URL")
                    rule.seen("Save in")
                    rule.tap(book)
                    rule.onNode(hasSetTextAction() and hasText("Recipe URL")).performTextInput("${cloud.baseUrl}/pages/recipe.html")
                    rule.tap("Import recipe")
                    rule.seen(badge) // the imported recipe's detail
                    scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    rule.gone("A quick soup & a classic.")
                }
            }
            // The stub's stored name is turned into text and stripped of surrounding quote marks
            // before comparing.
            assertEquals(listOf("Tomato soup"), cloud.recipes.values.map { it["name"].toString().trim('"') })
            assertEquals(listOf("Tomato soup"), runBlocking { books.summaries(family.id).recipes }.map { it.name })
        } finally {
            cloud.stop()
        }
    }

    @Test fun recipeActionsAddToAListAndAMenuCopyShareAndDelete() {
        soups(Recipe(name = "Lentil soup", servings = 2, ingredients = listOf("200 g lentils", "1 onion")))
        val cakes = runBlocking { books.addLocal("Cakes").id }
        val more = { entry: String ->
            rule.onAllNodesWithContentDescription("More").onFirst().performSemanticsAction(SemanticsActions.OnClick)
            rule.tap(entry)
        }
        inSoups { scenario ->
            val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
            rule.seen("Lentil soup")
            more("Add to shopping list")
            rule.tap("Add to shopping list") // no list yet: a new one named after the recipe
            rule.seen("Added to Lentil soup")
            rule.tap("Open")
            rule.seen("Done", substring = true) // the new list
            // The new list holds 2 items, one for each ingredient line.
            assertEquals(2, runBlocking { app.shopping.observe(app.shopping.all().single().id).first() }.list!!.items.size)
            back()

            more("Add to menu")
            rule.tap("Add") // a new menu "My menu"
            rule.seen("Added to My menu")
            rule.tap("Open")
            rule.seen("My menu")
            assertEquals(listOf("Lentil soup"), runBlocking { app.menus.all() }.single().dishes.map { it.name })
            back()

            more("Copy to cookbook")
            rule.tap("Cakes")
            rule.seen("Copied to Cakes")
            rule.tap("Open")
            rule.seen("200 g lentils") // the copy's detail
            rule.tapIcon("More")
            rule.tap("Share")
            var sent: Intent? = null
            // The chooser is started from the activity, so its shadow is polled until a started
            // intent shows up.
            rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); scenario.onActivity { sent = shadowOf(it).nextStartedActivity }; sent != null }
            assertEquals(Intent.ACTION_CHOOSER, sent!!.action)
            // The shared text must hold the ingredient as a bullet line.
            assertTrue(sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("• 200 g lentils"))
            rule.tapIcon("More")
            rule.tap("Delete")
            rule.seen("Delete recipe?")
            rule.tap("Delete")
            rule.gone("200 g lentils")
        }
        // Cakes is empty afterwards, which shows the deletion removed the copy it had received.
        assertEquals(emptyList<String>(), runBlocking { books.summaries(cakes).recipes }.map { it.name })
    }

    @Test fun anOnlineRecipeIsSharedItsMembersManagedAndARecipeSharedWithMeLeft() = onlineAsAnna(app) { ben ->
        runBlocking {
            // Made on the server: the overview's live reload may still store a list fetched before it.
            app.account.api().run { createRecipe(createCookbook("Family").id, Recipe(name = "Pie")) }
            val book = ben.createCookbook("Ben's book")
            // The second account shares its own recipe with the logged-in account as viewer, so it
            // must appear under Shared with me.
            ben.shareRecipe(book.id, ben.createRecipe(book.id, Recipe(name = "Cake")).id, ShareTarget.Email("anna@example.org"), "viewer")
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.seen("Family")
            rule.tap("Family")
            rule.seen("Pie")
            rule.tap("Pie")
            rule.tapIcon("Share recipe")
            rule.ready("Only you")
            rule.shareChangeRoleAndRevoke("ben@example.org", "Ben")
            rule.tap("Done")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // One back leaves the recipe detail, and the Back icon leaves the cookbook for the
            // overview.
            rule.tapIcon("Back")

            rule.scrollTo("Shared with me")
            rule.tap("Shared with me")
            rule.seen("Cake")
            rule.tap("Cake")
            rule.tapIcon("Members")
            rule.ready("Remove for me")
            rule.tap("Remove for me")
            rule.seen("Filters") // back in the list, without the recipe
            rule.gone("Cake")
        }
    }
}
