/*
 * Turns a Markdown-like string into Compose UI in two stages: parseBlocks splits the text line by
 * line into MdBlock values, and MarkdownContent maps each block to its own composable. Paragraphs,
 * quotes and list items go through buildInline, which scans for inline tokens with INLINE_RE and
 * lets renderToken append each one with a span style, tagging links with "URL" and mentions with
 * "mention" string annotations. Headings, code blocks and table cells are shown as plain text with
 * no inline styling. Input over MAX_MARKDOWN_CHARS skips parsing and is shown as raw text.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Parser ──────────────────────────────────────────────────────────────────

private const val MAX_MARKDOWN_CHARS = 12_000

/**
 * Walks the lines with a single index i that each branch advances itself, so every branch must
 * consume at least one line or the loop would never end. The order of checks matters: a fence or
 * heading is tried before lists, and lists before the horizontal rule.
 */
private fun parseBlocks(content: String): List<MdBlock> {
    // The same size guard as in MarkdownContent, so this function also returns one raw paragraph,
    // unparsed, when called directly with oversized input.
    if (content.length > MAX_MARKDOWN_CHARS) return listOf(MdBlock.Paragraph(content))
    val blocks = mutableListOf<MdBlock>()
    // Normalising CRLF first means a trailing "\r" never stops the "$"-anchored regexes from
    // matching.
    val lines = content.replace("\r\n", "\n").split("\n")
    var i = 0

    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trim()

        // Blank lines only separate blocks; they never produce a block of their own.
        if (trimmed.isEmpty()) { i++; continue }

        // Code fence
        val fenceMatch = FENCE_RE.find(trimmed)
        if (fenceMatch != null) {
            val lang = fenceMatch.groupValues[1]
            val codeLines = mutableListOf<String>()
            i++
            while (i < lines.size && !lines[i].trim().startsWith("```")) {
                codeLines.add(lines[i]); i++
            }
            // Skips the closing fence line only when one was found.
            if (i < lines.size) i++
            blocks.add(MdBlock.CodeBlock(codeLines.joinToString("\n"), lang))
            continue
        }

        // Heading
        val headingMatch = HEADING_RE.find(trimmed)
        if (headingMatch != null) {
            blocks.add(MdBlock.Heading(headingMatch.groupValues[1].length, headingMatch.groupValues[2]))
            i++; continue
        }

        // Blockquote
        if (QUOTE_RE.containsMatchIn(trimmed)) {
            val quoteLines = mutableListOf<String>()
            // Consecutive quote lines merge into one Quote, with each line's leading "> " or ">"
            // stripped, e.g. "> a" and ">b" become "a\nb".
            while (i < lines.size && QUOTE_RE.containsMatchIn(lines[i].trim())) {
                quoteLines.add(QUOTE_RE.replace(lines[i].trim(), "")); i++
            }
            blocks.add(MdBlock.Quote(quoteLines.joinToString("\n")))
            continue
        }

        // Unordered list
        if (UL_RE.containsMatchIn(trimmed)) {
            val items = mutableListOf<String>()
            // A run of "- " or "* " lines becomes one list; a line without the marker ends it.
            while (i < lines.size && UL_RE.containsMatchIn(lines[i].trim())) {
                items.add(UL_RE.replace(lines[i].trim(), "")); i++
            }
            blocks.add(MdBlock.UnorderedList(items))
            continue
        }

        // Ordered list
        if (OL_RE.containsMatchIn(trimmed)) {
            val items = mutableListOf<String>()
            // The source numbers are removed here and never stored, so "5. a" followed by "9. b"
            // is later shown as "1." and "2.".
            while (i < lines.size && OL_RE.containsMatchIn(lines[i].trim())) {
                items.add(OL_RE.replace(lines[i].trim(), "")); i++
            }
            blocks.add(MdBlock.OrderedList(items))
            continue
        }

        // Table
        if (trimmed.startsWith("|") && trimmed.endsWith("|") && trimmed.count { it == '|' } >= 3) {
            val tableRows = mutableListOf<List<String>>()
            while (i < lines.size && lines[i].trim().startsWith("|") && lines[i].trim().endsWith("|")) {
                val row = lines[i].trim()
                // Alignment rows such as "|---|:-:|" are dropped and never become rows.
                if (SEPARATOR_ROW_RE.matches(row)) { i++; continue }
                // Splitting "|a| b |" on "|" gives ["", "a", " b ", ""]; dropping both ends and
                // trimming leaves ["a", "b"].
                tableRows.add(row.split(Regex("\\|")).drop(1).dropLast(1).map { it.trim() })
                i++
            }
            // If every row was a separator, no block is added, but the lines are still consumed.
            if (tableRows.isNotEmpty()) {
                // Rows may differ in length; colCount is the longest row, and TableView pads short
                // rows with "" when it measures.
                val colCount = tableRows.maxOfOrNull { it.size } ?: 1
                blocks.add(MdBlock.Table(tableRows, colCount))
            }
            continue
        }

        // Horizontal rule
        if (HR_RE.matches(trimmed)) {
            blocks.add(MdBlock.HorizontalRule)
            i++; continue
        }

        // Paragraph
        val paraLines = mutableListOf<String>()
        // The first line always passes this check, because it already failed every block test
        // above, so a paragraph takes at least one line. Later lines stop the paragraph as soon as
        // any block syntax or a blank line appears.
        while (i < lines.size) {
            val l = lines[i].trim()
            if (l.isEmpty() || FENCE_RE.containsMatchIn(l) || HEADING_RE.containsMatchIn(l) ||
                QUOTE_RE.containsMatchIn(l) || UL_RE.containsMatchIn(l) || OL_RE.containsMatchIn(l) ||
                (l.startsWith("|") && l.endsWith("|") && l.count { it == '|' } >= 3) || HR_RE.matches(l)
            ) break
            // Untrimmed lines are kept and joined with "\n", so paragraph text keeps its original
            // line breaks.
            paraLines.add(lines[i]); i++
        }
        if (paraLines.isNotEmpty()) blocks.add(MdBlock.Paragraph(paraLines.joinToString("\n")))
    }

    // Empty or all-blank input yields a single empty paragraph, which MarkdownContent then skips.
    return blocks.ifEmpty { listOf(MdBlock.Paragraph("")) }
}

/**
 * The alternatives are tried left to right at each position, so a code span wins over any markup
 * inside it: "`**x**`" stays literal. Links only match http, https or mailto targets; other
 * bracket text falls through as plain text.
 */
private val INLINE_RE =
    Regex("(`[^`]+`|\\[[^\\]]+\\]\\((?:https?://|mailto:)[^)]+\\)|\\*\\*[^*]+\\*\\*|__[^_]+__|\\*[^*\\n]+\\*|_[^_\\n]+_|~~[^~]+~~|@[A-Za-z0-9_.-]+)")
/**
 * Matches a whole trimmed line such as "```kotlin"; group 1 is the language, which may be empty.
 */
private val FENCE_RE = Regex("^```([A-Za-z0-9_.+-]*)\\s*\$")
/**
 * Only one to three "#" followed by whitespace match, so "#### x" is treated as paragraph text.
 */
private val HEADING_RE = Regex("^(#{1,3})\\s+(.+)\$")
private val QUOTE_RE = Regex("^>\\s?")
private val UL_RE = Regex("^[-*]\\s+")
private val OL_RE = Regex("^\\d+[.)]\\s+")
/**
 * Needs three or more of a single character with no spaces between them, e.g. "---" or "***".
 */
private val HR_RE = Regex("^(-|\\*|_){3,}\\s*\$")
/**
 * Matches rows made only of pipes, dashes, colons and spaces, which is how alignment rows look.
 */
private val SEPARATOR_ROW_RE = Regex("^\\|[-:|\\s]+\\|\$")
/**
 * Splits a link token, already matched by INLINE_RE, into the label in group 1 and the target in
 * group 2.
 */
private val LINK_RE = Regex("^\\[([^\\]]+)\\]\\(([^)]+)\\)\$")

/**
 * Copies the text between matches unchanged and hands each match to renderToken.
 */
private fun buildInline(text: String, isDark: Boolean, linkColor: Color) =
    buildAnnotatedString {
        var last = 0
        for (m in INLINE_RE.findAll(text)) {
            if (m.range.first > last) append(text.substring(last, m.range.first))
            val token = m.value
            renderToken(token, this, isDark, linkColor)
            // Equals m.range.last + 1, so the next gap starts right after the token.
            last = m.range.first + token.length
        }
        // Appends whatever follows the last token, or the whole text when nothing matched.
        if (last < text.length) append(text.substring(last))
    }

// Appends one inline token with the span style its markup calls for.
private fun renderToken(token: String, builder: AnnotatedString.Builder, isDark: Boolean, linkColor: Color) {
    with(builder) {
        // Strips the backticks and draws the inside in a smaller monospace font on a tinted
        // background chosen by theme.
        if (token.startsWith("`") && token.endsWith("`")) {
            withStyle(
                SpanStyle(
                    fontFamily = FontFamily.Monospace,
                    background = if (isDark) Color(0xFF2A2A2A) else Color(0xFFE8E8E8),
                    color = if (isDark) Color(0xFFE0E0E0) else Color(0xFF333333),
                    fontSize = 12.sp,
                ),
            ) { append(token.substring(1, token.length - 1)) }
            return
        }

        val lm = LINK_RE.find(token)
        if (lm != null) {
            val url = lm.groupValues[2]
            // The annotation covers only the label appended between push and pop, so a click
            // handler can look up the URL by offset; pop is needed to close that range.
            pushStringAnnotation("URL", url)
            withStyle(
                SpanStyle(
                    color = linkColor,
                    textDecoration = TextDecoration.Underline,
                ),
            ) { append(lm.groupValues[1]) }
            pop()
            return
        }

        when {
            (token.startsWith("**") && token.endsWith("**")) ||
                (token.startsWith("__") && token.endsWith("__")) ->
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    append(token.substring(2, token.length - 2))
                }

            (token.startsWith("*") && token.endsWith("*")) ||
                (token.startsWith("_") && token.endsWith("_")) ->
                withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                    append(token.substring(1, token.length - 1))
                }

            // INLINE_RE only matches "~~" pairs with no "~" between them.
            token.startsWith("~~") && token.endsWith("~~") ->
                withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                    append(token.substring(2, token.length - 2))
                }

            // The whole token, "@" included, is both shown and stored as the annotation value.
            token.startsWith("@") -> {
                pushStringAnnotation("mention", token)
                withStyle(
                    SpanStyle(
                        color = linkColor,
                        fontWeight = FontWeight.Medium,
                    ),
                ) { append(token) }
                pop()
            }

            else -> append(token)
        }
    }
}

// ── Rendering composables ───────────────────────────────────────────────────

@Composable
fun MarkdownContent(
    content: String,
    isDarkTheme: Boolean,
    textColor: Color,
    linkColor: Color = if (isDarkTheme) Color(0xFF64D2FF) else Color(0xFF3390EC),
    modifier: Modifier = Modifier,
) {
    // Over the limit, the text is shown raw, capped at 20 lines with an ellipsis, and is never
    // parsed.
    if (content.length > MAX_MARKDOWN_CHARS) {
        Text(
            text = content,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            color = textColor,
            maxLines = 20,
            overflow = TextOverflow.Ellipsis,
            modifier = modifier,
        )
        return
    }
    // parseBlocks runs on every recomposition, since its result is not remembered.
    val blocks = parseBlocks(content)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Blocks are stacked with 6dp between them.
        blocks.forEach { block ->
            when (block) {
                is MdBlock.CodeBlock -> CodeBlockView(block, isDarkTheme, textColor)
                is MdBlock.Heading   -> HeadingView(block, textColor)
                is MdBlock.Quote         -> QuoteView(block, isDarkTheme, textColor, linkColor)
                is MdBlock.UnorderedList -> UnorderedListView(block, isDarkTheme, textColor, linkColor)
                is MdBlock.OrderedList   -> OrderedListView(block, isDarkTheme, textColor, linkColor)
                is MdBlock.Table         -> TableView(block, isDarkTheme, textColor)
                is MdBlock.HorizontalRule -> HorizontalRuleView(isDarkTheme)
                is MdBlock.Paragraph ->
                    if (block.text.isNotBlank()) {
                        Text(
                            text = buildInline(block.text, isDarkTheme, linkColor),
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                            color = textColor,
                        )
                    }
            }
        }
    }
}

@Composable
private fun CodeBlockView(block: MdBlock.CodeBlock, isDark: Boolean, textColor: Color) {
    val bg = if (isDark) Color(0xFF1A1A1A) else Color(0xFFF0F0F0)
    val labelColor = if (isDark) Color(0xFF888888) else Color(0xFF666666)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(bg),
    ) {
        // The language label appears only when the fence named one.
        if (block.lang.isNotBlank()) {
            Text(
                text = block.lang,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                color = labelColor,
                textAlign = TextAlign.Start,
                modifier = Modifier
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .fillMaxWidth(),
            )
        }
        // Horizontal scrolling keeps long code lines on one line instead of wrapping.
        Text(
            text = block.code,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            color = textColor,
            lineHeight = 18.sp,
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

@Composable
private fun HeadingView(block: MdBlock.Heading, textColor: Color) {
    val weight = when (block.level) {
        1 -> FontWeight.Bold
        2 -> FontWeight.SemiBold
        else -> FontWeight.Medium
    }
    val size = when (block.level) {
        1 -> 17.sp
        2 -> 16.sp
        else -> 15.sp
    }
    Text(
        text = block.text,
        fontSize = size,
        fontWeight = weight,
        lineHeight = size * 1.3f,
        color = textColor,
    )
}

@Composable
private fun QuoteView(block: MdBlock.Quote, isDark: Boolean, textColor: Color, linkColor: Color) {
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .fillMaxHeight()
                .background(textColor.copy(alpha = 0.3f), RoundedCornerShape(2.dp)),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = buildInline(block.text, isDark, linkColor),
            fontSize = 14.sp,
            lineHeight = 20.sp,
            color = textColor.copy(alpha = 0.8f),
        )
    }
}

@Composable
private fun UnorderedListView(
    block: MdBlock.UnorderedList,
    isDark: Boolean,
    textColor: Color,
    linkColor: Color,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        block.items.forEach { item ->
            Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(start = 8.dp)) {
                // The bullet gets a fixed 16dp column, so wrapped item text stays aligned past it.
                Text("•", fontSize = 14.sp, lineHeight = 20.sp, color = textColor, modifier = Modifier.width(16.dp))
                Text(
                    text = buildInline(item, isDark, linkColor),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    color = textColor,
                )
            }
        }
    }
}

@Composable
private fun OrderedListView(
    block: MdBlock.OrderedList,
    isDark: Boolean,
    textColor: Color,
    linkColor: Color,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        block.items.forEachIndexed { idx, item ->
            Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(start = 8.dp)) {
                // The number comes from the position in the list, not from the source, and sits in
                // a fixed 24dp column.
                Text(
                    "${idx + 1}.",
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    color = textColor,
                    modifier = Modifier.width(24.dp),
                )
                Text(
                    text = buildInline(item, isDark, linkColor),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    color = textColor,
                )
            }
        }
    }
}

@Composable
private fun TableView(block: MdBlock.Table, isDark: Boolean, textColor: Color) {
    val borderColor = if (isDark) Color(0xFF333333) else Color(0xFFDDDDDD)
    val headerBg = if (isDark) Color(0xFF2A2A2A) else Color(0xFFF0F0F0)
    val cellTextColor = textColor.copy(alpha = 0.85f)
    // Each column is as wide as its widest cell (measured in the header's weight), so cells and
    // dividers line up from row to row.
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val headerStyle = LocalTextStyle.current.merge(TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
    // Widths are measured once per block, density and header style, and are measured again only
    // when one of those keys changes. Measuring every row in the bold header style makes each
    // width big enough for the widest cell in that column.
    val colWidths = remember(block, density, headerStyle) {
        (0 until block.colCount).map { col ->
            val widest = block.rows.maxOf { measurer.measure(it.getOrElse(col) { "" }, headerStyle).size.width }
            with(density) { widest.toDp() }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(borderColor)
            .horizontalScroll(rememberScrollState()),
    ) {
        // Row 0 is always treated as the header: it gets its own background and semi-bold text.
        block.rows.forEachIndexed { rowIdx, row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (rowIdx == 0) headerBg else Color.Transparent),
                verticalAlignment = Alignment.Top,
            ) {
                // colIdx stays below colCount because colCount is the longest row's size, so
                // colWidths[colIdx] is in range.
                row.forEachIndexed { colIdx, cell ->
                    Box(
                        modifier = Modifier
                            .padding(1.dp)
                            .background(Color.Transparent)
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                            .width(colWidths[colIdx]),
                    ) {
                        Text(
                            text = cell,
                            fontSize = 12.sp,
                            fontWeight = if (rowIdx == 0) FontWeight.SemiBold else FontWeight.Normal,
                            color = cellTextColor,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Dividers go only between cells, never after the last cell in a row; they
                    // have a fixed 24dp height.
                    if (colIdx < row.size - 1) {
                        Box(
                            modifier = Modifier
                                .width(1.dp)
                                .height(24.dp)
                                .background(borderColor),
                        )
                    }
                }
            }
            // A 1dp line separates rows, with none after the last row.
            if (rowIdx < block.rows.size - 1) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(borderColor),
                )
            }
        }
    }
}

@Composable
private fun HorizontalRuleView(isDark: Boolean) {
    // Uses the same theme colors as the table border.
    val color = if (isDark) Color(0xFF333333) else Color(0xFFDDDDDD)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(color),
    )
}
