/*
 * Provides a dialog for viewing and managing who has access to a shared item. All server work goes
 * through the caller's suspend callbacks, each wrapped in step, which shows progress, records a
 * failure for display and reloads the member list afterwards. A debounced search fills a clickable
 * list of users, and text containing @ can be shared with as an address. A share to an address
 * that has no account turns into an offer to send an invitation. Member rows open a menu for
 * changing a role or revoking access, and revoking needs a confirmation.
 */
package com.quadelin.kochbuch.ui.sharing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.account.MemberDto
import com.quadelin.kochbuch.data.account.ShareTarget
import com.quadelin.kochbuch.data.account.UserSearchDto
import com.quadelin.kochbuch.data.source.SourceException
import com.quadelin.kochbuch.ui.appContainer
import com.quadelin.kochbuch.ui.components.ConfirmDialog
import com.quadelin.kochbuch.ui.components.errorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** String resource of a member role. */
private fun roleLabel(role: String): Int = when (role) {
    "owner" -> R.string.role_owner
    "editor" -> R.string.role_editor
    else -> R.string.role_viewer
}

/**
 * Members + sharing sheet used for cookbooks, menus, lists and recipes. Those who [canManage]
 * find people (friends first) or an e-mail address, share in a role, change roles and revoke
 * access; an unknown address can be invited. [onRemoveSelf], when given, lets a member leave.
 */
@Composable
fun ShareDialog(
    title: String,
    hint: String,
    canManage: Boolean,
    selfId: String,
    load: suspend () -> List<MemberDto>,
    share: suspend (ShareTarget, String) -> Unit,
    changeRole: suspend (String, String) -> Unit,
    unshare: suspend (String) -> Unit,
    invite: suspend (String) -> Unit,
    onDismiss: () -> Unit,
    onRemoveSelf: (suspend () -> Unit)? = null,
) {
    // Only the search effect below uses this.
    val friends = appContainer().friends
    val scope = rememberCoroutineScope()
    // This stays null until the first load succeeds, so the member section shows nothing, not even
    // the only-you text, until then.
    var members by remember { mutableStateOf<List<MemberDto>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<Throwable?>(null) }
    // This is the role given to new shares. It starts as viewer, and only viewer or editor can be
    // picked.
    var role by remember { mutableStateOf("viewer") }
    var results by remember { mutableStateOf<List<UserSearchDto>>(emptyList()) }
    var revoking by remember { mutableStateOf<MemberDto?>(null) }
    // query, notFoundEmail and info are kept as state objects rather than delegates because they
    // are handed on as objects to inviteAndReset.
    val query = remember { mutableStateOf("") }
    val notFoundEmail = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    // The text is resolved during composition because stringResource is composable and cannot be
    // called from the coroutine that later uses it.
    val invitedText = stringResource(R.string.invite_sent_share_later)

    // Runs one step on the main thread, where the dialog's state is written, then reloads the
    // members; a failure is shown and the members stay as they were.
    fun step(action: suspend () -> Unit) {
        scope.launch(Dispatchers.Main.immediate) {
            busy = true
            // Clearing the error at the start means a message stays visible only until the next
            // step begins.
            error = null
            try {
                action()
                members = load()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends quietly instead of being shown as
                // an error. This happens, for example, when the dialog leaves composition and the
                // remembered scope is cancelled.
                throw e
            } catch (e: Exception) {
                error = e
            } finally {
                // finally resets busy after success, failure or cancellation, which re-enables the
                // controls.
                busy = false
            }
        }
    }

    // The whole share, including the not-found fallback, runs inside one step, so the members are
    // reloaded after either outcome.
    fun shareWith(target: ShareTarget) = step {
        try {
            share(target, role)
            // On success the query is cleared, which restarts the search effect and empties the
            // results.
            query.value = ""
            info.value = null
        } catch (e: SourceException.UserNotFound) {
            // No account yet for this address: offer an invitation instead.
            notFoundEmail.value = (target as? ShareTarget.Email)?.email?.trim() ?: throw e
        }
    }

    // This runs once, on first composition. Running step with noOpShareAction gives the initial
    // load the same progress and error handling as every other step.
    LaunchedEffect(Unit) { step(::noOpShareAction) }
    // Waits for a pause in typing before searching people.
    LaunchedEffect(query.value) {
        val q = query.value.trim()
        // The results are cleared before the checks, so old matches disappear as soon as the text
        // changes.
        results = emptyList()
        // Users who cannot manage never search, and trimmed queries shorter than two characters
        // stop here.
        if (!canManage || q.length < 2) return@LaunchedEffect
        // Each change to query.value cancels this effect and starts a new one. Only a query left
        // unchanged for 300 ms reaches the search.
        delay(300)
        // A failed search shows an empty list rather than an error.
        results = runCatching { friends.search(q) }.getOrDefault(emptyList())
            .sortedWith(FriendStatusComparator())
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(hint, style = MaterialTheme.typography.bodySmall)
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                error?.let { Text(errorMessage(it), color = MaterialTheme.colorScheme.error) }
                info.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

                if (canManage) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Owner is never offered here; new shares use only viewer or editor.
                        listOf("viewer", "editor").forEach { r ->
                            FilterChip(
                                selected = role == r,
                                onClick = { role = r },
                                label = { Text(stringResource(roleLabel(r))) },
                            )
                        }
                    }
                    OutlinedTextField(
                        query.value,
                        { query.value = it; notFoundEmail.value = null; info.value = null },
                        Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.search_people_label)) },
                        singleLine = true,
                        enabled = !busy,
                    )
                    val q = query.value.trim()
                    val missing = notFoundEmail.value
                    // The branches are checked in order. A pending invitation wins over the
                    // short-query hint and the share-by-address button, so the address button is
                    // hidden while missing is set.
                    when {
                        missing != null -> {
                            Text(stringResource(R.string.no_account_for, missing))
                            OutlinedButton(onClick = {
                                step { inviteAndReset(invite, missing, invitedText, notFoundEmail, query, info) }
                            }, enabled = !busy) { Text(stringResource(R.string.send_invitation)) }
                        }
                        // For example, "a" shows the minimum-letters hint, while an empty query
                        // shows none of these branches.
                        q.isNotEmpty() && q.length < 2 ->
                            Text(stringResource(R.string.search_min_letters), style = MaterialTheme.typography.bodySmall)
                        // Any text containing @ is offered as an address, with no further check
                        // here.
                        q.contains('@') ->
                            OutlinedButton(onClick = { shareWith(ShareTarget.Email(q)) }, enabled = !busy) {
                                Text(stringResource(R.string.share_with_address))
                            }
                    }
                    // Search hits who already have access are hidden. Before the first load,
                    // members is null and nothing is filtered out.
                    val shown = results.filter { r -> members.orEmpty().none { it.user.id == r.id } }
                    // Because results is emptied at each change, this text also appears during the
                    // 300 ms wait and while a search is running.
                    if (q.length >= 2 && !q.contains('@') && shown.isEmpty()) {
                        Text(stringResource(R.string.no_users_found), style = MaterialTheme.typography.bodySmall)
                    }
                    // Friends get a badge. Other users show their username, or their e-mail when
                    // the username is null. Clicking shares with the user's id in the selected
                    // role.
                    shown.forEach { user ->
                        ListItem(
                            headlineContent = { Text(user.displayName) },
                            supportingContent = {
                                Text(
                                    if (user.friendStatus == "friend") stringResource(R.string.friend_badge)
                                    else user.username ?: user.email,
                                )
                            },
                            modifier = Modifier.clickable(enabled = !busy) { shareWith(ShareTarget.User(user.id)) },
                        )
                    }
                } else {
                    Text(stringResource(R.string.share_owner_only), style = MaterialTheme.typography.bodySmall)
                }

                HorizontalDivider()
                Text(stringResource(R.string.people_with_access), style = MaterialTheme.typography.titleSmall)
                // The only-you text appears when no listed member differs from selfId, which
                // includes an empty list.
                members?.let { list ->
                    if (list.none { it.user.id != selfId }) Text(stringResource(R.string.only_you))
                    // Passing canManage together with !busy disables every member menu while a
                    // step runs.
                    list.forEach { m ->
                        MemberRow(
                            member = m,
                            self = m.user.id == selfId,
                            canManage = canManage && !busy,
                            onRole = { r -> step { setRoleFor(changeRole, m, r) } },
                            onRevoke = { revoking = m },
                        )
                    }
                }
                // onDismiss runs only when runLeave returns normally. A failure jumps to step's
                // error handling and keeps the dialog open.
                onRemoveSelf?.let { leave ->
                    TextButton(onClick = { step { runLeave(leave); onDismiss() } }, enabled = !busy) {
                        Text(stringResource(R.string.remove_for_me))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.done)) } },
    )

    // onDismiss clears revoking, which removes this confirmation from composition.
    revoking?.let { m ->
        ConfirmDialog(
            title = stringResource(R.string.revoke_access_title),
            text = stringResource(R.string.revoke_access_text),
            confirmLabel = stringResource(R.string.revoke_access),
            onConfirm = { step { unshareMember(unshare, m) } },
            onDismiss = { revoking = null },
        )
    }
}

/** One member with their role; managers change the role or revoke access from its menu. */
@Composable
private fun MemberRow(
    member: MemberDto,
    self: Boolean,
    canManage: Boolean,
    onRole: (String) -> Unit,
    onRevoke: () -> Unit,
) {
    // Each row keeps its own menu-open flag.
    var open by remember { mutableStateOf(false) }
    ListItem(
        headlineContent = {
            Text(if (self) member.user.displayName + " " + stringResource(R.string.you_suffix) else member.user.displayName)
        },
        supportingContent = { Text(stringResource(roleLabel(member.role))) },
        trailingContent = {
            // The owner's own entry has no menu.
            if (canManage && !self && member.role != "owner") {
                // The Box anchors the dropdown to the icon button.
                Box {
                    IconButton(onClick = { open = true }) {
                        Icon(Icons.Outlined.MoreVert, stringResource(R.string.change_access))
                    }
                    // Every item closes the menu before calling back, so the menu does not stay
                    // open while the step runs.
                    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                        // Only roles the member does not already have are listed: an editor sees
                        // just viewer, and a viewer sees just editor.
                        listOf("viewer", "editor").filter { it != member.role }.forEach { r ->
                            DropdownMenuItem(
                                text = { Text(stringResource(roleLabel(r))) },
                                onClick = { open = false; onRole(r) },
                            )
                        }
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.revoke_access_of, member.user.displayName)) },
                            onClick = { open = false; onRevoke() },
                        )
                    }
                }
            }
        },
    )
}
