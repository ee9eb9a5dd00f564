/*
 * Holds two reusable dialog pieces: one that asks for a single name, and a switch row for choosing
 * online storage. Both leave the result to the caller: the dialog only reports a trimmed name
 * through onConfirm, and the switch only reports toggles through onChange.
 */
package com.quadelin.kochbuch.ui.shopping

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.quadelin.kochbuch.R

/**
 * Asks for one name, prefilled with [initialName]; [extraContent] goes below the field. Confirm
 * needs a non-blank name and passes it trimmed.
 */
@Composable
fun NameInputDialog(
    title: String,
    initialName: String,
    confirmText: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    extraContent: @Composable () -> Unit = {},
) {
    // rememberSaveable keeps typed text across configuration changes. Because initialName is read
    // only the first time, later changes to it do not overwrite the field.
    var name by rememberSaveable { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.name)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Extra content sits inside the scrolling column below the field, so tall
                // additions scroll along with it.
                extraContent()
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank()) { Text(confirmText) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** Switch for storing a new list or menu online; off and disabled while signed out. */
@Composable
fun OnlineToggle(online: Boolean, loggedIn: Boolean, onChange: (Boolean) -> Unit) {
    // The switch shows online && loggedIn, so a true value reads as off while signed out. Because
    // the switch is disabled then, taps do not reach onChange. The transparent container lets the
    // row take its parent's background.
    ListItem(
        headlineContent = { Text(stringResource(R.string.store_online)) },
        supportingContent = {
            Text(stringResource(if (loggedIn) R.string.store_online_hint else R.string.store_online_login))
        },
        trailingContent = { Switch(checked = online && loggedIn, onCheckedChange = onChange, enabled = loggedIn) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}
