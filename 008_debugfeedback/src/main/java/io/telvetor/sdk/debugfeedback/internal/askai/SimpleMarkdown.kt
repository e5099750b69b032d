/*
 * Turns a chat message string into Compose text, splitting it into fenced code blocks and text
 * blocks, then styling each text block as an AnnotatedString. MarkdownText caches the parseBlocks
 * result for a given string and emits one view per block, in order. Inside text blocks,
 * appendMarkdownLine handles headings, bullets and numbered items per line, then hands the line's
 * content to appendInline for code, bold and italic spans.
 */
package io.telvetor.sdk.debugfeedback.internal.askai

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lightweight markdown renderer for AI chat messages.
 * Supports: headings, bold, italic, inline code, code blocks, numbered/bulleted lists.
 * No external dependencies.
 */
@Composable
fun MarkdownText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified
) {
    // Keyed on text, so parsing reruns only when the message string changes, not on every
    // recomposition.
    val blocks = remember(text) { parseBlocks(text) }
    Column(modifier = modifier) {
        for (block in blocks) {
            when (block) {
                is Block.CodeBlock -> CodeBlockView(block.code, block.language)
                is Block.TextBlock -> Text(text = block.annotated, color = color)
            }
        }
    }
}

@Composable
private fun CodeBlockView(code: String, language: String?) {
    // Scroll is applied before padding, so long code lines scroll inside the rounded box instead
    // of wrapping.
    Text(
        text = code,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .horizontalScroll(rememberScrollState())
            .padding(12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        fontFamily = FontFamily.Monospace
    )
}

// ---- Parser ----

private val codeBlockRegex = Regex("```(\\w*)\\n([\\s\\S]*?)```")

/**
 * List order decides priority, because appendInline drops any later candidate that overlaps an
 * earlier match. Code comes first, so asterisks inside backticks stay literal. Bold comes before
 * italic because the italic pattern alone would claim "**x*" out of "**x**".
 */
private val inlinePatterns: List<Pair<Regex, InlineStyle>> = listOf(
    Regex("`([^`]+)`") to InlineStyle.CODE,
    Regex("\\*\\*(.+?)\\*\\*") to InlineStyle.BOLD,
    Regex("\\*(.+?)\\*") to InlineStyle.ITALIC,
)

/**
 * Example: "a\n```kt\nx\n```b" yields TextBlock("a"), CodeBlock("x", "kt"), TextBlock("b"). An
 * unclosed fence never matches the regex, so it stays in the surrounding text.
 */
internal fun parseBlocks(text: String): List<Block> {
    val blocks = mutableListOf<Block>()
    var lastEnd = 0

    for (match in codeBlockRegex.findAll(text)) {
        if (match.range.first > lastEnd) {
            val before = text.substring(lastEnd, match.range.first).trim()
            if (before.isNotEmpty()) blocks.add(parseTextBlock(before))
        }
        // The group-2 body keeps the newline before the closing fence, so trimEnd removes it. A
        // fence with no language tag gives null rather than "".
        blocks.add(Block.CodeBlock(match.groupValues[2].trimEnd(), match.groupValues[1].ifEmpty { null }))
        // range.last is inclusive, so the next text slice starts just past the closing backticks.
        lastEnd = match.range.last + 1
    }

    if (lastEnd < text.length) {
        val remaining = text.substring(lastEnd).trim()
        if (remaining.isNotEmpty()) blocks.add(parseTextBlock(remaining))
    }

    return blocks
}

private fun parseTextBlock(text: String): Block.TextBlock {
    val annotated = buildAnnotatedString {
        // Newlines are appended only between lines, so the block has no trailing newline.
        text.lines().forEachIndexed { i, line ->
            if (i > 0) append('\n')
            appendMarkdownLine(line)
        }
    }
    return Block.TextBlock(annotated)
}

private fun AnnotatedString.Builder.appendMarkdownLine(line: String) {
    // Markers are tested on the trimmed line so indented bullets still count, while the plain-text
    // branch below keeps the original indentation.
    val trimmed = line.trimStart()
    when {
        trimmed.startsWith("### ") -> {
            withStyle(SpanStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold)) {
                appendInline(trimmed.removePrefix("### "))
            }
        }
        trimmed.startsWith("## ") -> {
            withStyle(SpanStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold)) {
                appendInline(trimmed.removePrefix("## "))
            }
        }
        trimmed.startsWith("# ") -> {
            withStyle(SpanStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold)) {
                appendInline(trimmed.removePrefix("# "))
            }
        }
        // A line such as "* item" is taken as a bullet here, so its leading asterisk never reaches
        // the italic pattern.
        trimmed.startsWith("- ") || trimmed.startsWith("* ") -> {
            append("  \u2022  ")
            appendInline(trimmed.drop(2))
        }
        else -> {
            // Example: "12. step" renders as "  12.  step"; "12.step" has no whitespace after the
            // dot and falls through to plain text.
            val numberedMatch = Regex("^(\\d+)\\.\\s").find(trimmed)
            if (numberedMatch != null) {
                append("  ${numberedMatch.groupValues[1]}.  ")
                appendInline(trimmed.removePrefix(numberedMatch.value))
            } else {
                appendInline(line)
            }
        }
    }
}

private fun AnnotatedString.Builder.appendInline(text: String) {
    data class Match(val range: IntRange, val content: String, val style: InlineStyle)

    val matches = mutableListOf<Match>()
    for ((regex, style) in inlinePatterns) {
        var next = regex.find(text)
        while (next != null) {
            val m = next
            // The first claim on a span wins, whether from an earlier pattern or an earlier match
            // of the same pattern, so kept ranges never overlap.
            val kept = matches.none { it.range.intersects(m.range) }
            if (kept) {
                matches.add(Match(m.range, m.groupValues[1], style))
            }
            // After a dropped candidate the search resumes one character on, not past it, so a
            // later real match inside its span ("*it*" in "**bold** and *it*") is still found.
            next = regex.find(text, if (kept) m.range.last + 1 else m.range.first + 1)
        }
    }
    // Sorting by start lets the loop below advance pos monotonically and emit plain text in
    // between.
    matches.sortBy { it.range.first }

    var pos = 0
    for (m in matches) {
        if (m.range.first > pos) append(text.substring(pos, m.range.first))
        when (m.style) {
            InlineStyle.BOLD -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(m.content) }
            InlineStyle.ITALIC -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(m.content) }
            InlineStyle.CODE -> withStyle(
                SpanStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp, background = Color(0x22888888))
            ) { append(m.content) }
        }
        // Skips the closing delimiter. Example: in "a **b** c" the bold range is 2..6, so the
        // output is "a ", a bold "b", then " c" from pos 7.
        pos = m.range.last + 1
    }
    if (pos < text.length) append(text.substring(pos))
}

/**
 * Treats both ranges as inclusive at each end.
 */
private fun IntRange.intersects(other: IntRange): Boolean =
    this.first <= other.last && other.first <= this.last

private enum class InlineStyle { BOLD, ITALIC, CODE }
