/*
 * Renders one listing row: tapping a folder opens it, and tapping any other entry stores it in
 * askDownload for the caller to act on.
 */
package com.zalnora.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import uniffi.hv_mobile.RemoteFile

/** One row of the listing. */
@Composable
internal fun LazyItemScope.FilesScreenItem(index: Int, items: List<RemoteFile>, files: RemoteFiles, askDownload: MutableState<RemoteFile?>) {
    val file = items[index]
    // Keyed on file and files, so the click lambda is rebuilt only when either one changes.
    FileRow(file, remember(file, files) {
        {
            if (file.isDir) {
                files.openFolder(file.name)
            } else {
                askDownload.value = file
            }
        }
    })
}
