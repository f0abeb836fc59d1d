package com.zalnora.android

/**
 * Gives every item a null content type, whatever the item is.
 */
object FilesScreenNoContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
