/*
 * Adapts a per-item span function to the grid's per-index form, reading items by index within the
 * same span scope.
 */
package io.telvetor.sdk.debugfeedback.video

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpanAt(
    private val span: LazyGridItemSpanScope.(item: Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : LazyGridItemSpanScope.(index: Int) -> GridItemSpan by { span(items[it]) }
