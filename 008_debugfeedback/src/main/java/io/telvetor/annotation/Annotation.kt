package io.telvetor.annotation

import androidx.compose.ui.geometry.Offset

/**
 * One mark the user drew on a screenshot, in the image's pixel coordinates.
 */
sealed class Annotation {
    abstract val colorArgb: Int

    /** An arrow from [from] to [to] (the head), with an optional comment. */
    data class Arrow(val from: Offset, val to: Offset, val label: String?, override val colorArgb: Int) : Annotation()

    /** A rectangle outline between two opposite corners. */
    data class Rect(val from: Offset, val to: Offset, override val colorArgb: Int) : Annotation()

    /** A region between two opposite corners that is pixelated so its content can't be read. */
    data class Blur(val from: Offset, val to: Offset, override val colorArgb: Int) : Annotation()

    /** A text note placed at [at]. */
    data class Text(val at: Offset, val text: String, override val colorArgb: Int) : Annotation()
}

enum class AnnotationDataType { RECT, ARROW, BLUR, TEXT }

/** Geometry as fractions (0..1) of the image width and height. A text note has from == to. */
data class NormalizedGeometry(val fromX: Float, val fromY: Float, val toX: Float, val toY: Float)

/** Size-independent form of an [Annotation]; [color] is `#RRGGBB`. */
data class AnnotationData(
    val id: String,
    val type: AnnotationDataType,
    val color: String?,
    val geometry: NormalizedGeometry,
    val label: String?,
    val text: String?,
)

/** Normalizes this annotation against an image of [screenWidth] x [screenHeight] pixels. */
fun Annotation.toAnnotationData(screenWidth: Float, screenHeight: Float, id: String): AnnotationData {
    fun norm(from: Offset, to: Offset) =
        NormalizedGeometry(from.x / screenWidth, from.y / screenHeight, to.x / screenWidth, to.y / screenHeight)
    val color = "#%06X".format(0xFFFFFF and colorArgb)
    return when (this) {
        is Annotation.Arrow -> AnnotationData(id, AnnotationDataType.ARROW, color, norm(from, to), label, null)
        is Annotation.Rect -> AnnotationData(id, AnnotationDataType.RECT, color, norm(from, to), null, null)
        is Annotation.Blur -> AnnotationData(id, AnnotationDataType.BLUR, color, norm(from, to), null, null)
        is Annotation.Text -> AnnotationData(id, AnnotationDataType.TEXT, color, norm(at, at), null, text)
    }
}

fun Annotation.toAnnotationData(screenWidth: Int, screenHeight: Int, id: String): AnnotationData =
    toAnnotationData(screenWidth.toFloat(), screenHeight.toFloat(), id)
