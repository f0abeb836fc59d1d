/*
 * Waits for the first pointer press, even one another handler already consumed.
 */
package com.zalnora.android

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.awaitTouchDown() =
    awaitFirstDown(requireUnconsumed = false)
