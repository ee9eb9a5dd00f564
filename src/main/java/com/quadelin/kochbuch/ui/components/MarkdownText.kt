/*
 * Turns a Markdown string into a column of Compose text for display. MarkdownText parses the
 * string into blocks once per distinct input and maps each block kind to a Material 3 element:
 * headings use title styles, lists become indented marker rows, quotes get a side bar and rules
 * become dividers. Every piece of block text then goes through inlineMarkdown. That function reads
 * the link and code colours from the theme and caches a styled string built by buildInline.
 */
package com.quadelin.kochbuch.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.quadelin.kochbuch.data.text.Markdown

/**
 * Renders a recipe's Markdown [text] as Compose text.
 *
 * The structure (headings, lists, quotes, …) comes from the [Markdown] parser in
 * `data/text`; this composable only maps that structure to Material 3 primitives.
 */
@Composable
fun MarkdownText(text: String, modifier: Modifier = Modifier, style: TextStyle = MaterialTheme.typography.bodyMedium) {
    // Parsed once per distinct input.
    val blocks = remember(text) { Markdown.parse(text) }
    // Blocks are spaced 4dp apart. A heading adds 8dp more above itself, unless it is the first
    // block.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The index is used only to drop the extra top padding from a heading at the very top.
        blocks.forEachIndexed { index, block ->
            when (block) {
                is Markdown.Block.Heading -> Text(
                    inlineMarkdown(block.text),
                    modifier = Modifier.padding(top = if (index == 0) 0.dp else 8.dp),
                    style = when (block.level) {
                        // Level 1 maps to titleLarge and level 2 to titleMedium. Any other level,
                        // including 3 and above, falls through to titleSmall.
                        1 -> MaterialTheme.typography.titleLarge
                        // Headings ignore the caller's style parameter and take the theme's title
                        // styles directly.
                        2 -> MaterialTheme.typography.titleMedium
                        else -> MaterialTheme.typography.titleSmall
                    },
                )
                is Markdown.Block.Paragraph -> Text(inlineMarkdown(block.text), style = style)
                is Markdown.Block.Bullet -> ListItemRow(
                    level = block.level,
                    marker = if (block.level % 2 == 0) "•" else "◦",
                    text = block.text,
                    style = style,
                )
                is Markdown.Block.Numbered -> ListItemRow(
                    level = block.level,
                    marker = "${block.number}.",
                    text = block.text,
                    style = style,
                )
                is Markdown.Block.Quote -> Row(Modifier.height(IntrinsicSize.Min)) {
                    // The row's IntrinsicSize.Min height makes fillMaxHeight stretch this 3dp bar
                    // to exactly the height of the quoted text beside it.
                    Box(
                        Modifier
                            .width(3.dp)
                            .fillMaxHeight()
                            .background(MaterialTheme.colorScheme.outlineVariant),
                    )
                    // The quote keeps the caller's style, switched to italic and drawn in
                    // onSurfaceVariant to set it apart from paragraphs.
                    Text(
                        inlineMarkdown(block.text),
                        modifier = Modifier.padding(start = 10.dp),
                        style = style.copy(fontStyle = FontStyle.Italic),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Rule is matched without is, so it is a single object rather than a class. Its
                // 6dp vertical padding is added on top of the column's 4dp spacing.
                Markdown.Block.Rule -> HorizontalDivider(Modifier.padding(vertical = 6.dp))
            }
        }
    }
}

/** A marker + text row, indented by the nesting [level] of its list. */
@Composable
private fun ListItemRow(level: Int, marker: String, text: String, style: TextStyle) {
    // The indent grows by 16dp per nesting level after a 4dp base: level 0 gives 4dp, level 1
    // gives 20dp and level 2 gives 36dp. Bullets alternate between filled and hollow markers on
    // even and odd levels.
    Row(Modifier.padding(start = (16 * level + 4).dp)) {
        // The 18dp minimum width lines up the text of short markers. A wider marker such as "10."
        // pushes its text further right.
        Text(marker, style = style, modifier = Modifier.widthIn(min = 18.dp))
        // The item text is inline-parsed, so bold, code and links inside list items are styled
        // too.
        Text(inlineMarkdown(text), style = style, modifier = Modifier.padding(start = 4.dp))
    }
}

/** Renders inline Markdown (links/code/bold/italic) into styled text. */
@Composable
fun inlineMarkdown(text: String): AnnotatedString {
    // The colours are read here in composition because buildInline is a plain function that cannot
    // access MaterialTheme.
    val link = MaterialTheme.colorScheme.primary
    val codeBg = MaterialTheme.colorScheme.surfaceVariant
    // The colours are part of the cache key, so a theme change such as switching to dark mode
    // rebuilds the string instead of reusing stale colours.
    return remember(text, link, codeBg) { buildInline(text, link, codeBg) }
}

private fun buildInline(text: String, link: Color, codeBg: Color): AnnotatedString = buildAnnotatedString {
    // The spans are appended in the order the parser returns them, so the output text is their
    // concatenation.
    for (span in Markdown.inline(text)) {
        // For text spans, a null or Unspecified attribute leaves the surrounding Text style in
        // effect. A span flagged both bold and code gets a bold monospaced font on the shaded
        // background.
        when (span) {
            is Markdown.Span.Text -> withStyle(
                SpanStyle(
                    fontWeight = if (span.bold) FontWeight.Bold else null,
                    fontStyle = if (span.italic) FontStyle.Italic else null,
                    // Code is monospaced on a subtly shaded background.
                    fontFamily = if (span.code) FontFamily.Monospace else null,
                    background = if (span.code) codeBg else Color.Unspecified,
                ),
            ) { append(span.text) }

            // A clickable link, underlined in the primary colour.
            is Markdown.Span.Link -> withLink(
                LinkAnnotation.Url(span.url, TextLinkStyles(SpanStyle(color = link, textDecoration = TextDecoration.Underline))),
            ) { append(span.text) }
        }
    }
}
