package com.zalnora.android

import uniffi.hv_mobile.RemoteFile

/**
 * Maps a list position to its item's content type. index must be a valid index into items.
 */
class FilesScreenContentTypeAt(private val contentType: (RemoteFile) -> Any?, private val items: List<RemoteFile>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
