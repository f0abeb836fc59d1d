/*
 * Shows a full-screen browser for a remote computer's folders, driven entirely by the state in
 * controller.files (open, path, entries, loading, jobs, pending, error), and calls that object's
 * methods to list, refresh, upload and download. A download first passes through a confirmation
 * dialog and then withStorage, which either runs it at once or stores it in onGranted and asks for
 * the storage permission. The permission callback then runs the stored action. Upload conflicts
 * come back as files.pending and are settled through a second dialog. Small helpers format sizes
 * and MIME types.
 */
package com.zalnora.android

import android.Manifest
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import uniffi.hv_mobile.RemoteFile

/**
 * Takes the text after the last dot and lowercases it, so "Report.PDF" is looked up as "pdf". A
 * name with no dot gives an empty extension. Whenever the platform map knows no type, the generic
 * binary type is returned.
 */
internal fun mimeType(name: String): String {
    val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
}

/**
 * Divides by 1024 until the value drops below 1024, so 1536 becomes "1.5 KB". The number is
 * formatted with the default locale, so the decimal separator can differ between phones.
 */
fun humanBytes(n: Long): String {
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    var v = n.toDouble()
    var u = 0
    // Stops at TB, so very large sizes stay in TB, for example "2048.0 TB".
    while (v >= 1024 && u < units.lastIndex) {
        v /= 1024
        u++
    }
    // Values under 1024 print the raw count, "500 B" rather than "500.0 B". Negative inputs also
    // land here.
    return if (u == 0) "$n B" else "%.1f %s".format(v, units[u])
}

/**
 * Browses the remote computer's folders, downloads chosen files from it and
 * uploads picked files into the folder being browsed.
 */
@Composable
fun FilesScreen(controller: SessionController) {
    val files = controller.files
    // When the screen is closed nothing is composed, including both dialogs below.
    if (!files.open) return

    val context = LocalContext.current
    // Back closes the browser instead of leaving the activity.
    BackHandler { files.open = false }

    // The state holder itself is handed to FilesScreenItem below, while downloadEntry reads and
    // writes the same value here.
    val askDownload = remember { mutableStateOf<RemoteFile?>(null) }
    var downloadEntry by askDownload
    // What to do once the user grants the prompt, so the permission request does not
    // swallow their action the first time they save.
    var onGranted by remember { mutableStateOf<(() -> Unit)?>(null) }

    // Saving to Downloads needs the storage permission wherever Download.canSave says so.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        val then = onGranted
        // Cleared before running, so a stored action can fire at most once even if the permission
        // is requested again later.
        onGranted = null
        if (ok) {
            then?.invoke()
        } else {
            // On denial the stored action is dropped, and the user must tap Download again.
            Toast.makeText(context, "Saving to Downloads needs the storage permission", Toast.LENGTH_LONG).show()
        }
    }

    // Every picked document goes to files.picked. A cancelled picker delivers an empty list.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri> ->
        files.picked(uris)
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().safeDrawingPadding(), verticalArrangement = Arrangement.Top) {
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(tr("Files"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Text(
                        controller.hostName,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Button(
                    // Uploads into the folder being browsed, so there has to be one.
                    onClick = { picker.launch(arrayOf("*/*")) },
                    enabled = files.canTransfer && files.path.isNotEmpty(),
                ) { Text(tr("Upload")) }
                TextButton(onClick = { files.open = false }) { Text(tr("Done")) }
            }

            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // There is no parent to go to when no folder is listed or the path is "/".
                TextButton(onClick = { files.up() }, enabled = files.canTransfer && files.path != "" && files.path != "/") {
                    Text(tr("up"))
                }
                // An empty path asks for the top level of the remote computer.
                TextButton(onClick = { files.list("") }, enabled = files.canTransfer) { Text(tr("ROOT")) }
                TextButton(onClick = { files.refresh() }, enabled = files.canTransfer && files.path.isNotEmpty()) {
                    Text(tr("refresh"))
                }
            }
            Text(
                if (files.path.isEmpty()) "…" else files.path,
                Modifier.padding(horizontal = 16.dp),
                fontFamily = FontFamily.Monospace,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )

            if (files.loading) {
                LinearProgressIndicator(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    color = Mint.mint500,
                )
            } else {
                Spacer(Modifier.height(8.dp))
            }

            // While disconnected this shows a neutral "Connecting…". Once connected, the same case
            // means transfers are refused, and the message is shown as an error.
            if (!files.canTransfer) {
                Message(
                    if (controller.connected) "File transfer is not allowed on this computer, or for you."
                    else "Connecting…",
                    error = controller.connected,
                )
            }
            files.error?.let { Message(it, error = true) }
            controller.notice?.let { Message(it, error = false) }

            // Each running upload or download gets one progress row above the listing.
            if (files.jobs.isNotEmpty()) {
                Column(
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    files.jobs.forEach { TransferRow(it) }
                }
            }

            HorizontalDivider(Modifier.padding(top = 4.dp))
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
                val entries = files.entries
                // Keys must be unique within the list, so a prefix separates a folder and a file
                // with the same name: "d/notes" versus "f/notes".
                items(
                    entries.size,
                    key = FilesScreenKeyAt({ "${if (it.isDir) "d/" else "f/"}${it.name}" }, entries),
                    contentType = FilesScreenContentTypeAt(FilesScreenNoContentType, entries),
                ) { FilesScreenItem(it, entries, files, askDownload) }
                // Shown only after a folder has been listed, with no load in flight and no error,
                // so it neither flashes during loading nor sits beside an error.
                if (files.entries.isEmpty() && files.path.isNotEmpty() && !files.loading && files.error == null) {
                    item { Text(tr("This folder is empty."), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
        }
    }

    // Confirming closes the dialog first, then routes the download through withStorage, so the
    // permission prompt never stacks on top of this dialog.
    downloadEntry?.let { f ->
        AlertDialog(
            onDismissRequest = { downloadEntry = null },
            confirmButton = {
                TextButton(onClick = {
                    downloadEntry = null
                    withStorage(context, permission, { onGranted = it }) { files.download(f) }
                }) { Text(tr("Download")) }
            },
            dismissButton = { TextButton(onClick = { downloadEntry = null }) { Text(tr("Cancel")) } },
            title = { Text("Download ${f.name}?") },
            text = { Text("${humanBytes(f.size.toLong())}, into the phone's Downloads folder.") },
        )
    }

    // Overwrite answers true, Skip existing answers false, and both Cancel and dismissing answer
    // null.
    files.pending?.let { prompt ->
        AlertDialog(
            onDismissRequest = { files.answerPending(null) },
            confirmButton = {
                TextButton(onClick = { files.answerPending(true) }) { Text(tr("Overwrite")) }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = { files.answerPending(null) }) { Text(tr("Cancel")) }
                    TextButton(onClick = { files.answerPending(false) }) { Text(tr("Skip existing")) }
                }
            },
            title = { Text("Overwrite files?") },
            text = {
                Column(verticalArrangement = Arrangement.Top) {
                    Text("${prompt.existing.size} of the files are already in this folder on the remote computer:")
                    // The list is capped at six names. With 9 existing files, six are listed,
                    // followed by "… and 3 more".
                    prompt.existing.take(6).forEach { name ->
                        Text("  $name", fontFamily = FontFamily.Monospace, fontSize = 13.sp, maxLines = 1)
                    }
                    if (prompt.existing.size > 6) {
                        Text("  … and ${prompt.existing.size - 6} more")
                    }
                }
            },
        )
    }
}

/**
 * Error text uses the theme's error colour, and notices use the muted variant colour.
 */
@Composable
private fun Message(text: String, error: Boolean) {
    Text(
        text,
        Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * The whole row is the click target. Folders show a chevron, while files show their size and a
 * download arrow.
 */
@Composable
internal fun FileRow(e: RemoteFile, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(if (e.isDir) "📁" else "📄", fontSize = 18.sp)
        Spacer(Modifier.width(12.dp))
        Text(e.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (e.isDir) {
            Text(tr("›"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 18.sp)
        } else {
            Text(humanBytes(e.size.toLong()), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.width(8.dp))
            Text(tr("⬇"), color = Mint.mint500, fontSize = 16.sp)
        }
    }
}

/**
 * An up arrow marks an upload and a down arrow marks a download, followed by transferred bytes
 * over the total.
 */
@Composable
private fun TransferRow(job: FileJob) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (job.upload) "▲" else "▼", color = Mint.mint500, fontSize = 12.sp)
            Spacer(Modifier.width(6.dp))
            Text(job.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
            Text(
                "${humanBytes(job.bytes)} / ${humanBytes(job.total)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        // A zero total would divide by zero, so it shows 0. The clamp keeps overshoot at full, so
        // 512 of 2048 gives 0.25 and 3000 of 2048 gives 1.
        val fraction = if (job.total > 0) (job.bytes.toFloat() / job.total).coerceIn(0f, 1f) else 0f
        LinearProgressIndicator(
            progress = { fraction },
            Modifier.fillMaxWidth().padding(top = 2.dp),
            color = Mint.mint500,
        )
    }
}

/**
 * Runs the action at once when Download.canSave allows it. Otherwise it stores the action through
 * onGranted before launching the request, so the launcher's result callback in FilesScreen finds
 * it waiting.
 */
private fun withStorage(
    context: Context,
    launcher: androidx.activity.result.ActivityResultLauncher<String>,
    onGranted: (() -> Unit) -> Unit,
    action: () -> Unit,
) {
    if (Download.canSave(context)) {
        action()
    } else {
        onGranted(action)
        launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}
