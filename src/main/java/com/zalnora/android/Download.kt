package com.zalnora.android

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One file being saved into the phone's public Downloads: written through [open], then shown to
 * other apps by [publish], or dropped by [discard].
 *
 * API 29+ writes through MediaStore's Downloads, where the entry stays pending (hidden) until
 * [publish]; older versions write a file in the public Downloads folder.
 */
class Download private constructor(
    private val context: Context,
    /** The name it was saved under, which differs from the one asked for when that is taken. */
    val name: String,
    private val mime: String,
    private val uri: Uri?,
    private val file: File?,
) {
    /** A descriptor to write the file's bytes into; the caller closes it. */
    fun open(): ParcelFileDescriptor =
        if (uri != null) {
            context.contentResolver.openFileDescriptor(uri, "w") ?: throw IOException("Downloads cannot be written")
        } else {
            ParcelFileDescriptor.open(
                file!!,
                ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE,
            )
        }

    /** The file is complete: other apps may see it now. */
    fun publish() {
        if (uri != null) {
            context.contentResolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } else {
            MediaScannerConnection.scanFile(context, arrayOf(file!!.path), arrayOf(mime), null)
        }
    }

    /** Drops an unfinished file. */
    fun discard() {
        if (uri != null) context.contentResolver.delete(uri, null, null) else file!!.delete()
    }

    companion object {
        /** Starts a file called [name] (or a free variant of it) of type [mime] in Downloads. */
        fun create(context: Context, name: String, mime: String): Download {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw IOException("Downloads refused $name")
                // MediaStore renames an entry whose name is taken, so the name is read back.
                val saved = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
                return Download(context, saved ?: name, mime, uri, null)
            }
            @Suppress("DEPRECATION")
            val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            folder.mkdirs()
            // The file is created here so that the name is taken before anything is written.
            // For example, a second "shot.png" becomes "shot (1).png".
            val base = name.substringBeforeLast('.')
            val ext = name.substring(base.length)
            var file = File(folder, name)
            var n = 0
            while (!file.createNewFile()) file = File(folder, "$base (${++n})$ext")
            return Download(context, file.name, mime, null, file)
        }

        /**
         * A file name from the remote computer's name and the time, for example
         * "Studio PC 2025-01-31 14-05-09.png". Characters that file names can't hold become "_".
         */
        fun fileName(remote: String, ext: String): String {
            val time = SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.ROOT).format(Date())
            return "${remote.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_").trim()} $time.$ext"
        }

        /** Whether a file can be saved now: always through MediaStore, otherwise with the storage permission. */
        fun canSave(context: Context): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
}
