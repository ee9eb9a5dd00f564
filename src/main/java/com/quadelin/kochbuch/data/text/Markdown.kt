package com.quadelin.kochbuch.data.text

/**
 * Small, dependency-free Markdown reader. Not a CommonMark implementation, just
 * a subset: paragraphs, blockquotes, nested bullets, numbered items, `#` headings,
 * thematic rules, and inline `**bold**` `*italic*` `_italic_` `` `code` `` `[t](u)`.
 *
 * Split in two: [parse] yields a block list, [inline] a span list for one block.
 */
object Markdown {

    sealed interface Block {
        data class Heading(val level: Int, val text: String) : Block
        data class Paragraph(val text: String) : Block
        /** A run of consecutive quoted lines. */
        data class Quote(val text: String) : Block
        data class Bullet(val level: Int, val text: String) : Block
        data class Numbered(val level: Int, val number: Int, val text: String) : Block
        data object Rule : Block
    }

    sealed interface Span {
        data class Text(val text: String, val bold: Boolean = false, val italic: Boolean = false, val code: Boolean = false) : Span
        data class Link(val text: String, val url: String) : Span
    }

    /**
     * The lazy text group lets trailing hashes drop: "## Title ##" gives level 2 and text "Title".
     */
    private val headingRe = Regex("""^\s{0,3}(#{1,6})(\s*)(.*?)\s*#*\s*$""")
    private val bulletRe = Regex("""^(\s*)[*+\-]\s+(.*)$""")
    /**
     * At most three digits, so toInt below cannot overflow.
     */
    private val numberedRe = Regex("""^(\s*)(\d{1,3})[.)]\s+(.*)$""")
    private val quoteRe = Regex("""^\s{0,3}>\s?(.*)$""")
    /**
     * Three or more of the same character, spaces allowed between, e.g. "---" or "* * *".
     */
    private val ruleRe = Regex("""^\s{0,3}([*\-_])(\s*\1){2,}\s*$""")

    /**
     * Text of a heading line, or null. A heading needs text, and either
     * whitespace after the hashes or two or more hashes, so a single `#`
     * glued to a word (like `#tag`) stays plain text.
     */
    fun heading(line: String): String? =
        headingMatch(line)?.groupValues?.get(3)

    private fun headingMatch(line: String): MatchResult? =
        headingRe.matchEntire(line)?.takeIf { m ->
            val hashes = m.groupValues[1]
            m.groupValues[3].isNotBlank() && (m.groupValues[2].isNotEmpty() || hashes.length >= 2)
        }

    /** Whether [line] is a heading. */
    fun isHeading(line: String): Boolean = heading(line) != null

    fun parse(text: String): List<Block> {
        val blocks = mutableListOf<Block>()
        val para = mutableListOf<String>()
        val quote = mutableListOf<String>()
        fun flushPara() {
            if (para.isNotEmpty()) blocks += Block.Paragraph(para.joinToString("\n"))
            para.clear()
            if (quote.isNotEmpty()) blocks += Block.Quote(quote.joinToString("\n"))
            quote.clear()
        }
        // Nesting depth from indentation: two spaces (or one tab) per level, at most 4.
        fun level(indent: String) = (indent.replace("\t", "  ").length / 2).coerceAtMost(4)

        for (raw in text.replace("\r\n", "\n").split('\n')) {
            val line = raw.trimEnd()
            when {
                line.isBlank() -> flushPara()
                // Checked before bullets so "* * *" and "- - -" become rules rather than bullets.
                ruleRe.matches(line) -> { flushPara(); blocks += Block.Rule }
                headingMatch(line) != null -> {
                    flushPara()
                    val match = headingMatch(line)!!.groupValues
                    blocks += Block.Heading(match[1].length, match[3])
                }
                bulletRe.matchEntire(line) != null -> {
                    flushPara()
                    val m = bulletRe.matchEntire(line)!!
                    blocks += Block.Bullet(level(m.groupValues[1]), m.groupValues[2])
                }
                numberedRe.matchEntire(line) != null -> {
                    flushPara()
                    val m = numberedRe.matchEntire(line)!!
                    blocks += Block.Numbered(level(m.groupValues[1]), m.groupValues[2].toInt(), m.groupValues[3])
                }
                quoteRe.matchEntire(line) != null -> {
                    // A blockquote starts its own block, apart from a preceding paragraph.
                    if (para.isNotEmpty()) flushPara()
                    // One optional space after '>' is dropped; consecutive quote lines join with
                    // newlines.
                    quote += quoteRe.matchEntire(line)!!.groupValues[1]
                }
                else -> {
                    // A non-quote line after a quote starts a fresh paragraph.
                    if (quote.isNotEmpty()) flushPara()
                    para += line.trim()
                }
            }
        }
        // Emits a paragraph or quote left open when the text doesn't end with a blank line.
        flushPara()
        return blocks
    }

    /** Inline spans of one block: **bold**, __bold__, *italic*, _italic_, `code`, [t](u). */
    fun inline(text: String): List<Span> {
        val out = mutableListOf<Span>()
        val buf = StringBuilder()
        var bold = false
        var italic = false
        fun emit() {
            if (buf.isNotEmpty()) out += Span.Text(buf.toString(), bold, italic)
            buf.clear()
        }
        fun closes(marker: String, i: Int): Boolean =
            text.indexOf(marker, i) > i
        fun spaceAfter(i: Int): Boolean = i + 1 >= text.length || text[i + 1].isWhitespace()
        fun spaceBefore(i: Int): Boolean = i == 0 || text[i - 1].isWhitespace()

        // Characters a backslash keeps literal.
        val escapable = "\\*_`[]()#>-+."
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // A backslash before any other character stays in the output.
                c == '\\' && i + 1 < text.length && text[i + 1] in escapable -> {
                    buf.append(text[i + 1]); i += 2
                }
                // An unclosed backtick stays literal. Code content is taken verbatim, with no
                // escapes or emphasis, but keeps the current bold and italic flags.
                c == '`' && text.indexOf('`', i + 1) > i -> {
                    emit()
                    val end = text.indexOf('`', i + 1)
                    out += Span.Text(text.substring(i + 1, end), bold, italic, code = true)
                    i = end + 1
                }
                c == '[' -> {
                    val mid = text.indexOf("](", i)
                    // The closing parenthesis is searched only after "](", so a ')' inside the
                    // label doesn't end the link.
                    val end = if (mid > i) text.indexOf(')', mid + 2) else -1
                    if (mid > i && end > mid) {
                        emit()
                        out += Span.Link(text.substring(i + 1, mid), text.substring(mid + 2, end).trim())
                        i = end + 1
                    } else { buf.append(c); i++ }
                }
                (c == '*' || c == '_') && text.startsWith("$c$c", i) &&
                    (if (bold) !spaceBefore(i) else !spaceAfter(i + 1) && closes("$c$c", i + 2)) -> {
                    emit(); bold = !bold; i += 2
                }
                // A `_` inside a word (snake_case) is not emphasis.
                (c == '*' || c == '_') && (if (italic) !spaceBefore(i) else !spaceAfter(i) &&
                    closes(c.toString(), i + 1) && !(c == '_' && i > 0 && text[i - 1].isLetterOrDigit())) -> {
                    emit(); italic = !italic; i += 1
                }
                else -> { buf.append(c); i++ }
            }
        }
        emit()
        return out
    }

    /** Flatten inline spans to plain text (links to their label). */
    fun plain(text: String): String = inline(text).joinToString("") { span ->
        when (span) {
            is Span.Text -> span.text
            is Span.Link -> span.text
        }
    }
}
