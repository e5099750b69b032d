package io.telvetor.sdk.debugfeedback.internal.askai

import androidx.compose.ui.text.AnnotatedString

/** Renderable content blocks: styled text or a code snippet. */
internal sealed interface Block {
    data class TextBlock(
        val annotated: AnnotatedString,
    ) : Block
    /**
     * language is nullable; renderers must handle code with no language.
     */
    data class CodeBlock(val code: String, val language: String?) : Block
}
