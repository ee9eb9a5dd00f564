package com.quadelin.kochbuch

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quadelin.kochbuch.stubs.nextcloud.NextcloudStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The start through MainActivity: first-run content, the tabs, and a URL shared into the app. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<KochbuchApplication>()

    private fun seen(text: String) = rule.waitUntil(15_000) {
        ShadowLooper.idleMainLooper()
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun firstStartSeedsOnceAndTabsSwitch() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            seen("Sample recipes")
            rule.onNodeWithText("Menus").performClick()
            seen("No menus yet")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            seen("Sample recipes")
            rule.onNodeWithText("All recipes").performClick()
            rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); rule.onAllNodesWithText("Menus").fetchSemanticsNodes().isEmpty() }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            seen("Menus")
        }
        ActivityScenario.launch(MainActivity::class.java).use { seen("Sample recipes") }
        assertEquals(1, runBlocking { app.container.cookbooks.allCookbooks() }.size)
    }

    @Test fun sharedUrlIsImportedAndOpened() {
        val pages = NextcloudStub("anna", "secret").apply { start() }
        runBlocking { app.container.seedIfNeeded() }
        try {
            val send = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, "Try this: ${pages.baseUrl}/pages/recipe.html !")
            ActivityScenario.launch<MainActivity>(send).use {
                seen("Sample recipes")
                rule.onAllNodesWithText("Import recipe").filterToOne(hasClickAction()).performClick()
                seen("Tomato soup")
                rule.onAllNodesWithText("Import recipe").assertCountEquals(0)
            }
        } finally {
            pages.stop()
        }
    }
}
