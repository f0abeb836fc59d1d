package com.zalnora.android

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * Binds at and size, so callers pass only the two coordinates.
 */
internal class DrawingLayerOffset(private val at: Long, private val size: Long) : (Float, Float) -> Offset {
    override fun invoke(x: Float, y: Float): Offset = drawingLayerOffset(at, size, x, y)
}

/**
 * Maps a mark's normalized point onto the drawn rectangle whose corner is [at] and whose size is
 * [size] (a packed Offset and Size). For example, (0.5, 0.5) on a 200 by 100 rectangle at (10, 20)
 * gives (110, 70).
 */
internal fun drawingLayerOffset(at: Long, size: Long, x: Float, y: Float): Offset {
    val corner = Offset(at)
    val drawn = Size(size)
    return Offset(corner.x + x * drawn.width, corner.y + y * drawn.height)
}
