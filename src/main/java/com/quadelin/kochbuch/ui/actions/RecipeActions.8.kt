package com.quadelin.kochbuch.ui.actions

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.text.Markdown

/** One selectable radio row: the whole row and its radio button both trigger [onSelect]. */
@Composable
fun TargetRow(selected: Boolean, onSelect: () -> Unit, content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected = selected, onClick = onSelect),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { RadioButton(selected = selected, onClick = onSelect); content() }
}

/** Shares a single recipe as plain text: name, description, markdown-heading-resolved
 *  ingredients/instructions and the source URL, so the receiving app gets something readable
 *  without having to parse any Kochbuch format. */
fun shareRecipe(context: Context, recipe: Recipe) {
    val body = buildString {
        append(recipe.name).append('\n')
        // A blank description is left out, so there is no empty paragraph under the name.
        if (recipe.description.isNotBlank()) append('\n').append(recipe.description).append('\n')
        if (recipe.ingredients.isNotEmpty()) {
            append('\n')
            recipe.ingredients.forEach { line ->
                val heading = Markdown.heading(line)
                // A blank line comes before each heading and a colon after it, so sections stand
                // apart in plain text. Other lines become bullets.
                if (heading != null) append('\n').append("$heading:").append('\n')
                else append("• ${Markdown.plain(line)}").append('\n')
            }
        }
        if (recipe.instructions.isNotEmpty()) {
            append('\n')
            // Only non-heading lines advance the counter, and headings never reset it. For
            // example, [a, "## Sauce", b] becomes "1. a", "Sauce:", "2. b".
            var step = 0
            recipe.instructions.forEach { line ->
                val heading = Markdown.heading(line)
                if (heading != null) append('\n').append("$heading:").append('\n')
                else append("${++step}. ${Markdown.plain(line)}").append('\n')
            }
        }
        if (recipe.sourceUrl.isNotBlank()) append('\n').append(recipe.sourceUrl).append('\n')
    }
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, recipe.name)
        .putExtra(Intent.EXTRA_TEXT, body)
    // Wrapping the intent in a chooser with a null title shows the system picker every time.
    context.startActivity(Intent.createChooser(intent, null))
}
