package com.zalnora.android

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import uniffi.hv_mobile.Session

/**
 * Turns touches on the remote picture into the remote pointer.
 *
 * Trackpad ([mouseMode] true): one finger slides the drawn pointer ([Viewport.pointer]) and moves
 * the remote one with it, a tap clicks where the pointer is, a long press right-clicks there.
 * Direct: a tap clicks under the finger, a drag holds the left button from where it started, and
 * a long press right-clicks under the finger. In both modes two fingers scroll, and a pinch zooms
 * the view about the fingers while they pan it.
 */
suspend fun PointerInputScope.touchInput(
    session: Session,
    view: Viewport,
    mouseMode: Boolean,
    onLongPress: () -> Unit,
) {
    val slop = viewConfiguration.touchSlop
    val notch = 40.dp.toPx()
    awaitEachGesture {
        // A press that a layer above has consumed still moves the remote pointer.
        val down = awaitTouchDown()
        val deadline = down.uptimeMillis + viewConfiguration.longPressTimeoutMillis
        // Set once the finger has gone past the slop, once a second finger came, once the long
        // press fired; a gesture that ends with none of them is a tap.
        var moved = false
        var twoFingers = false
        var longPressed = false
        // Direct mode: the left button is held while dragging.
        var holding = false
        // Two fingers: null until the fingers show a scroll (false) or a pinch (true).
        var pinch: Boolean? = null
        var zoomSoFar = 1f
        var panSoFar = Offset.Zero
        var scrollLeft = Offset.Zero

        fun at(p: Offset): Offset = if (mouseMode) view.pointer else view.remote(p).also { view.pointer = it }

        while (true) {
            val waiting = !moved && !twoFingers && !longPressed
            val event = if (waiting) {
                withTimeoutOrNull((deadline - currentEvent.changes.first().uptimeMillis).coerceAtLeast(0)) {
                    awaitPointerEvent()
                }
            } else awaitPointerEvent()
            if (event == null) {
                // Held still past the long-press timeout.
                longPressed = true
                val p = at(down.position)
                session.click(p.x, p.y, "right")
                onLongPress()
                continue
            }
            val pressed = event.changes.filter { it.pressed }
            if (pressed.isEmpty()) {
                if (holding) session.pointerButton("left", false)
                if (waiting) {
                    val p = at(down.position)
                    session.click(p.x, p.y, "left")
                }
                event.changes.forEach { it.consume() }
                break
            }
            if (pressed.size > 1 && !twoFingers) {
                twoFingers = true
                if (holding) session.pointerButton("left", false)
                holding = false
            }
            if (twoFingers) {
                val zoom = event.calculateZoom()
                val pan = event.calculatePan()
                if (pinch == null) {
                    zoomSoFar *= zoom
                    panSoFar += pan
                    val spread = abs(1 - zoomSoFar) * event.calculateCentroidSize()
                    if (spread > slop) pinch = true
                    else if (panSoFar.getDistance() > slop) pinch = false
                }
                when (pinch) {
                    true -> {
                        val centroid = event.calculateCentroid()
                        if (centroid != Offset.Unspecified) view.move(centroid - pan, centroid, zoom)
                    }
                    // Whole notches only; a finger moving up scrolls the page down, as on a phone.
                    false -> {
                        scrollLeft += pan
                        val x = (scrollLeft.x / notch).toInt()
                        val y = (scrollLeft.y / notch).toInt()
                        if (x != 0 || y != 0) {
                            session.scroll((-x).toFloat(), (-y).toFloat())
                            scrollLeft -= Offset(x * notch, y * notch)
                        }
                    }
                    null -> Unit
                }
            } else if (!longPressed) {
                val change = pressed.first()
                var by = change.positionChange()
                if (!moved && (change.position - down.position).getDistance() > slop) {
                    moved = true
                    // The slop travelled so far moves the pointer too.
                    by = change.position - down.position
                    if (!mouseMode) {
                        val p = at(down.position)
                        session.pointerMove(p.x, p.y)
                        session.pointerButton("left", true)
                        holding = true
                    }
                }
                if (moved) {
                    val p = if (mouseMode) view.slidePointer(by) else at(change.position)
                    session.pointerMove(p.x, p.y)
                }
            }
            event.changes.forEach { it.consume() }
        }
    }
}
