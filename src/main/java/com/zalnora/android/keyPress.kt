package com.zalnora.android

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.keyPress(
  haptic: HapticFeedback,
  repeat: Boolean,
  press: State<() -> Unit>,
) {
  awaitFirstDown()
  haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
  // Read through State so the latest lambda runs on each press.
  press.value()
  if (!repeat) {
    waitForUpOrCancellation()
    return
  }
  // Held keys repeat after a delay until released or the gesture is cancelled; only a timeout
  // gives null.
  if (withTimeoutOrNull(REPEAT_DELAY_MS) { waitForUpOrCancellation(); true } != null) return
  while (withTimeoutOrNull(REPEAT_EVERY_MS) { waitForUpOrCancellation(); true } == null) press.value()
}
