/*
 * Drives screenshots, recordings, sound and the files panel through MainActivity under
 * Robolectric. Each test first calls open(), which prepares World.dir, registers a fresh
 * DownloadsStandIn, signs in and connects. The test then picks items from the session menu.
 * Results are checked in three places: the "Saved to Downloads" toast read by savedName, the bytes
 * DownloadsStandIn.bytes returns, and the files and input log under World.dir. Every wait goes
 * through until, which drains the main looper so that work posted from the core's threads gets to
 * run.
 */
package com.zalnora.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicInteger
import uniffi.hv_mobile.ConnectTarget

/** Screenshots, recordings and the files panel, in a session opened in MainActivity. */
@RunWith(AndroidJUnit4::class)
class MediaTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * RuleChain runs the outer rule's before() ahead of the compose rule, so freshStart() has
     * finished before MainActivity is launched.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() { override fun before() = freshStart() }).around(rule)

    /** Signs in as alice and opens Studio PC, after [before] has set up the world. */
    private fun open(filesOnly: Boolean, before: () -> Unit = {}): SessionController {
        // Runs before signing in, so files written into World.dir (video.h264, audio.opus) are
        // already in place when the session starts.
        before()
        // Registered per test, so bytes() reads from this test's provider and its folder.
        DownloadsStandIn.register()
        val model = model(rule.activity)
        model.signIn("https://hv.example.org", "alice", "alice-pass", "")
        // The account is set by work the core posts to the main thread, so it only appears once
        // until has drained the looper.
        until { model.account != null }
        model.connect("Studio PC", ConnectTarget.Account(model.account!!, "22A44B32X60Z", null), filesOnly)
        val c = model.session!!
        // A files-only session counts as ready once connected; any other session also needs a
        // positive screenWidth.
        until { c.connected && (filesOnly || c.screenWidth > 0) }
        return c
    }

    /** Waits for [done], running what the core's threads posted to the main thread meanwhile. */
    private fun until(done: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * Unlike the menu helper in SessionScreenTest, this one does not scroll, so the item must
     * already be on screen.
     */
    private fun menu(item: String) {
        rule.onNodeWithText("Menu").performClick()
        rule.onNodeWithText(item).performClick()
    }

    /**
     * Counts the matching nodes rather than asserting a single one, so a text shown twice still
     * counts as present.
     */
    private fun has(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** The name in the latest "Saved to Downloads: <name>" toast that ends with [ext]. */
    private fun savedName(ext: String): String {
        val saved = "Saved to Downloads: "
        // The ext check skips older toasts: after a screenshot's ".png" toast, a call with ".mp4"
        // keeps waiting for the recording's toast.
        until { ShadowToast.getTextOfLatestToast()?.let { it.startsWith(saved) && it.endsWith(ext) } == true }
        // For "Saved to Downloads: x.png" this returns "x.png".
        return ShadowToast.getTextOfLatestToast().removePrefix(saved)
    }

    @Test fun screenshotLandsInDownloads() {
        open(filesOnly = false)
        menu("Screenshot")
        val name = savedName(".png")
        // The name is passed as the failure message, so a wrong prefix shows the actual name.
        assertTrue(name, name.startsWith("Studio PC "))
        assertTrue(DownloadsStandIn.bytes(name)!!.isNotEmpty())
    }

    @Test fun recordingLandsInDownloads() {
        Avc.decoder()
        val c = open(filesOnly = false) { File(World.dir, "video.h264").writeBytes(Avc.key + Avc.p + Avc.p) }
        menu("Record")
        // The muxer's file in the cache grows once the first keyframe is in.
        until { rule.activity.cacheDir.listFiles()!!.any { it.name.startsWith("recording") && it.length() > 0 } }
        menu("Stop recording")
        val name = savedName(".mp4")
        // Stopping must also clear recordingSince on the session.
        assertTrue(name, name.startsWith("Studio PC ") && c.recordingSince == null)
        // copyOf pads a shorter file with zeros, so a file shorter than Avc.idr fails the
        // comparison instead of throwing.
        assertArrayEquals(Avc.idr, DownloadsStandIn.bytes(name)!!.copyOf(Avc.idr.size))
    }

    @Test fun soundPlaysUntilSoundOffAndIsRecorded() {
        Avc.decoder()
        // This decoder copies each input buffer to its output unchanged, so the audio track
        // receives the packet's bytes as they are.
        ShadowMediaCodec.addDecoder("audio/opus", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        val played = AtomicInteger()
        // The listener is called off the test thread, so the byte count is kept in an
        // AtomicInteger.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        val packet = "an opus packet".toByteArray()
        open(filesOnly = false) {
            File(World.dir, "video.h264").writeBytes(Avc.key + Avc.p + Avc.p)
            // audio.opus holds a 0 byte, then the packet's length (14), then the packet's 14
            // bytes.
            File(World.dir, "audio.opus").writeBytes(byteArrayOf(0, packet.size.toByte()) + packet)
        }
        until { played.get() > 0 }
        // ISO_8859_1 maps every byte to exactly one char, so a substring test on these strings is
        // a byte-sequence search on binary data.
        fun holds(bytes: ByteArray) = String(bytes, Charsets.ISO_8859_1).contains(String(packet, Charsets.ISO_8859_1))
        menu("Record")
        // Waits until the packet's bytes appear in a recording file in the cache, meaning the
        // sound has reached the recording.
        until { rule.activity.cacheDir.listFiles()!!.any { it.name.startsWith("recording") && holds(it.readBytes()) } }
        menu("Stop recording")
        assertTrue(holds(DownloadsStandIn.bytes(savedName(".mp4"))!!))
        menu("Sound off")
        // Waits until the host has logged the sound-off request before measuring.
        until { "set_media 30 0" in World.inputLog().lines() }
        // Lets audio that was already queued drain first; after that, the count taken 200 ms apart
        // must not grow.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        val heard = played.get()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(heard, played.get())
    }

    @Test fun filesPanelBrowsesDownloadsAndUploads() {
        open(filesOnly = true)
        until { has("readme.txt") && has("notes.md") }
        rule.onNodeWithText("Photos").performClick()
        until { has("beach.txt") }
        rule.onNodeWithText("up").performClick()
        until { has("readme.txt") }

        rule.onNodeWithText("readme.txt").performClick()
        rule.onNodeWithText("Download").performClick()
        // The whole name must match, so the download kept its name and did not get a " (1)"
        // variant from the provider.
        assertEquals("readme.txt", savedName("readme.txt"))
        assertEquals("Hello from Studio PC.\n", String(DownloadsStandIn.bytes("readme.txt")!!))

        val files = File(World.dir, "files")
        upload(File(rule.activity.cacheDir, "photo.txt").apply { writeText("a picked file") })
        // The upload is complete when the host's files folder holds photo.txt with the picked
        // text.
        until { File(files, "photo.txt").takeIf { it.exists() }?.readText() == "a picked file" }
        // readme.txt already exists on the host, so this upload raises the overwrite question
        // instead of writing straight away.
        upload(File(rule.activity.cacheDir, "picked/readme.txt").apply { parentFile!!.mkdirs(); writeText("new") })
        until { has("Overwrite files?") }
        rule.onNodeWithText("Overwrite").performClick()
        until { File(files, "readme.txt").readText() == "new" }
    }

    /** Picks [file] in the document picker that Upload opens. */
    private fun upload(file: File) {
        rule.onNodeWithText("Upload").performClick()
        val activity = shadowOf(rule.activity)
        // Takes the picker intent that Upload started, then answers it with RESULT_OK and the
        // file's Uri as the picked document.
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}
