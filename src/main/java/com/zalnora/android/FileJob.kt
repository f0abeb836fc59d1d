package com.zalnora.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import java.io.File

/** A file moving between this phone and the viewer, and how far it has got. */
internal class FileJob(
    val id: UInt,
    val name: String,
    val upload: Boolean,
    val local: File,
    total: Long,
) {
    /**
     * Both are Compose state, so views showing progress redraw whenever bytes or total change.
     */
    var bytes by mutableLongStateOf(0L)
    var total by mutableLongStateOf(total)
}
