package com.quadelin.kochbuch.ui.actions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.model.CookbookConfig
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
            // The optional message shares the scrolling column with the list, so it scrolls out of
            // view on long lists.
            if (message != null)
                Text(message, Modifier.padding(bottom = 8.dp))
            // Tapping a row is the only way to choose, since the confirm button is empty. onChoose
            // runs without onDismiss, so the caller must close the dialog. An empty list leaves
            // just the message and Cancel.
            for (config in cookbooks) {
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
