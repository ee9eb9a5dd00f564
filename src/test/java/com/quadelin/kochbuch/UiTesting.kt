package com.quadelin.kochbuch

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.quadelin.kochbuch.data.account.ServerApi
import com.quadelin.kochbuch.data.store.ServerChoice
import com.quadelin.kochbuch.stubs.AppServerStub
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/** Waits (bounded) until [text] shows, idling the main looper so coroutines posted to it run. */
fun ComposeTestRule.seen(text: String, substring: Boolean = false) = waitUntil(15_000) {
    ShadowLooper.idleMainLooper()
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}

/** Waits (bounded) until no node shows [text]. */
fun ComposeTestRule.gone(text: String) = waitUntil(15_000) {
    ShadowLooper.idleMainLooper()
    onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
}

/** Waits (bounded) until an enabled node shows [text], e.g. once the share dialog is no longer busy. */
fun ComposeTestRule.ready(text: String) = waitUntil(15_000) {
    ShadowLooper.idleMainLooper()
    onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
}

/** Taps the one clickable node labelled [text], also when it is scrolled out of sight. */
fun ComposeTestRule.tap(text: String): SemanticsNodeInteraction =
    onAllNodesWithText(text).filterToOne(hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

/** Scrolls the screen's lazy list (bounded wait) until a node with [text] is in it and shown. */
fun ComposeTestRule.scrollTo(text: String) = waitUntil(15_000) {
    ShadowLooper.idleMainLooper()
    runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
}

/** Taps the unlabelled overflow button that follows the button described as [label] in a top bar. */
fun ComposeTestRule.overflowNextTo(label: String): SemanticsNodeInteraction =
    onAllNodes(hasClickAction() and hasAnySibling(hasContentDescription(label)) and !hasContentDescription(label))
        .onLast().performSemanticsAction(SemanticsActions.OnClick)

/** Taps the one node described as [description] (an icon button) once it shows, also when it is out of sight. */
fun ComposeTestRule.tapIcon(description: String): SemanticsNodeInteraction {
    waitUntil(15_000) {
        ShadowLooper.idleMainLooper()
        onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
    }
    return onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.OnClick)
}

/** In the share dialog: types [address] once the dialog is no longer busy and shares with it. */
fun ComposeTestRule.shareWith(address: String) {
    ready("Name or e-mail")
    onNodeWithText("Name or e-mail").performTextInput(address)
    tap("Share with e-mail address")
}

/** In the share dialog: an [address] without an account gets an invitation instead. */
fun ComposeTestRule.invite(address: String) {
    shareWith(address)
    ready("No account for $address")
    tap("Send invitation")
    ready("Invitation sent. You can share with them once they have signed up.")
}

/** In the share dialog: shares with [address] as a viewer, makes [name] an editor, then revokes their access after confirming. */
fun ComposeTestRule.shareChangeRoleAndRevoke(address: String, name: String) {
    shareWith(address)
    ready(name)
    ready("Name or e-mail")
    tapIcon("Change access")
    // The menu's entry, not the role chip above the search field.
    onAllNodes(hasText("Can edit") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
    waitUntil(15_000) {
        ShadowLooper.idleMainLooper()
        onAllNodes(hasText(name) and hasText("Can edit")).fetchSemanticsNodes().isNotEmpty()
    }
    ready("Name or e-mail")
    tapIcon("Change access")
    tap("Revoke access for $name")
    tap("Revoke access")
    ready("Only you")
}

/** Anna logged in against the app-server stand-in, the app pointed at it and without the sample cookbook; [block] gets a way to act as Ben on another device. */
fun onlineAsAnna(app: AppContainer, block: (ben: ServerApi) -> Unit) {
    val server = AppServerStub(listOf("anna@example.org:secret:Anna", "ben@example.org:secret:Ben"))
    val url = "http://127.0.0.1:${server.start()}"
    try {
        runBlocking {
            app.settings.update { it.copy(seeded = true, developerOptions = true, server = ServerChoice.CUSTOM, customServer = url) }
            app.account.login(url, "anna@example.org", "secret")
        }
        block(runBlocking { ServerApi(url, ServerApi(url, null, app.httpClient).login("ben@example.org", "secret", "test").token, app.httpClient) })
    } finally {
        runBlocking { app.account.logout() }
        server.stop()
    }
}
