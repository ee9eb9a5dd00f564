/*
 * Checks the ingredient rules against data held in the application's container. The seasonal
 * calendar and the ingredient search read container.seasonal, and the scaler is called directly.
 * The recipe filter runs over summaries saved through container.cookbooks, and the shopping test
 * goes through container.shopping. The suspending tests wrap their bodies in runBlocking, so
 * repository calls run one after another on the test thread and each step sees what the previous
 * one stored.
 */
package com.quadelin.kochbuch.data

import androidx.test.core.app.ApplicationProvider
import com.quadelin.kochbuch.KochbuchApplication
import com.quadelin.kochbuch.data.model.Availability
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeRef
import com.quadelin.kochbuch.data.model.SeasonalIngredient
import com.quadelin.kochbuch.data.search.IngredientMatcher
import com.quadelin.kochbuch.data.search.IngredientMatcher.Mode
import com.quadelin.kochbuch.data.search.IngredientScaler
import com.quadelin.kochbuch.data.search.RecipeFilter
import com.quadelin.kochbuch.data.store.SortOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ingredient rules: seasonal calendar, ingredient search, scaling, recipe filter and shopping items. */
@RunWith(RobolectricTestRunner::class)
class IngredientRulesTest {
    /**
     * Every repository below comes from this one container, so data saved in one step is visible
     * to the next step of the same test.
     */
    private val container = ApplicationProvider.getApplicationContext<KochbuchApplication>().container

    @Test fun seasonalCalendarGroupsIngredientsByMonth() = runBlocking {
        val all = container.seasonal.all().associateBy { it.id }
        // Returns the ids whose availability in the given month equals the wanted value. Months
        // run from 1 to 12, so 1 is January and 3 is March, as the lettuce season below shows.
        fun ids(month: Int, availability: Availability) = all.values.filter { it.availabilityIn(month) == availability }.map { it.id }.toSet()
        assertEquals(setOf("lambs_lettuce", "butter", "peanut_butter"), ids(1, Availability.IN_SEASON))
        assertEquals(setOf("carrot", "pumpkin", "apple", "walnut"), ids(1, Availability.STORAGE))
        // Lamb's lettuce runs from October over the new year to March.
        val lettuce = all.getValue("lambs_lettuce")
        // Each function is true in exactly one month of the year: the start is reported after
        // month 9 and the end after month 3, so the expected pair is ([9], [3]).
        assertEquals(listOf(9) to listOf(3), (1..12).filter { lettuce.startsAfter(it) } to (1..12).filter { lettuce.endsAfter(it) })
        // Butter, in season in January, reports no end for any month from 1 to 12.
        assertEquals(emptyList<Int>(), (1..12).filter { all.getValue("butter").endsAfter(it) })
    }

    @Test fun ingredientSearchMatchesWordFormsAndRanksRecipes() = runBlocking {
        // Tomatenmark is added as a calendar ingredient of its own, so it gets its own term and
        // the tomato term must not claim lines that mention it.
        container.seasonal.upsert(SeasonalIngredient(id = "", name = "Tomatenmark"))
        // The terms are built from the whole calendar into a map keyed by ingredient id. getValue
        // throws NoSuchElementException if an id is absent.
        val terms = IngredientMatcher.termsFor(container.seasonal.all())
        val tomato = terms.getValue("tomato")
        val carrot = terms.getValue("carrot")
        // Dosentomaten and Möhren must match tomato and carrot by word form. The "## Base" heading
        // sits at index 0 and still counts for line indices, as the last assertion shows.
        val minestrone = Recipe(name = "Minestrone", ingredients = listOf("## Base", "800 g Dosentomaten", "3 Möhren", "Salz", "Pfeffer"))
        val salad = Recipe(name = "Tomato salad", ingredients = listOf("2 tomatoes", "Öl"))
        val stew = Recipe(name = "Stew", ingredients = listOf("1 EL Tomatenmark", "2 carrots"))
        fun names(mode: Mode, vararg t: IngredientMatcher.SearchTerm) =
            IngredientMatcher.search(listOf(minestrone, salad, stew), t.toList(), mode).map { it.recipe.name }

        // ALL needs every term. Stew's carrots match, but its Tomatenmark line does not count as
        // tomato, so only Minestrone remains.
        assertEquals(listOf("Minestrone"), names(Mode.ALL, tomato, carrot))
        // Tomatenmark is its own ingredient, not a tomato; fewer unmatched lines rank first.
        assertEquals(listOf("Tomato salad", "Minestrone"), names(Mode.ANY, tomato))
        // Minestrone matches both terms and ranks first. Stew and Tomato salad each match one term
        // and have one unmatched line.
        assertEquals(listOf("Minestrone", "Stew", "Tomato salad"), names(Mode.ANY, tomato, carrot))
        // A term with exclude = true removes every recipe it matches, so Minestrone and Stew drop
        // out and only Tomato salad is left.
        assertEquals(listOf("Tomato salad"), names(Mode.ANY, tomato, carrot.copy(exclude = true)))
        // matchedLines holds zero-based indices into ingredients: 1 is Dosentomaten and 2 is
        // Möhren, with the heading at 0.
        assertEquals(listOf(setOf(1, 2)), IngredientMatcher.search(listOf(minestrone), listOf(tomato, carrot), Mode.ALL).map { it.matchedLines })
    }

    @Test fun scalerRewritesTheLeadingQuantity() {
        // Each line is multiplied by 3. 250 becomes 750. ½ becomes 1.5, written 1 ½. The range 1-2
        // becomes 3–6 with an en dash. 1 1/4 = 1.25 becomes 3.75, written 3 ¾. The decimal comma
        // 1,5 becomes 4.5, written 4 ½. A line without a leading number comes back unchanged.
        assertEquals(
            listOf("750 g Mehl", "1 ½ Stange Lauch", "3–6 EL Öl", "3 ¾ cups milk", "4 ½ kg Kartoffeln", "Salz nach Geschmack"),
            listOf("250 g Mehl", "½ Stange Lauch", "1-2 EL Öl", "1 1/4 cups milk", "1,5 kg Kartoffeln", "Salz nach Geschmack")
                .map { IngredientScaler.scale(it, 3.0) },
        )
        // With factor 1.0 the line comes back as written, so 1,5 is not rewritten as a fraction.
        assertEquals("1,5 kg Kartoffeln", IngredientScaler.scale("1,5 kg Kartoffeln", 1.0))
    }

    @Test fun recipeFilterMatchesQueryTimeAndSorts() = runBlocking {
        val books = container.cookbooks
        val book = books.addLocal("Weeknight")
        books.save(book.id, Recipe(name = "Käsespätzle", category = "Main", keywords = listOf("cheese"), totalTimeMinutes = 40))
        books.save(book.id, Recipe(name = "Salad", category = "Starter", prepTimeMinutes = 10))
        books.save(book.id, Recipe(name = "Stew", category = "Main"))
        // Each entry wraps a summary, read as it.summary below. The query also matches the
        // cookbook name, as the first assertion shows.
        val recipes = books.summariesOf(null).recipes
        fun names(filter: RecipeFilter) = filter.apply(recipes).map { it.summary.name }

        // Both words must match, and matching ignores case and the umlaut. KASE finds Käsespätzle
        // and weeknight finds the cookbook name, while Salad and Stew, also in Weeknight, lack the
        // first word.
        assertEquals(listOf("Käsespätzle"), names(RecipeFilter(query = "KASE weeknight")))
        assertEquals(listOf("Käsespätzle", "Stew"), names(RecipeFilter(categories = setOf("Main"))))
        // Without a time a recipe is out of a time limit and last by time.
        assertEquals(listOf("Salad"), names(RecipeFilter(maxMinutes = 30)))
        // Salad (10 minutes of prep) comes before Käsespätzle (40 in total), and Stew, with no
        // time at all, comes last.
        assertEquals(listOf("Salad", "Käsespätzle", "Stew"), names(RecipeFilter(sort = SortOrder.TIME)))
    }

    @Test fun shoppingItemsAreParsedScaledAndMerged() = runBlocking {
        val shopping = container.shopping
        val list = shopping.create("Weekend", online = false)
        // The recipe's lines are added with factor 2.0 and the blank line yields no item. servings
        // is passed too, but the expected amounts follow the factor.
        shopping.addRecipe(
            list, RecipeRef("book", "soup"), Recipe(name = "Soup"),
            listOf("2 Dosen Tomaten", "1-2 Zehen Knoblauch", "½ Bund Petersilie", "Salz", "  "), servings = 8, factor = 2.0,
        )
        shopping.addText(list, "3 Dosen tomate, gehackt")
        shopping.addText(list, "2 Zehen Knoblauch")
        shopping.addText(list, "Salz")
        suspend fun items() = shopping.all().single { it.id == list }.items
        // Merging adds up amounts of the same ingredient. Dosen: 2 × 2 + 3 = 7, with "tomate" and
        // the note after the comma folded in and the first spelling kept. Zehen: 1-2 × 2 = 2–4,
        // plus 2 = 4–6. Bund: ½ × 2 = 1. The two Salz lines become one.
        assertEquals(listOf("7 Dosen Tomaten", "4–6 Zehen Knoblauch", "1 Bund Petersilie", "Salz"), items().map { it.displayText })
        // The merged tomato item still lists the recipe it came from.
        assertEquals(listOf("Soup"), items().first().recipes)

        // A checked item is done: the same ingredient added again is a new row.
        shopping.setChecked(list, items().last().id, true)
        // Salz is added again after the merged Salz item was checked, so the list now holds two
        // Salz rows, the checked one first.
        shopping.addText(list, "Salz")
        assertEquals(listOf(true, false), items().filter { it.name == "Salz" }.map { it.checked })
    }
}
