/*
 * Turns a per-computer key function into a lookup by list index.
 */
package com.zalnora.android

import uniffi.hv_mobile.Computer

class ItemKey(
    private val key: (Computer) -> Any,
    private val items: List<Computer>,
): (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
