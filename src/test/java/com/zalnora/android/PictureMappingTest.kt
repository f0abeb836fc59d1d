package com.zalnora.android

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import org.junit.Assert.assertEquals
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

/** Touches and marks share one mapping: marks are drawn where the touch that made them landed. */
@RunWith(AndroidJUnit4::class)
class PictureMappingTest {
    private fun assertNear(expected: Offset, actual: Offset) =
        assertEquals(0f, (expected - actual).getDistance(), 1e-3f)

    @Test fun touchesAndMarksMapAlikeAtAnyZoom() {
        val box = Size(1000f, 1000f)
        assertEquals(562.5f, fitPicture(box, 1920, 1080).height, 0.01f)
        assertEquals(800f, fitPicture(box, 1024, 1280).width, 0.01f)
        assertEquals(box, fitPicture(box, 0, 0))
        val view = Viewport().apply { this.box = box; fitted = fitPicture(box, 1920, 1080) }
        fun mark(x: Float, y: Float) = drawingLayerOffset(view.topLeft.packedValue, view.size.packedValue, x, y)

        assertNear(Offset(250f, 500f), mark(0.25f, 0.5f))
        assertNear(Offset(0.25f, 0.5f), view.remote(mark(0.25f, 0.5f)))
        // Zoomed 2x about a point left of centre: that point stays under the fingers.
        view.move(Offset(300f, 500f), Offset(300f, 500f), 2f)
        assertEquals(2f, view.zoom)
        assertNear(Offset(300f, 500f), mark(0.3f, 0.5f))
        assertNear(Offset(0.7f, 0.25f), view.remote(mark(0.7f, 0.25f)))
        // Touches beyond the picture clamp to its edge.
        assertNear(Offset(0f, 1f), view.remote(Offset(-500f, 5000f)))
    }
}
