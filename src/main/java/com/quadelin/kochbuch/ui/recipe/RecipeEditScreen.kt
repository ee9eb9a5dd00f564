/*
 * Renders a form for creating a new recipe or editing an existing one, backed by a
 * RecipeEditViewModel built from the two ids and the application container's cookbooks. Every
 * input sends a copy of the current form through vm.edit, and the screen redraws from the state
 * flow it collects. The save action calls vm.save, and the screen leaves through onSaved once the
 * state reports a saved id. While the state is dirty, both the system back gesture and the top bar
 * arrow open a discard dialog instead of leaving. ImageField shows the image preview or the pick
 * button, and Field gives every text input the same shape.
 */
package com.quadelin.kochbuch.ui.recipe

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quadelin.kochbuch.KochbuchApplication
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.ui.components.ConfirmDialog
import com.quadelin.kochbuch.ui.components.RecipeImage
import com.quadelin.kochbuch.ui.components.errorMessage

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecipeEditScreen(
    cookbookId: String,
    recipeId: String?,
    onBack: () -> Unit,
    onSaved: (String) -> Unit,
) {
    // The container's cookbooks member is passed to the view model, and the cast requires the
    // running application object to be a KochbuchApplication.
    val container = (LocalContext.current.applicationContext as KochbuchApplication).container
    // The factory's initializer runs only when this owner has no RecipeEditViewModel yet. A later
    // recomposition with other ids reuses the existing instance rather than building a new one.
    val vm: RecipeEditViewModel = viewModel(
        factory = viewModelFactory {
            initializer { RecipeEditViewModel(cookbookId, recipeId, container.cookbooks) }
        },
    )
    // Collection pauses while the lifecycle is below STARTED, and every state update recomposes
    // the whole screen.
    val state by vm.state.collectAsStateWithLifecycle()
    // Held with remember, so an open discard dialog does not survive a configuration change.
    var confirmDiscard by remember { mutableStateOf(false) }
    val form = state.form

    // Keyed on savedId, so the effect reruns only when that value changes. A null does nothing,
    // and each new non-null id calls onSaved once.
    LaunchedEffect(state.savedId) { state.savedId?.let(onSaved) }

    // When the form is clean the handler is disabled and the system back press falls through to
    // the normal navigation.
    BackHandler(enabled = state.dirty) { confirmDiscard = true }

    // Cancelling the picker yields null and leaves the form untouched. A picked image is stored as
    // its URI string, which does not start with http, so the raw URL field below stays hidden
    // while uploads are supported.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) vm.edit { it.copy(imageUrl = uri.toString()) }
    }

    // The title depends only on whether recipeId is null. The arrow uses the same dirty check as
    // BackHandler, so both exits lead to the same dialog.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (recipeId == null) R.string.new_recipe else R.string.edit_recipe)) },
                navigationIcon = {
                    IconButton(onClick = { if (state.dirty) confirmDiscard = true else onBack() }) {
                        PhosphorArrowLeft(contentDescription = stringResource(R.string.back))
                    }
                },
                actions = {
                    if (state.saving) {
                        // While saving, the spinner takes the place of the save button, so save
                        // cannot be tapped again until the state clears saving.
                        CircularProgressIndicator(
                            modifier = Modifier
                                .padding(horizontal = 16.dp)
                                .size(24.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        // Save needs a name with some non-space character and a finished load. For
                        // example, a name of three spaces keeps the button disabled.
                        TextButton(
                            onClick = vm::save,
                            enabled = form.name.isNotBlank() && !state.loading,
                        ) { Text(stringResource(R.string.save)) }
                    }
                },
            )
        },
    ) { padding ->
        if (state.loading) {
            // The Scaffold padding is applied here as well, so the spinner is centred in the area
            // below the top bar.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Returns early so that no form fields are built from a form that is still loading.
            return@Scaffold
        }
        // The modifiers run in order. Scaffold padding comes first, then IME padding so the
        // focused field stays above the keyboard, then scrolling, and the 16dp inset last, inside
        // the scrolled content.
        Column(
            modifier = Modifier
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The error text sits at the top of the form and is turned into readable text by
            // errorMessage.
            state.error?.let {
                Text(
                    errorMessage(it),
                    color = MaterialTheme.colorScheme.error,
                )
            }

            // Removing the image sets imageUrl to an empty string, which makes ImageField show the
            // add button or nothing at all.
            ImageField(
                imageUrl = form.imageUrl,
                cookbookId = cookbookId,
                canUpload = state.supportsImageUpload,
                onPick = {
                    pickImage.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                },
                onRemove = { vm.edit { it.copy(imageUrl = "") } },
            )
            // Raw URL entry only where uploads aren't supported or the image is already a web URL.
            if (!state.supportsImageUpload || form.imageUrl.startsWith("http")) {
                Field(
                    value = form.imageUrl,
                    onChange = { v -> vm.edit { it.copy(imageUrl = v) } },
                    label = R.string.image_url,
                    keyboardType = KeyboardType.Uri,
                )
            }

            // The only field that save checks; the enabled state of the save button follows its
            // text.
            Field(
                value = form.name,
                onChange = { v -> vm.edit { it.copy(name = v) } },
                label = R.string.recipe_name,
                capitalize = true,
            )
            // Multi-line, with the hint saying that markdown is accepted.
            Field(
                value = form.description,
                onChange = { v -> vm.edit { it.copy(description = v) } },
                label = R.string.description,
                singleLine = false,
                capitalize = true,
                supporting = R.string.markdown_hint,
            )
            Field(
                value = form.category,
                onChange = { v -> vm.edit { it.copy(category = v) } },
                label = R.string.category,
                capitalize = true,
            )
            // Offers stored categories that contain the typed text, ignoring case, but not one
            // identical to it. Typing "sup" offers "Suppe". Typing "suppe" still offers "Suppe",
            // because the equality check is case-sensitive. An empty category matches every entry,
            // so all categories are shown.
            val suggestions = state.categories.filter {
                it != form.category && it.contains(form.category, ignoreCase = true)
            }
            if (suggestions.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping a chip makes the category equal to that chip's text, so that entry
                    // drops out of the suggestions on the next recomposition.
                    items(suggestions) { s ->
                        AssistChip(onClick = { vm.edit { it.copy(category = s) } }, label = { Text(s) })
                    }
                }
            }

            // Stored exactly as typed; any splitting into single keywords happens outside this
            // screen.
            Field(
                value = form.keywords,
                onChange = { v -> vm.edit { it.copy(keywords = v) } },
                label = R.string.keywords_hint,
            )

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Every character that is not a digit is dropped before the form is updated. A
                // pasted "1 1/2" becomes "112", and "45 min" becomes "45".
                Field(
                    value = form.servings,
                    onChange = { v -> vm.edit { it.copy(servings = v.filter(Char::isDigit)) } },
                    label = R.string.servings,
                    modifier = Modifier.weight(1f),
                    keyboardType = KeyboardType.Number,
                )
                Field(
                    value = form.prepTime,
                    onChange = { v -> vm.edit { it.copy(prepTime = v.filter(Char::isDigit)) } },
                    label = R.string.prep_minutes,
                    modifier = Modifier.weight(1f),
                    keyboardType = KeyboardType.Number,
                )
            }
            // Cook and total times are kept as independent entries, and neither is computed from
            // the others.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Field(
                    value = form.cookTime,
                    onChange = { v -> vm.edit { it.copy(cookTime = v.filter(Char::isDigit)) } },
                    label = R.string.cook_minutes,
                    modifier = Modifier.weight(1f),
                    keyboardType = KeyboardType.Number,
                )
                Field(
                    value = form.totalTime,
                    onChange = { v -> vm.edit { it.copy(totalTime = v.filter(Char::isDigit)) } },
                    label = R.string.total_minutes,
                    modifier = Modifier.weight(1f),
                    keyboardType = KeyboardType.Number,
                )
            }

            // No capitalization is set here, unlike the instructions field; the supporting text
            // explains how to write section headings.
            Field(
                value = form.ingredients,
                onChange = { v -> vm.edit { it.copy(ingredients = v) } },
                label = R.string.ingredients_hint,
                singleLine = false,
                minLines = 5,
                supporting = R.string.section_heading_hint,
            )
            Field(
                value = form.instructions,
                onChange = { v -> vm.edit { it.copy(instructions = v) } },
                label = R.string.instructions_hint,
                singleLine = false,
                minLines = 5,
                capitalize = true,
                supporting = R.string.section_heading_hint,
            )
            // A shorter multi-line field with no supporting hint.
            Field(
                value = form.tools,
                onChange = { v -> vm.edit { it.copy(tools = v) } },
                label = R.string.tools_hint,
                singleLine = false,
                minLines = 2,
            )
            // Uses the URI keyboard and, like the other fields, stores the raw text without
            // checks.
            Field(
                value = form.sourceUrl,
                onChange = { v -> vm.edit { it.copy(sourceUrl = v) } },
                label = R.string.source_url,
                keyboardType = KeyboardType.Uri,
            )
        }
    }

    // Drawn outside the Scaffold so it appears over the whole screen. Confirming calls onBack
    // directly, and dismissing only closes the dialog and keeps the edits.
    if (confirmDiscard) {
        ConfirmDialog(
            title = stringResource(R.string.discard_changes_title),
            text = stringResource(R.string.discard_changes_text),
            confirmLabel = stringResource(R.string.discard),
            onConfirm = onBack,
            onDismiss = { confirmDiscard = false },
        )
    }
}

/**
 * Covers three cases. With an image it shows the preview with overlaid buttons. With no image but
 * upload support it shows an add button. With neither it shows nothing, and the parent's URL field
 * takes over.
 */
@Composable
private fun ImageField(
    imageUrl: String,
    cookbookId: String,
    canUpload: Boolean,
    onPick: () -> Unit,
    onRemove: () -> Unit,
) {
    // A string of only spaces counts as no image.
    if (imageUrl.isNotBlank()) {
        Box(contentAlignment = Alignment.TopStart) {
            // The preview is held at a 16:9 ratio across the full width, so its height follows the
            // screen width.
            RecipeImage(
                imageUrl = imageUrl,
                cookbookId = cookbookId,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(16.dp)),
            )
            // Aligned to the top end of the Box, so the buttons sit over the image's top corner.
            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Changing the image needs upload support, but the remove button below is always
                // offered.
                if (canUpload) {
                    FilledTonalIconButton(onClick = onPick) {
                        PhosphorImage(contentDescription = stringResource(R.string.change_image))
                    }
                }
                FilledTonalIconButton(onClick = onRemove) {
                    PhosphorX(contentDescription = stringResource(R.string.delete))
                }
            }
        }
    } else if (canUpload) {
        // Reached only when there is no image and uploads are supported.
        OutlinedButton(onClick = onPick, modifier = Modifier.fillMaxWidth()) {
            // A null description marks the icon as decorative, since the text beside it already
            // names the action.
            PhosphorImage(contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.add_image))
        }
    }
}

/**
 * Wraps OutlinedTextField with full width, a single line and no capitalization as defaults. The
 * capitalize flag maps to sentence capitalization, and a null supporting id leaves the supporting
 * slot empty.
 */
@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    @StringRes label: Int,
    modifier: Modifier = Modifier.fillMaxWidth(),
    singleLine: Boolean = true,
    minLines: Int = 1,
    capitalize: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    @StringRes supporting: Int? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        label = { Text(stringResource(label)) },
        supportingText = supporting?.let { res -> { Text(stringResource(res)) } },
        singleLine = singleLine,
        minLines = minLines,
        keyboardOptions = KeyboardOptions(
            capitalization = if (capitalize) KeyboardCapitalization.Sentences else KeyboardCapitalization.None,
            keyboardType = keyboardType,
        ),
    )
}

// Plain placeholders for the Phosphor icons, whose art the project does not have.
@Composable
private fun PhosphorArrowLeft(contentDescription: String?) = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription)

/**
 * Draws the outlined image icon, used both for the change button and beside the add label.
 */
@Composable
private fun PhosphorImage(contentDescription: String?) = Icon(Icons.Outlined.Image, contentDescription)

@Composable
private fun PhosphorX(contentDescription: String?) = Icon(Icons.Outlined.Close, contentDescription)
