package com.zalnora.android

import android.net.Uri

// Files to upload into `folder`, each Uri paired with a name.
class PendingUpload(
    val folder: String,
    val files: List<Pair<Uri, String>>,
    val existing: List<String>,
)
