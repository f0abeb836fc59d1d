package com.zalnora.android

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.hv_mobile.RemoteFile
import uniffi.hv_mobile.Session
import uniffi.hv_mobile.SessionEvent
import uniffi.hv_mobile.remoteJoin
import uniffi.hv_mobile.remoteParent

/**
 * Remote-file transfer for one session: browse the computer's folders,
 * download into the app cache and save the file to public Downloads, and
 * upload picked files.
 *
 * Each instance keeps its transfer files in its own cache dir; leftovers of
 * earlier instances are swept up on creation. Overwrites are confirmed before
 * anything is sent.
 */
class RemoteFiles(context: Context, private val session: Session) {
    /**
     * The application context is kept so this object never holds on to an Activity.
     */
    private val context = context.applicationContext
    /**
     * SupervisorJob keeps one failed copy or save from cancelling the others. Main is required
     * because the Compose state and `jobs` are only touched there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** This session's transfer root; sibling dirs of earlier sessions are deleted. */
    private val dir = File(File(context.cacheDir, "transfers"), UUID.randomUUID().toString()).also { root ->
        scope.launch(Dispatchers.IO) {
            // Every sibling except this instance's own dir is deleted. The sweep runs on IO, so it
            // can overlap early transfers, but those only write under `root`.
            root.parentFile?.listFiles()
                ?.filter { it.name != root.name }
                ?.forEach { it.deleteRecursively() }
        }
    }
    private var released = false

    var open by mutableStateOf(false)
    var path by mutableStateOf("")
        private set
    var entries by mutableStateOf<List<RemoteFile>>(emptyList())
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var loading by mutableStateOf(false)
    private var refreshWhenDone = false

    // Transfer permission: the computer's answer once known, otherwise the
    // access level granted on connect.
    private var allowed by mutableStateOf<Boolean?>(null)
    private var entitled by mutableStateOf<String?>(null)

    /** An upload waiting for overwrite confirmation in the target folder, if any. */
    var pending by mutableStateOf<PendingUpload?>(null)
    /** Running transfers — empty once nothing is in flight. */
    internal val jobs = mutableStateListOf<FileJob>()

    val canTransfer: Boolean
        // unknown level never transfers; view-only never transfers
        get() = allowed ?: (entitled != null && entitled != "view")

    /** The file panel was opened: show the root listing, once access is known. */
    fun show() {
        open = true
        if (path.isEmpty() && !loading && canTransfer) list("")
    }

    fun list(folder: String) {
        if (released) return
        loading = true
        session.listDir(folder)
    }

    fun refresh() = list(path)
    fun up() = list(remoteParent(path))
    fun openFolder(name: String) = list(remoteJoin(path, name))

    /** Access level granted on connect. */
    fun onConnected(level: String) {
        entitled = level
        // Catches up a panel opened before the access level was known, which `show()` skipped.
        if (open && path.isEmpty() && canTransfer) list("")
    }

    /** The computer's answer whether transfers are allowed. */
    fun onAllowed(now: Boolean) {
        // Only a change to true relists. A repeated true or a refusal leaves the listing as it is.
        val changed = now && allowed != true
        allowed = now
        if (changed && open) list(path)
    }

    fun onListing(event: SessionEvent.DirListing) {
        // On error, `path` and `entries` keep the last good listing.
        loading = false
        error = event.error
        if (event.error == null) {
            path = event.path
            entries = event.entries
        }
    }

    fun onTransfer(event: SessionEvent.Transfer) {
        val job = jobs.find { it.id == event.id }
        if (job == null) {
            // The panel was closed (job dropped) while the transfer ran: a
            // failure must not disappear unannounced just because the list is
            // gone, completions have nothing left to report.
            if (event.done && event.error != null) {
                toast("Transfer failed: ${event.error}")
            }
            return
        }
        // A total of 0 means unknown, so the size known at start is kept.
        if (event.total > 0u) job.total = event.total.toLong()
        // Progress never moves backwards.
        job.bytes = max(job.bytes, event.bytes.toLong())
        if (!event.done) return
        // Removed before the checks below, so `jobs.none` already sees this job gone.
        jobs.remove(job)
        val failure = event.error
        if (failure != null) {
            // This deletes the job's own UUID dir, not only the file.
            job.local.parentFile?.deleteRecursively()
            toast("${if (job.upload) "Upload" else "Download"} of ${job.name} failed: $failure")
        } else if (job.upload) {
            job.local.parentFile?.deleteRecursively()
            // refresh once the last running upload has finished
            refreshWhenDone = true
        } else {
            save(job)
        }
        // A finished batch must refresh and announce even if the last job
        // failed above.
        if (refreshWhenDone && jobs.none { it.upload }) {
            refreshWhenDone = false
            val where = path.ifEmpty { "the remote computer" }
            toast("Uploaded to $where")
            refresh()
        }
    }

    /** Session closed — running transfers must not reach a future session. */
    fun onClosed() {
        // Later Transfer events for these ids land in the job == null branch of `onTransfer`.
        jobs.clear()
        loading = false
        pending = null
        open = false
    }

    fun release() {
        released = true
        onClosed()
    }

    // ——— download: into the app cache, then into public Downloads ———

    fun download(file: RemoteFile) {
        if (released || file.isDir) return
        // Each download gets a fixed name inside a fresh UUID dir. The user-visible name is given
        // only in `save`.
        val local = File(File(dir, UUID.randomUUID().toString()), "download")
        local.parentFile?.mkdirs()
        val id = session.download(remoteJoin(path, file.name), local.path)
        // The job is tracked only once the session returned an id. Its total starts from the
        // listed size.
        jobs += FileJob(id, file.name, upload = false, local = local, total = file.size.toLong())
    }

    /** A finished download becomes a user-visible file in public Downloads;
     * the cache copy exists only for the duration of this copy. */
    private fun save(job: FileJob) {
        scope.launch {
            val message = try {
                val name = withContext(Dispatchers.IO) {
                    val download = Download.create(context, job.name, mimeType(job.name))
                    try {
                        ParcelFileDescriptor.AutoCloseOutputStream(download.open())
                            .use { sink -> job.local.inputStream().use { it.copyTo(sink) } }
                        download.publish()
                        download.name
                    } catch (e: Exception) {
                        // A failed copy or publish discards the entry and rethrows, so the outer
                        // catch reports it.
                        download.discard()
                        throw e
                    } finally {
                        // The cache copy is deleted whether the save succeeded or not.
                        job.local.parentFile?.deleteRecursively()
                    }
                }
                "Saved to Downloads: $name"
            } catch (e: Exception) {
                "${job.name} could not be saved to Downloads: ${e.message ?: e}"
            }
            toast(message)
        }
    }

    // ——— upload ———

    /** System picker result: answered-empty (cancel) is a no-op. Overwrites of
     * existing files are confirmed first — nothing is sent silently over a
     * name that is already in the folder. */
    fun picked(uris: List<Uri>) {
        // Nothing is uploaded while `path` is empty.
        if (uris.isEmpty() || path.isEmpty()) return
        // Captured so navigating during the name lookup doesn't redirect the upload.
        val folder = path
        // Display names are read off the main thread; the collision check
        // happens back on main, guarded by `folder` (the listing may have
        // moved to another folder meanwhile).
        scope.launch {
            val named = withContext(Dispatchers.IO) { uris.map { it to displayName(it) } }
            // Only files count as collisions; a folder of the same name does not.
            val existing = entries.filterNot { it.isDir }.map { it.name }.toSet()
            // Collisions are checked only if the listing still shows `folder`. Otherwise `entries`
            // belong to another folder, so the upload goes ahead with overwrite off.
            val colliding = if (folder == path) named.map { it.second }.filter { it in existing } else emptyList()
            if (colliding.isEmpty()) {
                upload(folder, named, overwrite = false)
            } else {
                pending = PendingUpload(folder, named, colliding)
            }
        }
    }

    /** Overwrite confirmation answered for a pending upload. */
    fun answerPending(replace: Boolean?) {
        val p = pending ?: return
        // Cleared first so a second answer is a no-op.
        pending = null
        when (replace) {
            true -> upload(p.folder, p.files, overwrite = true)
            // leave out the files that already exist instead
            false -> upload(p.folder, p.files.filterNot { it.second in p.existing }, overwrite = false)
            null -> {} // cancelled
        }
    }

    // Each picked file is copied into this session's cache dir first. Jobs are
    // tracked only after the copy has produced an accepted transfer id — a
    // picked file that cannot be read must not sit in the panel as a
    // permanent pending row.
    private fun upload(folder: String, files: List<Pair<Uri, String>>, overwrite: Boolean) {
        for ((uri, name) in files) {
            scope.launch {
                val local = try {
                    withContext(Dispatchers.IO) {
                        // A UUID dir per file lets two picked files with the same display name
                        // coexist.
                        val target = File(File(dir, UUID.randomUUID().toString()), name)
                        target.parentFile?.mkdirs()
                        context.contentResolver.openInputStream(uri)
                            ?.use { input -> target.outputStream().use { input.copyTo(it) } }
                            ?: throw IOException("it cannot be read")
                        target
                    }
                } catch (e: Exception) {
                    toast("$name cannot be uploaded: ${e.message ?: e}")
                    return@launch
                }
                // `release` may happen during the copy. The copy is then dropped and nothing is
                // sent.
                if (released) {
                    local.parentFile?.deleteRecursively()
                    return@launch
                }
                val id = session.upload(local.path, folder, overwrite)
                jobs += FileJob(id, name, upload = true, local = local, total = local.length())
            }
        }
    }

    // ——— picked-file plumbing ———

    private fun displayName(uri: Uri): String {
        // A failed query falls back to the last path segment, then to "file". For example, "a/b"
        // becomes "a_b".
        val name = try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        } catch (e: Exception) { null }
        // Picked names become remote file names — reduce anything that could
        // escape the target folder.
        return (name ?: uri.lastPathSegment ?: "file").replace(Regex("[/\\x00]"), "_").ifBlank { "file" }
    }

    private fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}
