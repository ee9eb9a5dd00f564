package com.quadelin.kochbuch.ui.shopping

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.shopping.ShoppingItem

// A single row of the shopping list: its checkbox, its texts and its
// optional delete button.
@Composable
private fun ItemRow(
    item: ShoppingItem,
    editable: Boolean,
    selected: Boolean,
    selecting: Boolean,
    onToggle: () -> Unit,
    onSelect: () -> Unit,
    onDelete: () -> Unit,
) {
    // This colour is shared by checked names, the recipe line and the delete icon.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .combinedClickable(
                enabled = editable,
                // Während der Auswahl wählt ein normaler Klick den Eintrag aus,
                // sonst hakt er ihn ab.
                onClick = if (selecting) onSelect else onToggle,
                onLongClick = onSelect,
            )
            .padding(start = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox shows item.checked, not the selection. It is disabled together with the row
        // when the list is not editable.
        Checkbox(
            checked = item.checked,
            // Der Haken verhält sich wie ein Klick auf die Zeile.
            onCheckedChange = { if (selecting) onSelect() else onToggle() },
            enabled = editable,
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            val name = buildAnnotatedString {
                // A blank amount adds neither the bold span nor the space, so the name never
                // starts with a space. For example, amount "200 g" and name "Mehl" give "200 g
                // Mehl", with "200 g" in semibold.
                if (item.amountText.isNotBlank()) {
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                        append(item.amountText)
                    }
                    append(" ")
                }
                append(item.name)
            }
            Text(
                text = name,
                textDecoration = if (item.checked) TextDecoration.LineThrough else null,
                color = if (item.checked) muted else MaterialTheme.colorScheme.onSurface,
            )
            // Bei abgehakten Einträgen steht die Gruppe vor den Rezepten.
            val recipes = (
                listOfNotNull(item.group.takeIf { item.checked && it.isNotBlank() })
                    + item.recipes
            )
            // With no recipes and no shown group, the second line is left out. A checked item in
            // group "Obst" with recipe "Kuchen" shows "Obst · Kuchen".
            if (recipes.isNotEmpty()) {
                Text(
                    text = recipes.joinToString(" · "),
                    color = muted,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // The delete button shows only when the list is editable and no selection is running,
        // since a click during selection selects the row.
        if (editable && !selecting) {
            IconButton(onClick = onDelete) {
                Icon(
                    Icons.Outlined.Close,
                    contentDescription = stringResource(R.string.remove),
                    tint = muted,
                )
            }
        }
    }
}
