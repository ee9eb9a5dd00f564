/*
 * Hosts the Compose UI and turns text shared into the app into a pending URL. receive stores it in
 * sharedUrl, both at first creation and through onNewIntent. The UI clears it through
 * onSharedUrlConsumed.
 */
package com.quadelin.kochbuch

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quadelin.kochbuch.ui.KochbuchAppUi
import com.quadelin.kochbuch.ui.importer.extractUrl

/** The launcher; a text shared into the app (ACTION_SEND) opens the import dialog for its URL. */
class MainActivity : ComponentActivity() {
    /**
     * This is Compose state, so assigning it recomposes KochbuchAppUi. Null means no URL is
     * pending.
     */
    private var sharedUrl by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped when the activity is recreated, so the same launch intent is not read again.
        if (savedInstanceState == null) receive(intent)
        setContent {
            MaterialTheme {
                KochbuchAppUi(sharedUrl = sharedUrl, onSharedUrlConsumed = { sharedUrl = null })
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receive(intent)
    }

    private fun receive(intent: Intent?) {
        // Other actions leave sharedUrl as it is. Whatever extractUrl returns, including null, is
        // stored.
        if (intent?.action == Intent.ACTION_SEND) sharedUrl = extractUrl(intent.getStringExtra(Intent.EXTRA_TEXT))
    }
}
