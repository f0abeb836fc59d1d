/*
 * Adapts a per-computer content-type function into a lookup by index over a fixed list.
 */
package com.zalnora.android

import uniffi.hv_mobile.Computer

class ItemContentType(
    private val contentType: (Computer) -> Any?,
    private val items: List<Computer>,
): (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
