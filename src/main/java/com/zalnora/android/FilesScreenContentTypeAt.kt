package com.zalnora.android

import uniffi.hv_mobile.RemoteFile

/**
 * Maps a list position to its item's content type. p1 must be a valid index into items.
 */
class FilesScreenContentTypeAt(private val contentType: (RemoteFile) -> Any?, private val items: List<RemoteFile>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
