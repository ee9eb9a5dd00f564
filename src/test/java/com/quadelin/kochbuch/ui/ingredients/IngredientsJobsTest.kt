/*
 * Exercises the Ingredients tab of MainActivity: the recipe search by included and excluded terms,
 * the seasonal calendar with its month and filter chips, edits to calendar entries and the pantry,
 * and the jumps from the calendar into the search. Tests seed recipes into a local cookbook named
 * Soups and set pantry flags through the app container before launching. start() then opens the
 * tab once the sample cookbook is listed. Because these screens are long lazy lists, most checks
 * first call scrollTo, which retries inside waitUntil, or chip(), which scrolls to a chip row and
 * then along it.
 */
package com.quadelin.kochbuch.ui.ingredients

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quadelin.kochbuch.KochbuchApplication
import com.quadelin.kochbuch.MainActivity
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.gone
import com.quadelin.kochbuch.overflowNextTo
import com.quadelin.kochbuch.seen
import com.quadelin.kochbuch.tap
import com.quadelin.kochbuch.ui.seasonal.monthName
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Issue 8 through MainActivity: the ingredient search, the seasonal calendar and the way between them. */
@RunWith(RobolectricTestRunner::class)
class IngredientsJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val container = ApplicationProvider.getApplicationContext<KochbuchApplication>().container

    /**
     * Adds one local cookbook and saves each given recipe in it; with no recipes, an empty
     * cookbook is still added.
     */
    private fun seed(vararg recipes: Recipe) = runBlocking {
        val book = container.cookbooks.addLocal("Soups")
        recipes.forEach { container.cookbooks.save(book.id, it) }
    }

    private fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        rule.seen("Sample recipes")
        rule.tap("Ingredients")
    }

    /**
     * The calendar opens from the Seasonal icon; the Available chip showing confirms it is open.
     */
    private fun calendar() {
        rule.onNodeWithContentDescription("Seasonal").performClick()
        rule.seen("Available")
    }

    /** Scrolls the [list] (bounded wait) until the node [to] is in it and shown; by default the screen's outer list. */
    private fun scrollTo(to: SemanticsMatcher, list: SemanticsMatcher = !hasAnyAncestor(hasScrollToIndexAction())) = rule.waitUntil(15_000) {
        ShadowLooper.idleMainLooper()
        runCatching { rule.onNode(hasScrollToIndexAction() and list).performScrollToNode(to) }.isSuccess
    }

    private fun scrollTo(text: String) = scrollTo(hasText(text))

    /** The chip rows of the calendar: months, and view filters with categories. */
    private val months = (1..12).map { hasText(monthName(it)) }.reduce { a, b -> a or b }
    private val filters = listOf("Available", "All", "Pantry", "Vegetables", "Fruit", "Salad", "Herbs", "Mushrooms", "Nuts", "Other")
        .map { hasText(it) }.reduce { a, b -> a or b }

    /** Scrolls to the chip [row], then along it to the chip [text], and taps it. */
    private fun chip(row: SemanticsMatcher, text: String) {
        scrollTo(row)
        // The second scroll targets a nested scroll-to-index list that contains a node of the row,
        // so it moves along the chip row instead of the page.
        scrollTo(hasText(text), hasAnyAncestor(hasScrollToIndexAction()) and hasAnyDescendant(row))
        // isSelectable keeps the click on the chip itself when other nodes show the same text.
        rule.onNode(hasText(text) and isSelectable()).performClick()
    }

    private fun type(text: String) {
        // onNode needs exactly one editable node, so this relies on the screen showing a single
        // text field; replacing the text clears the previous query.
        scrollTo(hasSetTextAction())
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
    }

    /**
     * Top edge in root coordinates: a smaller value means higher on screen, which is how the tests
     * check order.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun recipesAreFoundByIncludedAndExcludedIngredients() {
        seed(
            Recipe(name = "Tomato soup", ingredients = listOf("800 g tomatoes", "2 carrots", "1 onion")),
            Recipe(name = "Carrot cake", ingredients = listOf("300 g carrots", "200 g flour", "100 g walnuts")),
            Recipe(name = "Tomato salad", ingredients = listOf("4 tomatoes", "2 tbsp oil")),
        )
        // Butter in the pantry is what the From pantry (1) step at the end loads.
        runBlocking { container.seasonal.setPantry("butter", true) }
        start().use { scenario ->
            type("tom")
            // Tomato matches 2 recipes, the soup and the salad. Adding Carrot with all terms
            // required leaves 1, the soup. Any then widens the result to all 3, because the cake
            // has carrots.
            rule.tap("Tomato")
            scrollTo("2 recipes")
            type("carr")
            rule.tap("Carrot")
            scrollTo("1 recipe")
            rule.tap("Any")
            scrollTo("3 recipes")
            // Both terms first, then the fewest unmatched lines.
            scrollTo("Carrot cake")
            // The salad has one unmatched line (oil) and the cake has two (flour, walnuts), so the
            // salad ranks above the cake and the soup, which matches both terms, ranks above both.
            assertTrue(top("Tomato salad") < top("Carrot cake"))
            scrollTo("Tomato soup")
            assertTrue(top("Tomato soup") < top("Tomato salad"))
            rule.seen("Missing: Carrot")

            scrollTo("Carrot")
            // Tapping the term Carrot again turns it into an exclusion, leaving tomato without
            // carrot: only the salad.
            rule.tap("Carrot")
            rule.seen("Without Carrot")
            scrollTo("1 recipe")
            rule.gone("Tomato soup")
            scrollTo("Without Carrot")
            // The Remove icon is picked by its parent's text, so only the exclusion chip is
            // cleared.
            rule.onNode(hasContentDescription("Remove") and hasParent(hasText("Without Carrot"))).performClick()
            type("onion")
            // onion becomes a free term; only the soup holds both tomato and onion, hence 2 of 2.
            rule.tap("Add \"onion\"")
            scrollTo("2 of 2: Tomato, onion")

            // Only the sample cookbook left in scope: nothing matches; both again: the results are back.
            scrollTo(hasText("Soups") and isSelectable())
            rule.onNode(hasText("Soups") and isSelectable()).performClick()
            scrollTo("No matches")
            rule.onNode(hasText("Soups") and isSelectable()).performClick()
            scrollTo("Tomato soup")
            rule.tap("Tomato soup")
            rule.gone("2 of 2: Tomato, onion")
            rule.seen("Tomato soup")
            // Going back from the recipe must restore the search with its terms.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.seen("2 of 2: Tomato, onion")

            rule.tap("Clear")
            rule.seen("Add ingredients to find recipes that use them.")
            rule.tap("From pantry (1)")
            rule.seen("Butter")
            // None of the seeded recipes lists butter, so the pantry search finds nothing.
            scrollTo("No matches")
        }
    }

    @Test fun calendarGroupsAMonthByViewCategoryAndSearch() {
        start().use {
            calendar()
            // The counts for February come from the app's own seasonal data; nothing is seeded
            // here.
            chip(months, monthName(2))
            rule.seen("In season (3)")
            scrollTo("From storage (4)")
            scrollTo("Coming soon (2)")
            scrollTo("Wild garlic")
            chip(filters, "All")
            chip(filters, "Fruit")
            rule.seen("From storage (1)")
            scrollTo("Out of season (2)")
            scrollTo("Plum")
            // Tapping Fruit a second time clears the category before the text search.
            chip(filters, "Fruit")
            // A search term can match an entry shown under another name: rapunzel must find Lamb's
            // lettuce.
            type("rapunzel")
            rule.seen("In season (1)")
            rule.seen("Lamb's lettuce")
            chip(filters, "Pantry")
            // The Pantry view combined with the active search must show nothing.
            scrollTo("No matches")
        }
    }

    @Test fun calendarEntriesAreMarkedAddedEditedDeletedAndReset() {
        // The current month is used so that marking it makes the new entry in season now.
        val month = monthName(LocalDate.now().monthValue)
        start().use {
            calendar()
            chip(filters, "All")
            type("butter")
            rule.onNode(hasContentDescription("Add to pantry") and hasAnyAncestor(hasText("Butter"))).performClick()
            chip(filters, "Pantry")
            // The search still matches Peanut butter, but the Pantry view must hide it because
            // only Butter was added.
            rule.gone("Peanut butter")
            rule.seen("Butter")
            chip(filters, "All")

            rule.onNodeWithContentDescription("Add ingredient").performClick()
            rule.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Quince")
            rule.tap("Save")
            // Save disappearing shows the add dialog has closed.
            rule.gone("Save")
            type("quince")
            // A new entry with no months is out of season.
            rule.seen("Out of season (1)")
            rule.tap("Quince")
            rule.seen("Edit ingredient")
            // In the edit dialog the month chips sit in a plain scrolling row (a scroll action but
            // no scroll-to-index), unlike the calendar's lazy month row behind it. The semantics
            // action clicks the first match without needing it in view.
            rule.onAllNodes(hasText(month) and hasClickAction() and hasParent(hasScrollAction() and !hasScrollToIndexAction()))
                .onFirst().performSemanticsAction(SemanticsActions.OnClick)
            rule.tap("Save")
            rule.seen("In season (1)")

            type("peanut")
            rule.tap("Peanut butter")
            rule.tap("Delete")
            rule.seen("Delete ingredient?")
            rule.onAllNodesWithText("Delete").filter(hasClickAction()).onLast().performClick()
            // After the deletion, the search for peanut finds nothing.
            rule.seen("No matches")

            // Defaults come back, the own entry goes, the pantry pick stays.
            rule.overflowNextTo("Add ingredient")
            rule.tap("Reset calendar")
            rule.tap("Reset")
            rule.seen("Peanut butter")
            type("quince")
            rule.seen("No matches")
            type("butter")
            rule.onNode(hasContentDescription("Remove from pantry") and hasAnyAncestor(hasText("Butter"))).assertExists()
        }
    }

    @Test fun calendarFindsRecipesForTheMonthAndThePantry() {
        seed(
            Recipe(name = "Winter salad", ingredients = listOf("100 g lamb's lettuce", "1 tbsp butter")),
            Recipe(name = "Butter bread", ingredients = listOf("2 slices bread", "butter")),
            Recipe(name = "Peanut toast", ingredients = listOf("2 EL Erdnussbutter", "1 slice bread")),
        )
        runBlocking { container.seasonal.setPantry("butter", true) }
        start().use { scenario ->
            calendar()
            chip(months, monthName(2))
            // The label is searched in the unmerged tree because the clickable parent merges its
            // text.
            rule.onNodeWithText("Find recipes in season", useUnmergedTree = true).performClick()
            // Year-round butter is no season pick.
            rule.seen("Lamb's lettuce")
            rule.gone("Butter")
            // Only Winter salad contains lamb's lettuce, so 1 recipe.
            scrollTo("1 recipe")
            rule.seen("Winter salad")

            calendar()
            chip(filters, "Pantry")
            rule.onNodeWithText("Find recipes with pantry items", useUnmergedTree = true).performClick()
            rule.seen("Butter")
            // Butter matches Winter salad and Butter bread, so 2 recipes, while Peanut toast stays
            // out.
            scrollTo("2 recipes")
            rule.gone("Peanut toast")

            // One search entry left: back leaves the tab.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.seen("Sample recipes")
            rule.onNodeWithContentDescription("Seasonal").assertDoesNotExist()
        }
    }
}
