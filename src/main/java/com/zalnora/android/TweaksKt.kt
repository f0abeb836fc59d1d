@file:JvmName("TweaksKt")

package com.zalnora.android

/** Shorthand for [Tweaks.text]. */
fun tr(text: String): String = Tweaks.text(text)
