package com.zalnora.android

import uniffi.hv_mobile.RemoteFile

/**
 * Maps a list position to its item's key. index must be a valid index into items.
 */
class FilesScreenKeyAt(private val key: (RemoteFile) -> Any, private val items: List<RemoteFile>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
