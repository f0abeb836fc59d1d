/*
 * Grabs the SurfaceView's current frame with PixelCopy and saves it as a PNG in Downloads,
 * returning the saved name. A Download handle is created, written and then published, or discarded
 * on any failure, and the bitmap is recycled on every exit path.
 */
package com.zalnora.android

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.PixelCopy
import android.view.SurfaceView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.IOException
import kotlin.coroutines.resume

/** Copies the frame on [view] into Downloads as PNG. */
internal suspend fun saveScreenshot(
    context: Context,
    view: SurfaceView,
    width: Int,
    height: Int,
    remote: String,
): String {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val result = try {
        suspendCancellableCoroutine { continuation ->
            PixelCopy.request(
                view,
                bitmap,
                { continuation.resume(it) },
                Handler(Looper.getMainLooper()),
            )
        }
    } catch (_: IllegalArgumentException) {
        // PixelCopy.request throws IllegalArgumentException when the source surface is not valid,
        // so that case joins the same failure path as a bad result code.
        PixelCopy.ERROR_SOURCE_INVALID
    }
    // The bitmap is recycled here because the IO block, whose finally also recycles it, is never
    // reached.
    if (result != PixelCopy.SUCCESS) {
        bitmap.recycle()
        throw IOException(
            if (result == PixelCopy.ERROR_SOURCE_NO_DATA) "No picture yet"
            else "The picture could not be copied",
        )
    }
    // Writes the copy off the main thread and returns the name it was saved under.
    return withContext(Dispatchers.IO) {
        val handle = Download.create(context, Download.fileName(remote, "png"), "image/png")
        try {
            ParcelFileDescriptor.AutoCloseOutputStream(handle.open()).use {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) {
                    throw IOException("The picture could not be saved")
                }
            }
            handle.publish()
            handle.name
        } catch (error: Exception) {
            // Rethrowing after the discard means the caller still sees the original error,
            // including the failed compress.
            handle.discard()
            throw error
        } finally {
            bitmap.recycle()
        }
    }
}
