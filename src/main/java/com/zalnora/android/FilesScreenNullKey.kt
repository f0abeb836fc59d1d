package com.zalnora.android

/**
 * Gives every item a null key, whatever the item is.
 */
object FilesScreenNullKey : (Any) -> Any? {
    override fun invoke(p1: Any): Any? = null
}
