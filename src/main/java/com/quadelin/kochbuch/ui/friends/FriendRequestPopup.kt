package com.quadelin.kochbuch.ui.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.ui.appContainer

import kotlinx.coroutines.launch

/**
 * Pops up the oldest incoming friend request over any screen, with accept and reject. "Later"
 * hides that request until the app is started again; it stays on the Friends tab.
 */
@Composable
fun FriendRequestPopup() {
    val friends = appContainer().friends
    val requests by friends.requests.collectAsStateWithLifecycle()
    // Collected here, as this is composed over every screen: one live connection keeps the
    // requests, the Friends tab's badge and the tab itself current.
    remember(friends) { friends.liveUpdates() }.collectAsStateWithLifecycle(false)
    var later by remember { mutableStateOf(emptySet<String>()) }
    val scope = rememberCoroutineScope()
    val request = requests.firstOrNull { it.incoming && it.id !in later } ?: return
    // A failed answer leaves the request in the list, so the popup stays for another try.
    AlertDialog(
        onDismissRequest = { later = later + request.id },
        title = { Text(stringResource(R.string.friend_request_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(request.user.displayName, style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.wants_to_be_friends))
                Text(stringResource(R.string.friend_request_text), style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton(onClick = { scope.launch { runCatching { friends.accept(request.id) } } }) {
                Text(stringResource(R.string.accept))
            }
        },
        dismissButton = {
            Row {
                TextButton(onClick = { later = later + request.id }) { Text(stringResource(R.string.later)) }
                TextButton(onClick = { scope.launch { runCatching { friends.reject(request.id) } } }) {
                    Text(stringResource(R.string.reject))
                }
            }
        },
    )
}
