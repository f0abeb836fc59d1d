/*
 * Drives the generated bindings directly against the sample core, with no UI: sign-in and the
 * computer list, desktop, terminal and drawing sessions, video frames and the remote path helpers.
 * Each test resets the World, builds a new Core in an emptied target/core-test folder under the
 * device name Test phone, and signs Alice in. Sessions report to an Events listener that queues
 * events, video frames and clipboard text in arrival order. Each test reads them back with next or
 * skips ahead with until. Failures surface as HumbleException, whose message failure returns.
 */
package com.zalnora.android

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uniffi.hv_mobile.AccountInfo
import uniffi.hv_mobile.Computer
import uniffi.hv_mobile.ConnectTarget
import uniffi.hv_mobile.Core
import uniffi.hv_mobile.DrawnMark
import uniffi.hv_mobile.HumbleException
import uniffi.hv_mobile.RemoteFile
import uniffi.hv_mobile.SessionEvent
import uniffi.hv_mobile.SessionListener
import uniffi.hv_mobile.UrlOpener
import uniffi.hv_mobile.remoteJoin
import uniffi.hv_mobile.remoteParent

/**
 * The UniFFI bindings against the stand-in core: each kind of value lowered and lifted for real.
 * Under Robolectric like the app's tests, so the bindings are loaded in one class loader only.
 */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val server = "https://hv.example.org"
    private lateinit var core: Core
    private lateinit var alice: AccountInfo

    @Before fun start() {
        World.reset()
        // deleteRecursively clears what an earlier run left, so each Core starts with no saved
        // data; Test phone later shows as the author of drawn marks.
        core = Core(File("target/core-test").apply { deleteRecursively() }.path, "Test phone")
        alice = core.login(server, "alice", "alice-pass", null)
    }

    /** What a session hands to its listener, in order. */
    private class Events : SessionListener {
        val queue = LinkedBlockingQueue<Any>()
        /**
         * put on this unbounded queue does not block, so the listener returns at once on whatever
         * thread calls it.
         */
        override fun onEvent(event: SessionEvent) = queue.put(event)
        override fun onVideo(data: ByteArray) = queue.put(data)
        /**
         * Audio is dropped, so next and until never see it.
         */
        override fun onAudio(opus: ByteArray?) {}
        override fun onClipboard(text: String) = queue.put("clipboard $text")
        /**
         * Waits at most five seconds per item, then fails with nothing came instead of hanging.
         */
        fun next(): Any = queue.poll(5, TimeUnit.SECONDS) ?: error("nothing came")
        /**
         * Discards items until one of type T arrives; reified keeps T at run time for the is
         * check.
         */
        inline fun <reified T> until(): T { while (true) { val e = next(); if (e is T) return e } }
    }

    /**
     * Runs block, asserts that it throws HumbleException and returns its message for comparison.
     */
    private fun failure(block: () -> Unit) = assertThrows(HumbleException::class.java, block).message!!

    /** Records, sequences and options of sign-in and the list; errors; the UrlOpener callback. */
    @Test fun accountsAndComputers() {
        // Bob has two-factor sign-in. Without a code the error names totp_required, a wrong code
        // is refused, and 246810 succeeds.
        assertEquals("wrong username or password", failure { core.login(server, "alice", "nope", null) })
        assertTrue(failure { core.login(server, "bob", "bob-pass", null) }.contains("totp_required"))
        assertEquals("wrong two-factor code", failure { core.login(server, "bob", "bob-pass", "111111") })
        val bob = core.login(server, "bob", "bob-pass", "246810")
        assertEquals(listOf("bob", "member", "Bob", true), listOf(bob.username, bob.role, bob.accountName, bob.personal))
        assertEquals(emptyList<Computer>(), core.computers(bob))

        val list = core.computers(alice)
        // The whole record is compared field by field, so every kind of value, nullables included,
        // must lift intact.
        assertEquals(Computer("c1", "22A44B32X60Z", "Studio PC", "Windows 11", true, "desktop", "Office", "control",
            true, null, false, null, true, "1.4.2"), list[0])
        assertEquals(listOf("41C66D54Z82B", true, "terminal"), list[1].run { listOf(terminalId, terminalOnline, terminalKind) })
        // The third computer has no group and no version, and it is offline.
        assertEquals(listOf(null, null, false), list[2].run { listOf(group, version, online) })
        // true asks for a restart. The log afterwards holds only that line, because the power
        // request for offline Old laptop fails.
        assertEquals("Restarting Studio PC", core.power(alice, "c1", true))
        assertEquals("Old laptop is offline", failure { core.power(alice, "c3", false) })
        assertEquals("power Studio PC restart\n", World.inputLog())

        val opened = mutableListOf<String>()
        // The anonymous UrlOpener is a Kotlin callback that the core calls with the sign-in page
        // URL. Recording it checks that exactly one page was opened.
        val browser = core.browserLogin(server, object : UrlOpener { override fun open(url: String) { opened += url } })
        assertEquals("alice" to "Alice Example", browser.username to browser.accountName)
        assertTrue(opened.single(), opened.single().startsWith("$server/login/browser?code="))
        core.logout(alice)
        // After logout Alice's old record is refused, while the browser sign-in, also alice, still
        // lists five computers.
        assertTrue(failure { core.computers(alice) }.contains("session expired"))
        assertEquals(5, core.computers(browser).size)
    }

    /** The events of a desktop session as enums with records inside: connect, control, files, end. */
    @Test fun desktopSession() {
        val ev = Events()
        // Events come in a fixed order: kind, connected, screen, files allowed, key remaps, then
        // Carol's control request.
        val s = core.connect(ConnectTarget.Account(alice, "73F99G87C15E", null), ev)
        assertEquals(SessionEvent.Kind("desktop"), ev.next())
        val hello = ev.next() as SessionEvent.Connected
        assertEquals(listOf("Shared PC", "Windows 11", "control", null), hello.run { listOf(hostName, os, level, versionWarning) })
        // 1920 by 1080, display 0 of 1; the targets test shows the third value is the selected
        // display and the fourth the count.
        assertEquals(SessionEvent.Screen(1920u, 1080u, 0u, 1u), ev.next())
        assertEquals(SessionEvent.FilesAllowed(true), ev.next())
        assertEquals(SessionEvent.KeyRemaps(false), ev.next())
        val ask = ev.next() as SessionEvent.ControlRequested
        assertEquals("Carol", ask.peer)
        // Granting Carol control drops this side to view; requesting control brings it back.
        s.answerControl(ask.id, true)
        assertEquals(SessionEvent.Access("view", "Carol has control"), ev.next())
        s.requestControl()
        assertEquals(SessionEvent.Access("control", null), ev.next())

        s.listDir("")
        assertEquals(SessionEvent.DirListing("/", listOf(RemoteFile("Photos", true, 0u), RemoteFile("notes.md", false, 31u),
            RemoteFile("readme.txt", false, 22u)), null), ev.next())
        val copy = File(World.dir, "copy.txt")
        val id = s.download("/readme.txt", copy.path)
        var t = ev.next() as SessionEvent.Transfer
        // Progress events may come first; only the one with done set is compared, 22 of 22 bytes.
        while (!t.done) t = ev.next() as SessionEvent.Transfer
        assertEquals(SessionEvent.Transfer(id, "readme.txt", true, null, 22u, 22u), t)
        assertEquals("Hello from Studio PC.\n", copy.readText())
        s.disconnect()
        assertEquals(SessionEvent.Closed(null), ev.next())
        // Both control actions reached the host in the order they were made.
        assertEquals("answer_control ${ask.id} true\nrequest_control\n", World.inputLog())
        s.close()
    }

    /** The three ConnectTarget variants; a password the host lacks; another display. */
    @Test fun targets() {
        // Connects, returns only the first event, and closes the session through use.
        fun first(target: ConnectTarget) = Events().let { ev -> core.connect(target, ev).use { ev.next() } }
        // 62E88F76B04D needs a password: none or a wrong one asks for it, and open-sesame gets
        // through. locked.lan closes instead, and an offline device closes with its reason.
        assertEquals(SessionEvent.NeedPassword, first(ConnectTarget.Relay("62E88F76B04D", null)))
        assertEquals(SessionEvent.NeedPassword, first(ConnectTarget.Account(alice, "62E88F76B04D", "wrong")))
        assertEquals(SessionEvent.Kind("desktop"), first(ConnectTarget.Relay("62E88F76B04D", "open-sesame")))
        assertEquals(SessionEvent.Closed("Wrong password"), first(ConnectTarget.Direct("locked.lan", "")))
        assertEquals(SessionEvent.Closed("Old laptop is offline"), first(ConnectTarget.Relay("50D77E65A93C", null)))

        val ev = Events()
        core.connect(ConnectTarget.Direct("studio.lan", ""), ev).use { s ->
            assertEquals(SessionEvent.Screen(1920u, 1080u, 0u, 2u), ev.until<SessionEvent.Screen>())
            s.selectDisplay(1u)
            assertEquals(SessionEvent.Screen(1280u, 1024u, 1u, 2u), ev.until<SessionEvent.Screen>())
        }
    }

    /** Marks as records with a float sequence and ULong ids: draw, update, erase, undo. */
    @Test fun drawing() {
        core.connect(ConnectTarget.Direct("studio.lan", ""), Events()).use { s ->
            assertTrue(s.canDraw())
            // Id 0 makes a new mark and returns its id. Passing that id back replaces the same
            // mark's points, so both calls return one id.
            val pen = s.draw(0u, "pen", 0xE53935FFu, 0.004f, 0u, listOf(0.1f, 0.1f), "", false, true, 1.5f)
            assertEquals(pen, s.draw(pen, "pen", 0xE53935FFu, 0.004f, 0u, listOf(0.1f, 0.1f, 0.3f, 0.1f), "", true, true, 1.5f))
            val note = s.draw(0u, "text", 0x212121FFu, 0.008f, 1u, listOf(0.5f, 0.5f), "hi", true, false, 1.5f)
            // Marks come back with the session's device name as author, the pen with its four
            // extended coordinates.
            assertEquals(listOf(
                DrawnMark(pen, "Test phone", "pen", 0xE53935FFu, 0.004f, 0u, listOf(0.1f, 0.1f, 0.3f, 0.1f), ""),
                DrawnMark(note, "Test phone", "text", 0x212121FFu, 0.008f, 1u, listOf(0.5f, 0.5f), "hi"),
            ), s.drawing())
            // The point 0.2, 0.11 lies next to the pen's segment from 0.1 to 0.3 at height 0.1, so
            // only the note remains.
            s.eraseAt(0u, 0.2f, 0.11f, 1.5f)
            assertEquals(listOf(note), s.drawing().map { it.id })
            s.undoDrawing()
            assertEquals(emptyList<DrawnMark>(), s.drawing())
        }
    }

    /** The terminal screen: nested sequences of runs, UShort sizes, the cursor; an optional exit code. */
    @Test fun terminal() {
        val ev = Events()
        val s = core.connect(ConnectTarget.Account(alice, "41C66D54Z82B", null), ev)
        assertEquals(SessionEvent.Kind("terminal"), ev.next())
        // Waits for the first screen change, so the terminal is live before it is resized.
        ev.until<SessionEvent.TerminalChanged>()
        s.terminalResize(40u, 4u)
        s.terminalInput("echo hi\r")
        val screen = s.terminalScreen()
        // The sizes arrive as UShort and are converted for comparison: 4 rows of 40 columns.
        assertEquals(listOf(4, 40), listOf(screen.rows.toInt(), screen.cols.toInt()))
        // Each line's runs are joined back into text; the cursor then sits on row 2 at column 2,
        // after the prompt.
        assertEquals(listOf("$ echo hi", "hi", "$ ", ""), screen.lines.map { line -> line.runs.joinToString("") { it.text } })
        assertEquals(listOf(2, 2, 1), listOf(screen.cursorRow.toInt(), screen.cursorCol.toInt(), if (screen.cursorVisible) 1 else 0))
        assertTrue(screen.lines[0].runs[0].bold)
        s.terminalInput("exit 3\n")
        assertEquals(SessionEvent.TerminalExit(3), ev.until<SessionEvent.TerminalExit>())
        s.close()
    }

    /** Video frames as byte arrays: one access unit each, the parameter sets with the first picture. */
    @Test fun video() {
        // Puts the four-byte start code 0,0,0,1 in front of the given bytes.
        fun nal(vararg b: Int) = byteArrayOf(0, 0, 0, 1) + b.map { it.toByte() }
        // The first access unit joins three NAL units and the second has one, so each frame that
        // comes through is one of these groups, not a single NAL unit.
        val first = nal(0x67, 0x42, 0x1f) + nal(0x68, 0xce) + nal(0x65, 0x88, 0x80)
        val next = nal(0x41, 0x9a, 0x02)
        // The session streams back this file from the world's folder once setMedia is called.
        File(World.dir, "video.h264").writeBytes(first + next)
        val ev = Events()
        core.connect(ConnectTarget.Direct("studio.lan", ""), ev).use { s ->
            s.setMedia(30u, 0u)
            assertArrayEquals(first, ev.until<ByteArray>())
            assertArrayEquals(next, ev.until<ByteArray>())
        }
    }

    /** Paths on the remote computer. */
    @Test fun remotePaths() {
        // Joining .. goes up to the parent, an empty base starts at root, and a backslash base
        // joins with a backslash.
        assertEquals(listOf("/Photos", "/Photos/beach.txt", "/notes.md", "/", "C:\\Users\\bob"), listOf(
            remoteJoin("/", "Photos"), remoteJoin("/Photos", "beach.txt"), remoteJoin("", "notes.md"),
            remoteJoin("/Photos", ".."), remoteJoin("C:\\Users", "bob")))
        // The parent of root stays root, and a drive path's parent is its drive root.
        assertEquals(listOf("/", "/Photos", "/", "C:\\"), listOf(
            remoteParent("/Photos"), remoteParent("/Photos/beach.txt"), remoteParent("/"), remoteParent("C:\\Users")))
    }
}
