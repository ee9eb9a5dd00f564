/*
 * Drives the profile screens of MainActivity under Robolectric against a local AppServerStub that
 * knows one account and reports an apk whose version code is one above the build's own. Each test
 * launches the activity and reaches the profile in one of two ways: through the login form, or by
 * logging in through the app container and then tapping into the Friends tab. The stub is started
 * while the test instance is built, and its port becomes url. The @After method logs out and stops
 * it, so each test gets a fresh server. The last test stops the server itself and starts a second
 * stub on the same port.
 */
package com.quadelin.kochbuch.ui.friends

import android.app.Application
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quadelin.kochbuch.BuildConfig
import com.quadelin.kochbuch.KochbuchApplication
import com.quadelin.kochbuch.MainActivity
import com.quadelin.kochbuch.data.store.ServerChoice
import com.quadelin.kochbuch.gone
import com.quadelin.kochbuch.seen
import com.quadelin.kochbuch.stubs.AppServerStub
import com.quadelin.kochbuch.tap
import com.quadelin.kochbuch.tapIcon
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The profile through MainActivity against the app-server stand-in, which offers a newer apk. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    /**
     * An empty compose rule sets no content of its own; it finds the Compose UI of whatever
     * activity the test launches, so each test launches MainActivity before using it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<KochbuchApplication>()
    private val app = context.container
    /**
     * The version code is BuildConfig.VERSION_CODE + 1, so the update check always finds a newer
     * build, and 2.0 is the name the update line must show.
     */
    private val server = AppServerStub(
        listOf("anna@example.org:secret:Anna"), apkUrl = "http://127.0.0.1/kochbuch.apk",
        apkVersionName = "2.0", apkVersionCode = BuildConfig.VERSION_CODE + 1L,
    )
    /**
     * start() runs during field initialisation and returns the port, so url is ready for logins
     * and for the custom-server setting before any test body runs.
     */
    private val url = "http://127.0.0.1:${server.start()}"

    /**
     * Logging out comes before stopping the server, so the next test does not begin with this
     * test's session.
     */
    @After fun stop() {
        runBlocking { app.account.logout() }
        server.stop()
    }

    /** Logged in beforehand, the profile opens from the Friends tab's account button. */
    private fun openProfileLoggedIn() {
        // Logging in through the container skips the login form, so the profile opens already
        // online.
        runBlocking { app.account.login(url, "anna@example.org", "secret") }
        rule.tap("Friends")
        rule.tap("A")
        rule.seen("Online")
    }

    /**
     * Seven taps on App version switch developer options on, and only then is the Other server
     * choice offered.
     */
    @Test fun loginOnACustomServerChosenInTheDeveloperOptions() = ActivityScenario.launch(MainActivity::class.java).use {
        rule.tap("Friends")
        rule.seen("Log in to add friends.")
        rule.tap("Log in")
        repeat(7) { rule.tap("App version") }
        assertEquals("Developer options are on", ShadowToast.getTextOfLatestToast())
        rule.seen("Other server")
        rule.tap("Other server")
        rule.seen("Server URL")
        rule.onNodeWithText("Server URL").performTextInput(url)
        rule.onNodeWithText("E-mail").performTextInput("anna@example.org")
        // A wrong password is tried first to check the error text; the field is then replaced
        // rather than appended to for the second attempt.
        rule.onNodeWithText("Password").performTextInput("wrong")
        rule.tap("Log in")
        rule.seen("Wrong e-mail or password")
        rule.onNodeWithText("Password").performTextReplacement("secret")
        rule.tap("Log in")
        rule.seen("Online")
        rule.seen("Anna")
        rule.tapIcon("Hide developer options")
        rule.gone("Developer options")
    }

    @Test fun logoutAfterConfirming() = ActivityScenario.launch(MainActivity::class.java).use {
        openProfileLoggedIn()
        rule.tap("Log out")
        // The confirmation dialog repeats the label, so the last clickable node with that text is
        // the dialog's button, not the profile's.
        rule.onAllNodesWithText("Log out").filter(hasClickAction()).onLast().performClick()
        rule.seen("Forgot password?")
        assertEquals(null, app.account.session.value)
        // The link is asked for at the login server: this machine's stand-in.
        runBlocking { app.settings.update { it.copy(developerOptions = true, server = ServerChoice.CUSTOM, customServer = url) } }
        rule.tap("Forgot password?")
        // More than one node may read E-mail, so the last editable one is filled.
        rule.onAllNodes(hasSetTextAction() and hasText("E-mail")).onLast().performTextReplacement("anna@example.org")
        rule.tap("Send link")
        rule.seen("We sent you an e-mail to reset your password.")
    }

    @Test fun namesAreChangedAndAnInvitationSentAndRevoked() = ActivityScenario.launch(MainActivity::class.java).use {
        openProfileLoggedIn()
        rule.onNodeWithContentDescription("Your name").performClick()
        // The name field is found by its current value and replaced, and the saved value must then
        // be shown.
        rule.onNode(hasSetTextAction() and hasText("Anna")).performTextReplacement("Annie")
        rule.tap("Save")
        rule.seen("Annie")
        rule.tap("Change user name")
        rule.onNode(hasSetTextAction() and hasText("User name")).performTextReplacement("annie")
        rule.tap("Save")
        rule.seen("annie")
        rule.onNodeWithText("E-mail").performTextInput("carl@example.org")
        rule.tap("Send invitation")
        rule.seen("Invitation sent to carl@example.org")
        rule.seen("Invitation pending")
        // Withdrawing the pending invitation must remove its row.
        rule.tapIcon("Withdraw")
        rule.gone("Invitation pending")
    }

    @Test fun theServersNewerApkIsOfferedForDownload() = ActivityScenario.launch(MainActivity::class.java).use {
        openProfileLoggedIn()
        rule.tap("Check for updates")
        rule.seen("Kochbuch stand-in 1.0")
        rule.seen("Update available (2.0)")
        rule.tap("Download update")
        // Download update must start an activity whose data is the apk URL the stub reported; the
        // shadow of the application records that started intent.
        assertEquals("http://127.0.0.1/kochbuch.apk", shadowOf(context as Application).nextStartedActivity.dataString)
    }

    @Test fun anOfflineServerIsRetriedAndAnExpiredLoginOffersToLogInAgain() = ActivityScenario.launch(MainActivity::class.java).use {
        runBlocking { app.account.login(url, "anna@example.org", "secret") }
        // With the server stopped after login, the profile must show Offline.
        server.stop()
        rule.tap("Friends")
        rule.tap("A")
        rule.seen("Offline")
        // The server is back, without the session: the login has expired.
        val again = AppServerStub(listOf("anna@example.org:secret:Anna")).apply { start(url.substringAfterLast(':').toInt()) }
        // The finally stops the second stub even when a step fails, because @After only stops the
        // first one.
        try {
            rule.tap("Retry")
            rule.seen("Login expired")
            rule.tap("Log in again")
            rule.seen("Forgot password?")
        } finally {
            again.stop()
        }
    }
}
