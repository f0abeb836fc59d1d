package com.zalnora.android

/** The terminal's body of [KeySink]: typed text and named keys go to the session's emulator. */
internal class TerminalKeys(private val s: SessionController) : KeySink {
    override fun text(text: String, ctrl: Boolean, alt: Boolean, win: Boolean) {
        // Ctrl with text longer than one character falls through to the Alt or plain path, so the
        // Ctrl is dropped.
        if (ctrl && text.length == 1) {
            // Ctrl+<char> goes through the emulator's key path; a failure there is ignored
            try { s.session.terminalKey("Ctrl+$text") } catch (_: Throwable) {}
        } else if (alt) {
            // Alt is sent as an ESC prefix before the text.
            s.session.terminalInput("\u001b$text")
        } else {
            s.session.terminalInput(text)
        }
        s.refreshTerminal()
    }

    override fun key(name: String, ctrl: Boolean, alt: Boolean, win: Boolean, shift: Boolean) {
        // Shift+Tab is sent as reverse-tab (CSI Z); every other key goes by name,
        // with Shift ignored, Ctrl in the name as with text, and Alt as an ESC prefix.
        if (name == "Tab" && shift) {
            s.session.terminalInput("\u001B[Z")
        } else try {
            if (alt) s.session.terminalInput("\u001b")
            s.session.terminalKey(if (ctrl) "Ctrl+$name" else name)
        } catch (_: Throwable) {}
        s.refreshTerminal()
    }
}
