package com.zalnora.android

/**
 * Private to this file, so only code here names a page.
 */
private enum class Page { Letters, Symbols, Function }
