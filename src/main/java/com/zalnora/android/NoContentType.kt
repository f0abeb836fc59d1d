package com.zalnora.android

import uniffi.hv_mobile.Computer

// Default content type for list items: every item reports none.
object NoContentType: (Computer) -> Any? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(item: Computer): Any? = null
}
