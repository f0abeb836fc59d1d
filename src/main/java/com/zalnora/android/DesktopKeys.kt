package com.zalnora.android

import uniffi.hv_mobile.HumbleException
import uniffi.hv_mobile.Session

/**
 * The desktop's body of [KeySink]: named keys are pressed and released on the remote computer with
 * the latched modifiers held around them; plain text is typed as text.
 */
class DesktopKeys(private val session: Session) : KeySink {
    override fun key(name: String, ctrl: Boolean, alt: Boolean, win: Boolean, shift: Boolean) =
        press(name, held(ctrl, alt, win, shift))

    override fun text(text: String, ctrl: Boolean, alt: Boolean, win: Boolean) {
        val mods = held(ctrl, alt, win, false)
        // Without a modifier the host types the text as it is, whatever the remote layout. With
        // one, each character is a key press, so Ctrl then "c" sends Ctrl+C.
        if (mods.isEmpty()) {
            session.typeText(text)
            return
        }
        var i = 0
        while (i < text.length) {
            val next = text.offsetByCodePoints(i, 1)
            press(text.substring(i, next), mods)
            i = next
        }
    }

    /**
     * Down on the modifiers, down and up on the key, then up on the modifiers in reverse order. A
     * key the host refuses is dropped, and the modifiers are still let go.
     */
    private fun press(name: String, mods: List<String>) {
        try {
            mods.forEach { session.key(it, true) }
            try {
                session.key(name, true)
                session.key(name, false)
            } finally {
                mods.asReversed().forEach { session.key(it, false) }
            }
        } catch (_: HumbleException) {
        }
    }

    private fun held(ctrl: Boolean, alt: Boolean, win: Boolean, shift: Boolean): List<String> =
        listOfNotNull(
            "Control".takeIf { ctrl },
            "Alt".takeIf { alt },
            "Meta".takeIf { win },
            "Shift".takeIf { shift },
        )
}
