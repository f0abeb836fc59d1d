package com.zalnora.android

import androidx.compose.ui.geometry.Offset

/**
 * Binds at and size, so callers pass only the two coordinates.
 */
private class DrawingLayerOffset(private val at: Long, private val size: Long) : (Float, Float) -> Offset {
    override fun invoke(p1: Float, p2: Float): Offset = drawingLayerOffset(at, size, p1, p2)
}
