/*
 * Renders one lazy-grid cell as a frame thumbnail and wires its toggle and edit callbacks to the
 * shared editing states. The class itself serves as the grid's item-content lambda: the grid calls
 * it with an index, which selects a FrameRef from items.
 */
package io.telvetor.sdk.debugfeedback.video

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class FrameGridItem(
    private val items: List<Any?>,
    private val draftId: String,
    private val onFrameToggle: (frameId: String) -> Unit,
    private val editingFrameIdState: MutableState<String?>,
    private val editingBitmapState: MutableState<Bitmap?>,
) : @Composable LazyGridItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Every entry must be a FrameRef, because any other type throws ClassCastException.
        val frame = items[index] as FrameRef
        FrameThumbnail(
            draftId = draftId,
            frame = frame,
            onToggle = remember(onFrameToggle, frame) { { onFrameToggle(frame.frameId) } },
            onEdit = remember(frame) {
                { bitmap: Bitmap ->
                    editingFrameIdState.value = frame.frameId
                    editingBitmapState.value = bitmap
                }
            },
        )
    }
}
