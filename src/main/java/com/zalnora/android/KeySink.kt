package com.zalnora.android

/** Receives key presses and typed text, with the modifiers held. */
interface KeySink {
    fun key(name: String, ctrl: Boolean, alt: Boolean, win: Boolean, shift: Boolean)
    /**
     * Unlike key, text takes no shift flag.
     */
    fun text(text: String, ctrl: Boolean, alt: Boolean, win: Boolean)
}
