package com.quadelin.kochbuch.ui.actions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.ui.components.StorageBadge
import com.quadelin.kochbuch.ui.menus.formatDate
import com.quadelin.kochbuch.ui.shopping.OnlineToggle
import java.time.format.FormatStyle

/*
 * Body of the add-to-menu dialog: pick an existing menu, or (when no menu is
 * selected) enter the name, persons and online setting for a new one.
 */
@Composable
private fun AddToMenuDialogContent(
    recipe: Recipe,
    d: RecipeActionsViewModel.Dialog.AddToMenu,
    menuId: MutableState<String?>,
    newName: MutableState<String>,
    persons: MutableState<Int>,
    newOnline: MutableState<Boolean>,
) {
    // The menu list plus the new-menu form can be taller than the dialog, so the body scrolls.
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        Text(
            recipe.name,
            style = MaterialTheme.typography.titleSmall,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        SectionTitle(stringResource(R.string.menu_label))
        d.menus.forEach { m ->
            TargetRow(selected = menuId.value == m.id, onSelect = { menuId.value = m.id }) {
                // A weight with fill = false lets a long name shrink and ellipsize without pushing
                // the storage badge out of the row. A short name still takes only its own width.
                Column(Modifier.weight(1f, fill = false)) {
                    Text(m.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The date line appears only for menus that have a planned day.
                    m.plannedDay?.let { day ->
                        Text(
                            formatDate(day, FormatStyle.MEDIUM, true),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                StorageBadge(m.remote, m.isShared, Modifier.padding(horizontal = 8.dp))
            }
        }
        // A null menuId stands for "create a new menu", so this row is selected by default until a
        // menu is picked.
        TargetRow(
            selected = menuId.value == null,
            onSelect = { menuId.value = null },
            content = { Text(stringResource(R.string.menu_create_new)) },
        )
        // The new-menu fields show only while "create new" (null) is selected. Their state lives
        // with the caller, so picking a menu and switching back keeps what was typed.
        if (menuId.value == null) {
            OutlinedTextField(
                value = newName.value,
                onValueChange = { newName.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                label = { Text(stringResource(R.string.menu_new_name)) },
                singleLine = true,
            )
            PersonsStepper(
                value = persons.value,
                onChange = { persons.value = it },
                modifier = Modifier.padding(top = 12.dp),
            )
            OnlineToggle(newOnline.value, d.loggedIn, { newOnline.value = it })
        }
    }
}
