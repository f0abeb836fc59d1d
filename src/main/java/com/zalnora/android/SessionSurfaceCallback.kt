/*
 * Ties the session decoder to the lifecycle of a SurfaceHolder's surface: it attaches when the
 * surface is created and detaches when it is destroyed.
 */
package com.zalnora.android

import android.view.SurfaceHolder

class SessionSurfaceCallback(
    private val controller: SessionController,
): SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        controller.decoder.attach(holder.surface)
    }

    /**
     * Size and format changes are ignored, so nothing is reattached here.
     */
    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int,
    ) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        controller.decoder.detach()
    }
}
