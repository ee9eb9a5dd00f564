package com.quadelin.kochbuch.ui.shopping

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.shopping.ShoppingItem
import com.quadelin.kochbuch.data.shopping.ShoppingList

@Composable
private fun GroupNameText(g: String) = Text(g)

@Composable
private fun GroupDialogConfirmButton(
    onConfirm: (String) -> Unit,
    nameDelegate: MutableState<String>,
) {
    TextButton(
        onClick = onConfirm@{
            // The button is enabled only while the name has a non-whitespace character, so the
            // trimmed name passed on is never empty.
            onConfirm(nameDelegate.value.trim())
        },
        enabled = nameDelegate.value.isNotBlank(),
    ) { Text(stringResource(R.string.ok)) }
}

@Composable
private fun GroupDialogDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
}

/** Shares the open items of a list as a plain-text checklist via the system sheet. */
private fun shareList(context: Context, list: ShoppingList) {
    val text =
        buildString {
            append(list.name).append('\n')
            // Checked items are left out, so the shared text lists only what is still to buy.
            val open = list.items.filterNot { it.checked }
            // Items without a group come first and get no heading.
            open.filter { it.group.isBlank() }.forEach {
                append("☐ ").append(it.displayText).append('\n')
            }
            for ((g, items) in groupsOf(open)) {
                // Each group gets a blank line and then its name with a colon as a heading.
                append('\n').append("$g:").append('\n')
                items.forEach { append("☐ ").append(it.displayText).append('\n') }
            }
        }
    val send =
        Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, list.name)
            .putExtra(Intent.EXTRA_TEXT, text)
    // Wrapping in a chooser shows the system share sheet every time, even if a default app is set;
    // a null title uses the system's own.
    context.startActivity(Intent.createChooser(send, null))
}

/** Status dot with a label: live or connecting. */
@Composable
fun LiveIndicator(live: Boolean, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        val color = if (live) Color(0xFF2E9D4F) else MaterialTheme.colorScheme.outline
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Text(
            if (live) stringResource(R.string.live) else stringResource(R.string.connecting),
            modifier = Modifier.padding(start = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
