package com.quadelin.kochbuch.ui.shopping

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Label
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// GroupHeader composable: a row with the group title and count, plus an optional
// menu with select-all, rename and dissolve actions.

@Composable
private fun GroupHeader(
    group: String,
    count: Int,
    editable: Boolean,
    onSelectAll: () -> Unit,
    onRename: () -> Unit,
    onDissolve: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative; the title text carries the meaning.
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.Label,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        // weight(1f) gives the title all width the menu button leaves, so long group names are cut
        // with an ellipsis on one line instead of pushing the button off. The count is part of the
        // same string, for example "Gemüse (3)", so it can be cut off too.
        Text(
            text = "$group ($count)",
            modifier = Modifier.weight(1f).padding(start = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.titleSmall,
        )
        if (editable) {
            // This state lives only while editable is true, so turning editing off and on again
            // starts with the menu closed.
            val menu = remember { mutableStateOf(false) }
            // The Box wraps the button and the menu so the menu opens anchored at the button.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menu.value = true }) {
                    Icon(
                        imageVector = Icons.Outlined.MoreVert,
                        contentDescription = "Weitere Aktionen",
                    )
                }
                DropdownMenu(
                    expanded = menu.value,
                    onDismissRequest = { menu.value = false },
                ) {
                    // Each item closes the menu before running its callback, so the menu is
                    // dismissed whatever the callback does next.
                    DropdownMenuItem(
                        text = { Text("alle auswählen") },
                        onClick = {
                            menu.value = false
                            onSelectAll()
                        },
                    )
                    DropdownMenuItem(
                        text = { Text("Gruppe umbenennen") },
                        onClick = {
                            menu.value = false
                            onRename()
                        },
                        leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null) },
                    )
                    DropdownMenuItem(
                        text = { Text("Gruppe auflösen") },
                        onClick = {
                            menu.value = false
                            onDissolve()
                        },
                        leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
                    )
                }
            }
        }
    }
}
