/*
 * Puts back the activity's saved screen orientation when a disposable effect ends, but only if the
 * effect was enabled.
 */
package com.zalnora.android

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

class LandscapeDisposable(
    private val enabled: Boolean,
    private val activity: Activity,
    private val previousOrientation: Int,
): DisposableEffectResult {
    override fun dispose() {
        if (enabled) {
            activity.requestedOrientation = previousOrientation
        }
    }
}
