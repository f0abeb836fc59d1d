/*
 * Shows the system bars again when the disposable effect that owns this object leaves composition.
 */
package com.zalnora.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class FullScreenDisposable(
    private val controller: WindowInsetsControllerCompat?,
): DisposableEffectResult {
    override fun dispose() {
        // A null controller makes disposal do nothing.
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
