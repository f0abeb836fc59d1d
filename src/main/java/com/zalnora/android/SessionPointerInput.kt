/*
 * Handles pointer input for a session view by passing the controller's session, the viewport and
 * the mouse-mode flag to touchInput. Each time touchInput invokes its trailing lambda, the device
 * plays a long-press haptic.
 */
package com.zalnora.android

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SessionPointerInput(
    private val controller: SessionController,
    private val view: Viewport,
    private val mouseMode: Boolean,
    private val haptic: HapticFeedback,
): PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        touchInput(controller.session, view, mouseMode) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }
}
