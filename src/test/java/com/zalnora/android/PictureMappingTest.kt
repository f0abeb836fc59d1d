package com.zalnora.android

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import org.junit.Assert.assertEquals
import org.junit.Test

/** Touches and marks share one mapping: marks are drawn where the touch that made them landed. */
class PictureMappingTest {
    @Test fun touchesAndMarksMapAlikeAtAnyZoom() {
        val box = Size(1000f, 1000f)
        assertEquals(Size(1000f, 562.5f), fit(box, 1920, 1080))
        assertEquals(Size(800f, 1000f), fit(box, 1024, 1280))
        assertEquals(box, fit(box, 0, 0))
        val view = Viewport().apply { this.box = box; fitted = fit(box, 1920, 1080) }
        fun mark(x: Float, y: Float) = drawingLayerOffset(view.topLeft.packedValue, view.size.packedValue, x, y)

        assertEquals(Offset(250f, 500f), mark(0.25f, 0.5f))
        assertEquals(Offset(0.25f, 0.5f), view.remote(mark(0.25f, 0.5f)))
        // Zoomed 2x about a point left of centre: that point stays under the fingers.
        view.move(Offset(300f, 500f), Offset(300f, 500f), 2f)
        assertEquals(2f, view.zoom)
        assertEquals(Offset(300f, 500f), mark(0.3f, 0.5f))
        assertEquals(Offset(0.7f, 0.25f), view.remote(mark(0.7f, 0.25f)))
        // Touches beyond the picture clamp to its edge.
        assertEquals(Offset(0f, 1f), view.remote(Offset(-50f, 5000f)))
    }
}
