/*
 * Robolectric tests that launch MainActivity and drive its Compose UI through the seen, gone, tap
 * and tapIcon helpers, which idle the main looper while waiting. They check that the first run
 * seeds content once, how back moves between tabs and screens, that each tab keeps its own stack,
 * and that a shared text with a URL leads to an import. All tests share the one application's
 * container, so data seeded by one step is visible to the activity launched next.
 */
package com.quadelin.kochbuch

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.stubs.nextcloud.NextcloudStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start through MainActivity: first-run content, the tabs and their stacks, the chain of screens, and a URL shared into the app. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * An empty rule is used because ActivityScenario launches the activity, in one test with a
     * custom intent; the rule only finds and drives nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<KochbuchApplication>()

    /**
     * Back from another tab returns to the start tab, and back from a pushed screen pops it. The
     * second launch must show the sample again, and the final check of exactly one cookbook proves
     * the seed ran only once across both launches.
     */
    @Test fun firstStartSeedsOnceAndTabsSwitch() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.seen("Sample recipes")
            rule.onNodeWithText("Menus").performClick()
            rule.seen("No menus yet")
            // Back is sent through the activity's dispatcher, the same path the system back button
            // takes.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.seen("Sample recipes")
            rule.onNodeWithText("All recipes").performClick()
            rule.gone("Menus")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.seen("Menus")
        }
        ActivityScenario.launch(MainActivity::class.java).use { rule.seen("Sample recipes") }
        assertEquals(1, runBlocking { app.container.cookbooks.allCookbooks() }.size)
    }

    /**
     * A stub web server serves the recipe page. The app is seeded before launch so the start
     * screen is ready when the intent arrives.
     */
    @Test fun sharedUrlIsImportedAndOpened() {
        val pages = NextcloudStub("anna", "secret").apply { start() }
        runBlocking { app.container.seedIfNeeded() }
        try {
            // The URL is embedded in other words, so the app has to pick it out of the shared
            // text.
            val send = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, "Try this: ${pages.baseUrl}/pages/recipe.html !")
            ActivityScenario.launch<MainActivity>(send).use {
                rule.seen("Sample recipes")
                // The label can appear on more than one node, so only the clickable one is tapped.
                // Afterwards no node may show the label, meaning the import prompt is gone.
                rule.onAllNodesWithText("Import recipe").filterToOne(hasClickAction()).performClick()
                rule.seen("Tomato soup")
                rule.onAllNodesWithText("Import recipe").assertCountEquals(0)
            }
        } finally {
            // The server is stopped even when an assertion fails, so no port stays bound for later
            // tests.
            pages.stop()
        }
    }

    @Test fun eachTabKeepsItsOwnStackAndASecondTapPushesNothing() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.seen("Sample recipes")
            rule.tap("Ingredients")
            // The typed word must still be in the field after switching tabs, which shows the
            // tab's state survived.
            rule.onNode(hasSetTextAction()).performTextInput("Lauch")
            rule.tap("Menus")
            rule.seen("No menus yet")
            rule.tap("Menus")
            // One back leads to the start tab: the second tap pushed no second menus entry.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.seen("Sample recipes")
            rule.onAllNodesWithText("No menus yet").assertCountEquals(0)
            // The ingredients tab comes back as it was left.
            rule.tap("Ingredients")
            rule.seen("Lauch")
        }
    }

    /**
     * The recipe is saved into the single seeded cookbook before launch; single() fails if seeding
     * left more than one.
     */
    @Test fun backWalksTheChainFromACookbookToARecipesEditorBack() {
        runBlocking {
            app.container.seedIfNeeded()
            app.container.cookbooks.save(app.container.cookbooks.allCookbooks().single().id, Recipe(name = "Pancakes", description = "Flip once."))
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
            rule.seen("Sample recipes")
            rule.tap("Sample recipes")
            rule.seen("Pancakes")
            rule.tap("Pancakes")
            rule.seen("Flip once.")
            rule.tapIcon("More")
            rule.tap("Edit")
            rule.seen("Edit recipe")
            // Each back pops one screen: editor to recipe, recipe to cookbook, cookbook to the
            // list of all recipes.
            back()
            rule.seen("Flip once.")
            back()
            rule.gone("Flip once.")
            rule.seen("Pancakes")
            back()
            rule.seen("All recipes")
        }
    }
}
