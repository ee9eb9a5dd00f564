/*
 * Renders the form for adding a cookbook and forwards the user's choices to AddCookbookViewModel,
 * whose state drives what the screen shows. Type, name and Nextcloud credentials live in saveable
 * local state; the view model is only called when a button is pressed or a file is picked. The
 * view model's state then flows back: Working, WaitingForNextcloud and Importing lock the form,
 * Error shows a message, and Done triggers navigation through onCreated. Nextcloud has two paths:
 * a browser sign-in through loginWithNextcloud, or an app password passed to create. Local and
 * server cookbooks can also be built from an imported file.
 */
package com.quadelin.kochbuch.ui.cookbooks

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quadelin.kochbuch.KochbuchApplication
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.model.CookbookType
import com.quadelin.kochbuch.ui.appContainer
import com.quadelin.kochbuch.ui.components.errorMessage
import com.quadelin.kochbuch.ui.components.label
import com.quadelin.kochbuch.ui.components.icon

/** Screen for creating a cookbook (local, on the server or in Nextcloud), optionally by
 * importing a file. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddCookbookScreen(
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
    onOpenProfile: () -> Unit,
) {
    // The application context must be a KochbuchApplication; any other Application type makes this
    // cast throw.
    val context = LocalContext.current
    val app = context.applicationContext as KochbuchApplication
    // viewModel() keeps one instance per owner across recompositions and configuration changes, so
    // this initializer runs only when no instance exists yet. It wires in the container's
    // cookbooks and httpClient.
    val vm: AddCookbookViewModel = viewModel(factory = viewModelFactory {
        initializer {
            AddCookbookViewModel(
                app.container.cookbooks,
                app.container.httpClient,
            )
        }
    })

    val uriHandler = LocalUriHandler.current
    // A null session means nobody is logged in, and that is what isLoggedIn below tests.
    val session by appContainer().account.session
        .collectAsStateWithLifecycle()
    val isLoggedIn = session != null
    val state by vm.state.collectAsStateWithLifecycle()

    // rememberSaveable keeps every form field across configuration changes. Switching type hides
    // fields but does not clear them, so a URL typed under Nextcloud is still there after
    // switching away and back.
    var type by rememberSaveable { mutableStateOf(CookbookType.LOCAL) }
    var name by rememberSaveable { mutableStateOf("") }
    var url by rememberSaveable { mutableStateOf("") }
    var user by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var showPassword by rememberSaveable { mutableStateOf(false) }
    // App-password login instead of the browser sign-in.
    var manualLogin by rememberSaveable { mutableStateOf(false) }

    // Import an existing cookbook from a file; the picked file is handed to the view model.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.createFromFile(type == CookbookType.SERVER, name.trim(), uri)
    }

    // The import text is computed here in composition rather than inside the effect. The effect
    // reads it as captured from the composition that started it, which is the one that saw the
    // Done state.
    val imported = (state as? AddCookbookViewModel.State.Done)?.imported
    val importedMessage = imported?.let { importResultText(it) }
    // Keyed on state, so the effect restarts on every state change and acts at most once per new
    // state value. On Done it shows the import summary as a toast, when there is one, before
    // calling onCreated with the new id.
    LaunchedEffect(state) {
        val s = state
        if (s is AddCookbookViewModel.State.Done) {
            importedMessage?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
            onCreated(s.id)
        } else if (s is AddCookbookViewModel.State.WaitingForNextcloud) {
            // Hand the URL to the browser. A failure here is non-fatal: the flow keeps running,
            // the user still has the card's own link to open it by hand.
            runCatching { uriHandler.openUri(s.loginUrl) }
        }
    }

    val defaultName = when (type) {
        CookbookType.LOCAL -> stringResource(R.string.default_name_local)
        CookbookType.SERVER -> stringResource(R.string.default_name_server)
        CookbookType.NEXTCLOUD -> url.trim().substringAfter("://")
            .substringBefore('/').substringBefore(':')
            .ifBlank { stringResource(R.string.type_nextcloud) }
    }
    // A server cookbook needs an account, and a Nextcloud one needs a server to sign in against.
    val canCreate = when (type) {
        CookbookType.LOCAL -> true
        CookbookType.SERVER -> isLoggedIn
        // With browser sign-in only the URL is required. With manualLogin, user and password must
        // also be non-blank. For example, a URL with an empty password is accepted until
        // manualLogin is turned on.
        CookbookType.NEXTCLOUD -> url.isNotBlank() && (!manualLogin || (user.isNotBlank() && password.isNotBlank()))
    }
    // Any of these three states counts as in progress. This disables the name and URL fields and
    // both action buttons, so a second request cannot start while one is running.
    val working = state is AddCookbookViewModel.State.Working ||
        state is AddCookbookViewModel.State.WaitingForNextcloud ||
        state is AddCookbookViewModel.State.Importing

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.add_cookbook)) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, null) } },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // Segments follow the enum's declaration order. itemShape(i, size) gives the first
                // and last segment their rounded outer corners.
                CookbookType.entries.forEachIndexed { i, t ->
                    SegmentedButton(
                        selected = type == t, onClick = { type = t },
                        shape = SegmentedButtonDefaults.itemShape(i, CookbookType.entries.size),
                        icon = { Icon(t.icon(), null, Modifier.size(18.dp)) },
                        label = { Text(stringResource(t.label), maxLines = 1) },
                    )
                }
            }

            // The server hint changes with login state, so the user learns that an account is
            // needed before the create button is enabled.
            Hint(
                when (type) {
                    CookbookType.LOCAL -> stringResource(R.string.hint_local)
                    CookbookType.NEXTCLOUD -> stringResource(R.string.hint_nextcloud)
                    CookbookType.SERVER ->
                        stringResource(if (isLoggedIn) R.string.hint_server else R.string.hint_server_login)
                },
            )

            // The URL field is shown only for Nextcloud, but its value stays in state when another
            // type is selected.
            if (type == CookbookType.NEXTCLOUD) {
                OutlinedTextField(
                    url, { url = it }, Modifier.fillMaxWidth(), enabled = !working,
                    label = { Text(stringResource(R.string.server_url)) },
                    placeholder = { Text("https://cloud.example.com") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
            }

            OutlinedTextField(
                name, { name = it }, Modifier.fillMaxWidth(), enabled = !working,
                label = {
                    Text(stringResource(if (type == CookbookType.NEXTCLOUD) R.string.name_optional else R.string.name))
                },
                placeholder = { Text(defaultName) }, singleLine = true,
            )

            // A server cookbook needs an account; offer the way to log in.
            if (type == CookbookType.SERVER && !isLoggedIn) {
                // This only navigates to the profile. Once a session appears, isLoggedIn becomes
                // true and this button is replaced by an enabled create button.
                FilledTonalButton(onClick = onOpenProfile) {
                    Text(stringResource(R.string.login))
                }
            }

            // App-password fields, shown when the browser sign-in is not used.
            if (type == CookbookType.NEXTCLOUD && manualLogin) {
                OutlinedTextField(
                    user, { user = it }, Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.username)) }, singleLine = true,
                )
                // Toggling showPassword swaps between masked and plain text. The trailing icon
                // shows the action the tap will take, not the current mode.
                OutlinedTextField(
                    password, { password = it }, Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.password)) },
                    singleLine = true,
                    visualTransformation =
                        if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        IconButton(onClick = { showPassword = !showPassword }) {
                            Icon(
                                if (showPassword) Icons.Outlined.VisibilityOff
                                else Icons.Outlined.Visibility, null,
                            )
                        }
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
            }

            (state as? AddCookbookViewModel.State.Error)?.let {
                // errorMessage turns the view model's error value into displayable text. The
                // message stays until the state leaves Error.
                Text(errorMessage(it.error), color = MaterialTheme.colorScheme.error)
            }

            // While the browser sign-in is pending: reopen the login page or cancel.
            (state as? AddCookbookViewModel.State.WaitingForNextcloud)?.let { waiting ->
                OutlinedCard {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                            Text(stringResource(R.string.nextcloud_waiting), Modifier.padding(start = 12.dp))
                        }
                        Text(
                            stringResource(R.string.nextcloud_waiting_hint),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Reopens the same login URL the effect opened. As in the effect, a
                            // failure to open is swallowed so the waiting flow continues.
                            OutlinedButton(
                                onClick = { runCatching { uriHandler.openUri(waiting.loginUrl) } },
                            ) { Text(stringResource(R.string.nextcloud_open_again)) }
                            // The cancel handler comes from a CancelLoginReference built around
                            // the view model. It is the only way out of the waiting state on this
                            // screen, because the normal action row is hidden while waiting.
                            TextButton(onClick = CancelLoginReference(vm)::invoke) {
                                Text(stringResource(R.string.cancel))
                            }
                        }
                    }
                }
            }

            // The login-mode toggle is hidden while work is in progress, so the mode cannot change
            // in the middle of a sign-in or create.
            if (type == CookbookType.NEXTCLOUD && !working) {
                TextButton(onClick = { manualLogin = !manualLogin }) {
                    Text(
                        stringResource(
                            if (manualLogin) R.string.nextcloud_use_browser_login
                            else R.string.nextcloud_use_app_password,
                        ),
                    )
                }
            }

            // Import progress: a determinate bar with a count once the total is known.
            (state as? AddCookbookViewModel.State.Importing)?.let { importing ->
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The total must be positive before dividing; otherwise an indeterminate bar
                    // is shown. For example, done 3 of total 12 draws the bar at 0.25 with the
                    // count text beside it.
                    if (importing.total > 0) {
                        LinearProgressIndicator(
                            progress = { importing.done.toFloat() / importing.total },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            stringResource(R.string.progress_count, importing.done, importing.total),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            }

            // While the browser sign-in is pending, the card above replaces this row, leaving only
            // its reopen and cancel actions.
            if (state !is AddCookbookViewModel.State.WaitingForNextcloud) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.align(Alignment.End),
                ) {
                    // Importing from a file is offered for local and server cookbooks.
                    if (type != CookbookType.NEXTCLOUD) {
                        // The picker is offered several MIME types so that files reported as
                        // generic binary or plain text can still be chosen. The chosen URI reaches
                        // the view model through the picker callback, together with the trimmed
                        // name and whether the type is SERVER.
                        OutlinedButton(
                            onClick = {
                                picker.launch(
                                    arrayOf(
                                        "application/zip",
                                        "application/x-zip-compressed",
                                        "application/json",
                                        "application/octet-stream",
                                        "text/plain",
                                    ),
                                )
                            },
                            enabled = canCreate && !working,
                        ) { Text(stringResource(R.string.create_from_file)) }
                    }
                    // Both branches replace a blank name (including whitespace-only) with
                    // defaultName. The browser path sends only the name and URL.
                    Button(
                        onClick = {
                            if (type == CookbookType.NEXTCLOUD && !manualLogin) {
                                // Browser sign-in: only the name and the server are needed.
                                vm.loginWithNextcloud(
                                    name.ifBlank { defaultName },
                                    url,
                                )
                            } else {
                                // All fields are passed whatever the type, so the view model
                                // receives the URL and credentials even for local and server
                                // cookbooks.
                                vm.create(type, name.ifBlank { defaultName }, url, user, password)
                            }
                        },
                        enabled = canCreate && !working,
                    ) {
                        // The inline spinner appears for Working, and for WaitingForNextcloud only
                        // in principle, since this row is hidden in that state. Importing is left
                        // out because the progress bar above already shows it.
                        if (working && state !is AddCookbookViewModel.State.Importing) {
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                        }
                        Text(
                            stringResource(
                                when {
                                    // Non-Nextcloud types always read "create". For Nextcloud the
                                    // label follows the login mode chosen with the toggle.
                                    type != CookbookType.NEXTCLOUD -> R.string.create
                                    manualLogin -> R.string.connect
                                    else -> R.string.nextcloud_login
                                },
                            ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a short explanatory text in an outlined card with an info icon, tinted in the theme's
 * primary colour.
 */
@Composable
private fun Hint(text: String) {
    OutlinedCard {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.Start) {
            Icon(Icons.Outlined.Info, null, tint = MaterialTheme.colorScheme.primary)
            Text(text, Modifier.padding(start = 12.dp), style = MaterialTheme.typography.bodySmall)
        }
    }
}
