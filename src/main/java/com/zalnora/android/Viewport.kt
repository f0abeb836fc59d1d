package com.zalnora.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlin.math.min

/** The viewport maths: zoom, pan and pointer over one drawn rectangle. */
class Viewport {
    var zoom by mutableFloatStateOf(1f)
    private var pan by mutableStateOf(Offset.Zero)

    /** The size the canvas fills. */
    var box: Size = Size.Zero

    /** The size the frame occupies at 1x. */
    var fitted: Size = Size.Zero

    /** Past 1x the view counts as zoomed in. */
    val zoomed: Boolean get() = zoom > 1.01f

    /** The drawn rectangle's size. */
    val size: Size get() = fitted * zoom

    /** The drawn rectangle's corner — centred in the box, moved by the pan
     * the view allows. */
    val topLeft: Offset
        get() {
            val size = size
            val maxX = ((size.width - box.width) / 2f).coerceAtLeast(0f)
            val maxY = ((size.height - box.height) / 2f).coerceAtLeast(0f)
            // The pan is clamped to half the overflow each way, so an edge never moves inside the
            // box. A rectangle 2000 wide in a 1000 box allows pan.x from -500 to 500, and one no
            // larger than the box stays centred.
            return centred(size) + Offset(pan.x.coerceIn(-maxX, maxX),
                                          pan.y.coerceIn(-maxY, maxY))
        }

    private fun centred(size: Size): Offset =
        Offset((box.width - size.width) / 2f, (box.height - size.height) / 2f)

    /** The drawn pointer, as a fraction of the drawn rectangle; centred
     * before any move. */
    var pointer by mutableStateOf(Offset(0.5f, 0.5f))

    /** A finger's position mapped to 0.0 to 1.0 on the drawn rectangle. */
    fun remote(p: Offset): Offset {
        val origin = topLeft
        val size = size
        return Offset(((p.x - origin.x) / size.width).coerceIn(0f, 1f),
                      ((p.y - origin.y) / size.height).coerceIn(0f, 1f))
    }

    /** Slides the drawn pointer by a movement, clamped to the rectangle, and
     * pans the view when the pointer comes near the box's edge. */
    fun slidePointer(by: Offset): Offset {
        val size = size
        // Dividing by the drawn size keeps the pointer under the same screen distance of movement
        // at any zoom.
        val x = pointer.x + by.x / size.width
        val y = pointer.y + by.y / size.height
        pointer = Offset(x.coerceIn(0f, 1f), y.coerceIn(0f, 1f))
        // Keep the drawn pointer a margin inside the box by panning the view.
        val origin = topLeft
        val drawn = origin + Offset(pointer.x * size.width, pointer.y * size.height)
        // The margin is 8% of the shorter side: 48 px in a 1000 by 600 box.
        val margin = min(box.width, box.height) * 0.08f
        val nudge = Offset(
            when {
                drawn.x < margin -> margin - drawn.x
                drawn.x > box.width - margin -> box.width - margin - drawn.x
                else -> 0f
            },
            when {
                drawn.y < margin -> margin - drawn.y
                drawn.y > box.height - margin -> box.height - margin - drawn.y
                else -> 0f
            },
        )
        // With from at zero and factor 1 the ratio is 1, so this shifts the rectangle by the
        // nudge, subject to the pan clamp.
        if (nudge != Offset.Zero) move(Offset.Zero, nudge, 1f)
        return pointer
    }

    /** Turns a pan and a pinch factor into the view: the point at `from`
     * ends up at `to` while the zoom grows by `factor`. */
    fun move(from: Offset, to: Offset, factor: Float) {
        val before = topLeft
        val previousZoom = this.zoom
        // Zoom never drops below 1x, so the frame never draws smaller than its fitted size.
        this.zoom = (this.zoom * factor).coerceIn(1f, MAX_ZOOM)
        // Scale about the top-left offset, so the drawn point under the
        // fingers (before grow + pan) stays under them (after grow + pan).
        val offset = from - before
        val ratio = this.zoom / previousZoom
        this.pan = to - offset * ratio - centred(size)
        // The layout may have clamped the pan inward; re-measure so panning
        // back does not first travel the clamped distance.
        this.pan = topLeft - centred(size)
    }

    companion object {
        const val MAX_ZOOM = 5f
    }
}
