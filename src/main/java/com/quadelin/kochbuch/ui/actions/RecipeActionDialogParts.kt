/*
 * Builds parts of the recipe action dialogs in Compose: a cookbook picker, the confirm and cancel
 * buttons of the add-to-menu dialog, a persons stepper and a section heading. Each small factory
 * function returns a callback that writes its argument into the given MutableState. The confirm
 * button reads the menu id, new name, online flag and persons holders when clicked and forwards
 * them to the view model's addToMenu. Cancel goes through a callable class that calls the view
 * model's dismiss.
 */
package com.quadelin.kochbuch.ui.actions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.ui.components.icon
import com.quadelin.kochbuch.ui.components.label

// Dialog that lets the user pick a cookbook from a list.
@Composable
@Suppress("LAMBDA_IS_NOT_LAST_PARAMETER")
fun ChooseCookbookDialog(
    cookbooks: List<CookbookConfig>,
    title: String,
    message: String? = null,
    onDismiss: () -> Unit,
    onChoose: (CookbookConfig) -> Unit
) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { },
    dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
    title = { Text(title) },
    text = {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // The message is optional; when it is null the list starts right under the title.
            if (message != null)
                Text(message, Modifier.padding(bottom = 8.dp))
            // There is one row per cookbook, in list order. An empty list leaves only the message
            // and the cancel button, since the confirm slot is empty and choosing happens by
            // tapping a row.
            for (config in cookbooks) {
                // A tap calls onChoose with that config but never onDismiss, so closing the dialog
                // after a choice is left to the caller.
                ListItem(
                    headlineContent = { Text(config.name) },
                    supportingContent = { Text(stringResource(config.type.label)) },
                    leadingContent = { Icon(config.type.icon(), null) },
                    modifier = Modifier.clickable { onChoose(config) }
                )
            }
        }
    }
)

/**
 * A null id means no existing menu is selected. The confirm button treats that as the new-menu
 * case, which needs a non-blank name.
 */
internal fun selectNewMenu(menuId: MutableState<String?>): () -> Unit = { menuId.value = null }

internal fun updateNewName(newName: MutableState<String>): (String) -> Unit = { newName.value = it }

/**
 * No range check happens here; only the stepper's buttons keep the count between 1 and 999.
 */
internal fun updatePersons(persons: MutableState<Int>): (Int) -> Unit = { persons.value = it }

internal fun updateNewOnline(newOnline: MutableState<Boolean>): (Boolean) -> Unit = { newOnline.value = it }

/**
 * Each MutableState value is read inside the click lambda, so the values sent are the ones current
 * at click time.
 */
@Composable
internal fun AddToMenuConfirmButton(
    actions: RecipeActionsViewModel,
    d: RecipeActionsViewModel.Dialog.AddToMenu,
    recipe: Recipe,
    menuId: MutableState<String?>,
    newName: MutableState<String>,
    newOnline: MutableState<Boolean>,
    persons: MutableState<Int>,
) {
    // The enabled check reads state during composition, so the button recomposes as the user types
    // or picks. For example, with menuId null and the name "  " it stays disabled.
    TextButton(
        onClick = {
            actions.addToMenu(
                d.ref,
                recipe,
                menuId.value,
                newName.value,
                // A new menu can only be created online when the user is logged in.
                newOnline.value && d.loggedIn,
                persons.value,
            )
        },
        // Either an existing menu is chosen or a name for a new one is given.
        enabled = menuId.value != null || newName.value.isNotBlank(),
    ) {
        Text(stringResource(R.string.add))
    }
}

@Composable
internal fun AddToMenuDismissButton(actions: RecipeActionsViewModel) {
    // The click handler is an AddToMenuDialogDismiss, which calls actions.dismiss.
    TextButton(onClick = AddToMenuDialogDismiss(actions)) {
        Text(stringResource(R.string.cancel))
    }
}

/**
 * The buttons keep the count between 1 and 999, but the value passed in is shown as given and
 * never clamped.
 */
@Composable
fun PersonsStepper(
    value: Int,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The label's weight takes the free width, which pushes the stepper controls to the row's end.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.people), modifier = Modifier.weight(1f))
        // The click guard and the enabled flag both stop the count at 1. At 2, one tap gives 1 and
        // then disables the button.
        FilledTonalIconButton(
            onClick = { if (value > 1) onChange(value - 1) },
            modifier = Modifier.size(32.dp),
            enabled = enabled && value > 1,
        ) {
            Icon(
                imageVector = Icons.Outlined.Remove,
                contentDescription = null
            )
        }
        Icon(
            imageVector = Icons.Outlined.Group,
            contentDescription = null,
            modifier = Modifier.padding(start = 12.dp).size(18.dp)
        )
        Text(
            value.toString(),
            modifier = Modifier.padding(start = 4.dp, end = 12.dp),
            fontWeight = FontWeight.Bold,
        )
        // This click has no guard of its own; only the disabled state at 999 stops the count
        // there, so 998 plus one tap gives 999.
        FilledTonalIconButton(
            onClick = { onChange(value + 1) },
            modifier = Modifier.size(32.dp),
            enabled = enabled && value < 999,
        ) {
            Icon(
                imageVector = Icons.Outlined.Add,
                contentDescription = null
            )
        }
    }
}

@Composable
fun SectionTitle(text: String) {
    // The heading uses the primary color, with 16 dp of space above and 4 dp below.
    Text(
        text,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * Implements the function type directly, so an instance can be passed wherever a () -> Unit click
 * handler is expected.
 */
private class AddToMenuDialogDismiss(private val actions: RecipeActionsViewModel) : () -> Unit {
  override fun invoke() = actions.dismiss()
}
