package com.quadelin.kochbuch.ui.shopping

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

data class GroupUi(val id: Long, val name: String, val done: Int, val total: Int) {
    /**
     * An empty group is never counted as done, so 0/0 gives false and 3/3 gives true.
     */
    val allDone: Boolean get() = total > 0 && done == total
    val hasChecked: Boolean get() = done > 0
}

/**
 * combinedClickable needs this opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun GroupHeader(
    g: GroupUi,
    isCollapsed: Boolean,
    canDrag: Boolean,
    onToggleCollapse: () -> Unit,
    onOpenOrCheck: () -> Unit,
    onRename: () -> Unit,
    onDissolve: () -> Unit,
    onSelectAll: () -> Unit,
) {
    // Plain remember, so the menu closes after the screen is recreated.
    val menu = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onOpenOrCheck,
                onLongClick = onToggleCollapse,
            )
            .padding(horizontal = 16.dp, vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank placeholder keeps the same 16dp slot when dragging is off, so group names line
        // up either way.
        Text(
            text = if (canDrag) "⠿" else " ",
            modifier = Modifier.padding(end = 10.dp).width(16.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = if (isCollapsed) "▶" else "▼",
            modifier = Modifier.padding(end = 6.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = g.name,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Empty groups show no counter instead of "0/0".
        if (g.total > 0) {
            Text(
                text = "${g.done}/${g.total}",
                style = MaterialTheme.typography.labelSmall,
                color = if (g.allDone) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
        Box {
            IconButton(
                onClick = { menu.value = true },
                modifier = Modifier.then(Modifier.padding(0.dp)),
            ) {
                Icon(Icons.Outlined.MoreVert, contentDescription = "Menü")
            }
            DropdownMenu(
                expanded = menu.value,
                onDismissRequest = { menu.value = false },
            ) {
                // Hidden once every item is checked. An empty group has allDone false, so the
                // entry still shows for it.
                if (!g.allDone) {
                    DropdownMenuItem(
                        text = { Text("Alle abhaken") },
                        onClick = { menu.value = false; onSelectAll() }
                    )
                }
                DropdownMenuItem(
                    text = { Text("Umbenennen") },
                    onClick = { menu.value = false; onRename() }
                )
                DropdownMenuItem(
                    text = { Text("Gruppe auflösen") },
                    onClick = { menu.value = false; onDissolve() }
                )
            }
        }
    }
}

@Composable
private fun GroupDialog(
    initial: String,
    existing: List<String>,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // rememberSaveable keeps typed text across configuration changes. initial is only read on
    // first composition.
    var name by rememberSaveable { mutableStateOf(initial) }
    // Fokus auf das Namensfeld, damit direkt getippt werden kann.
    val focus = remember { FocusRequester() }
    // Keyed on Unit, this runs once when the dialog enters composition.
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not attached to a field yet, so a failure is
        // ignored and the dialog simply opens unfocused.
        try {
            focus.requestFocus()
        } catch (e: Throwable) {
            // Fokus-Anforderung ist best-effort.
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Gruppe benennen") },
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(80) },
                    placeholder = { Text("z.B. Grill, Drink-Vorrat, Fest") },
                    singleLine = true,
                    label = { Text("Name") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focus),
                )
                // Bestehende Gruppen gleich als Vorschlag anbieten.
                if (existing.isNotEmpty()) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.padding(top = 8.dp),
                    ) {
                        for (g in existing) {
                            SuggestionChip(
                                onClick = { name = g },
                                label = { Text(g, maxLines = 1) },
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name) }) { Text("Übernehmen") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Abbrechen") }
        },
    )
}
