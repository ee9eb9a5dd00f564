/*
 * Shows a dialog for importing a recipe from a URL into a chosen cookbook. The dialog reads
 * cookbooks, progress, errors and the import result from an ImportRecipeViewModel, and keeps the
 * edited URL and the chosen target in saveable local state. Confirming calls vm.import with the
 * resolved cookbook id and the URL. When the state reports an imported (cookbookId, recipeId)
 * pair, an effect calls vm.reset() and then onImported. While an import is running, dismissal is
 * blocked and a spinner replaces the confirm button.
 */
package com.quadelin.kochbuch.ui.importer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quadelin.kochbuch.KochbuchApplication
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.model.CookbookType
import com.quadelin.kochbuch.data.source.SourceException
import com.quadelin.kochbuch.ui.components.errorMessage
import com.quadelin.kochbuch.ui.components.icon

/** Returns the first http(s) URL found in [text], or null if there is none. */
fun extractUrl(text: String?): String? = text?.let { Regex("https?://\\S+").find(it)?.value }

/**
 * Imports a recipe from a web URL into one of the cookbooks, via the [ImportRecipeViewModel].
 * [initialUrl] is prefilled; [preselectedCookbookId] is the optional save target. [onImported] receives
 * (cookbookId, recipeId).
 */
@Composable
fun ImportRecipeDialog(
    initialUrl: String,
    preselectedCookbookId: String?,
    onDismiss: () -> Unit,
    onImported: (cookbookId: String, recipeId: String) -> Unit,
) {
    val app = LocalContext.current.applicationContext as KochbuchApplication
    // The key includes initialUrl, so each distinct initial URL gets its own view model instance
    // under the same owner, while recompositions with the same URL reuse the existing one.
    val vm: ImportRecipeViewModel = viewModel(
        key = "import-$initialUrl",
        factory = viewModelFactory { initializer { ImportRecipeViewModel(app.container.cookbooks) } },
    )
    val state by vm.state.collectAsStateWithLifecycle()
    // rememberSaveable uses initialUrl and preselectedCookbookId only on first composition, so
    // later changes to those parameters do not overwrite the user's edits.
    var url by rememberSaveable { mutableStateOf(initialUrl) }
    var target by rememberSaveable { mutableStateOf(preselectedCookbookId) }
    // Falls back to the first cookbook when target is null or not in the list. For example, target
    // "b" with cookbooks [a, c] gives "a". An empty list gives null, which disables the import
    // button.
    val selected = target?.takeIf { id -> state.cookbooks.any { it.id == id } }
        ?: state.cookbooks.firstOrNull()?.id

    // The effect restarts whenever state.imported changes and does nothing while it is null. reset
    // is called before the callback fires.
    LaunchedEffect(state.imported) {
        state.imported?.let { (cookbookId, recipeId) -> vm.reset(); onImported(cookbookId, recipeId) }
    }
    // Remembered against vm and onDismiss, so the same lambda serves the cancel button and outside
    // taps until either of them changes.
    val dismiss = remember(vm, onDismiss) { { vm.reset(); onDismiss() } }
    // Outside taps and back presses are ignored while an import is in progress, matching the
    // disabled cancel button.
    AlertDialog(
        onDismissRequest = { if (!state.working) dismiss() },
        title = { Text(stringResource(R.string.import_recipe)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.import_hint), style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = url, onValueChange = { url = it },
                    label = { Text(stringResource(R.string.recipe_url)) },
                    placeholder = { Text("https://…") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                )
                // The radio list appears only when there is more than one cookbook. With exactly
                // one, selected already resolves to it.
                if (state.cookbooks.size > 1) {
                    Text(
                        stringResource(R.string.save_in),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    for (cb in state.cookbooks) {
                        Row(
                            Modifier.fillMaxWidth()
                                .selectable(cb.id == selected, onClick = { target = cb.id }),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(cb.id == selected, onClick = { target = cb.id })
                            Icon(cb.type.icon(), null, Modifier.size(18.dp))
                            Text(cb.name, Modifier.padding(start = 8.dp))
                        }
                    }
                }
                // The extra hint appears only when the effective selection, not the raw target, is
                // a NEXTCLOUD cookbook.
                val nextcloudSelected = state.cookbooks.firstOrNull { it.id == selected }
                    ?.takeIf { it.type == CookbookType.NEXTCLOUD }
                if (nextcloudSelected != null) {
                    Text(
                        stringResource(R.string.import_nextcloud_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                // NoRecipeFound gets its own message, and every other error is formatted by
                // errorMessage.
                state.error?.let { e ->
                    val message = if (e is SourceException.NoRecipeFound) stringResource(R.string.error_no_recipe_found)
                    else errorMessage(e)
                    Text(
                        message,
                        modifier = Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // With no cookbooks, selected is null, so this message goes with a permanently
                // disabled import button.
                if (state.cookbooks.isEmpty()) {
                    Text(
                        stringResource(R.string.no_editable_cookbook),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            if (state.working) {
                // Replacing the button with a spinner prevents a second import from starting while
                // one is running.
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            } else {
                // The !! is guarded by enabled, which requires selected to be non-null. The URL is
                // passed exactly as typed, without trimming or extractUrl.
                TextButton(
                    onClick = { vm.import(selected!!, url) },
                    enabled = url.isNotBlank() && selected != null,
                ) { Text(stringResource(R.string.import_recipe)) }
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss, enabled = !state.working) { Text(stringResource(R.string.cancel)) }
        },
    )
}
