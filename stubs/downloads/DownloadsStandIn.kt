// A plain stand-in for the device's downloads provider (MediaStore's Downloads), which Robolectric
// lacks. Not part of the app: the tests and the start command register it. It keeps each entry's
// name, type and pending flag, stores the bytes as files in one folder, and gives a taken name a
// free variant ("shot (1).png") the way the device's provider does.
package com.zalnora.android

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class DownloadsStandIn : ContentProvider() {
    private class Entry(val name: String, val mime: String?, var pending: Boolean)

    private val entries = mutableMapOf<Long, Entry>()
    private var nextId = 1L

    override fun onCreate() = true

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val asked = values?.getAsString(MediaColumns.DISPLAY_NAME) ?: "download"
        val base = asked.substringBeforeLast('.')
        val ext = asked.substring(base.length)
        var name = asked
        var n = 0
        while (!File(dir, name).createNewFile()) name = "$base (${++n})$ext"
        val id = nextId++
        entries[id] = Entry(name, values?.getAsString(MediaColumns.MIME_TYPE), values?.getAsInteger(MediaColumns.IS_PENDING) == 1)
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val columns = projection ?: arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE, MediaColumns.IS_PENDING, MediaColumns.SIZE)
        return MatrixCursor(columns).apply {
            rows(uri).forEach { (id, e) ->
                addRow(columns.map {
                    when (it) {
                        MediaColumns._ID -> id
                        MediaColumns.DISPLAY_NAME -> e.name
                        MediaColumns.MIME_TYPE -> e.mime
                        MediaColumns.IS_PENDING -> if (e.pending) 1 else 0
                        MediaColumns.SIZE -> File(dir, e.name).length()
                        else -> null
                    }
                })
            }
        }
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val rows = rows(uri)
        values?.getAsInteger(MediaColumns.IS_PENDING)?.let { p -> rows.forEach { it.second.pending = p == 1 } }
        return rows.size
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val rows = rows(uri)
        rows.forEach { (id, e) ->
            File(dir, e.name).delete()
            entries.remove(id)
        }
        return rows.size
    }

    @Synchronized
    override fun getType(uri: Uri): String? = rows(uri).firstOrNull()?.second?.mime

    @Synchronized
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val e = rows(uri).singleOrNull()?.second ?: throw FileNotFoundException("$uri")
        return ParcelFileDescriptor.open(File(dir, e.name), ParcelFileDescriptor.parseMode(mode))
    }

    /** The bytes of the published entry called [name], or null when there is none. */
    @Synchronized
    fun saved(name: String): ByteArray? =
        entries.values.find { it.name == name && !it.pending }?.let { File(dir, name).readBytes() }

    /** The entry a content://media/external/downloads/<id> names, or all of them for the folder. */
    private fun rows(uri: Uri): List<Pair<Long, Entry>> {
        val id = uri.lastPathSegment?.toLongOrNull()
        return entries.filterKeys { id == null || it == id }.map { it.key to it.value }
    }

    companion object {
        /** The folder the saved files are in. */
        lateinit var dir: File
            private set

        /** Serves MediaStore's authority from now on, keeping the files in [folder]. */
        fun register(
            @Suppress("DEPRECATION")
            folder: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        ): DownloadsStandIn {
            dir = folder.apply { mkdirs() }
            return Robolectric.setupContentProvider(DownloadsStandIn::class.java, "media").also { current = it }
        }

        private var current: DownloadsStandIn? = null

        /** The bytes of the published download called [name], or null when there is none. */
        fun bytes(name: String): ByteArray? = current?.saved(name)
    }
}
