/*
 * Stops the controller's recording when the owning disposable effect leaves composition.
 */
package com.zalnora.android

import androidx.compose.runtime.DisposableEffectResult

class SessionStopRecording(
    private val controller: SessionController,
): DisposableEffectResult {
    override fun dispose() {
        controller.stopRecording()
    }
}
