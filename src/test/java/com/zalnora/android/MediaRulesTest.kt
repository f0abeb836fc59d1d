/*
 * Tests the app's media rules under Robolectric: saving downloads under free names, when the H.264
 * decoder asks the host for a keyframe, and how the screen recorder trims and ends a recording.
 * Avc holds a small stream and registers a shadow decoder that copies each input picture into a
 * byte stream. That decoder throws on p2, so a decoder failure can be forced. DownloadsStandIn
 * receives what gets saved, so the tests can read the bytes back.
 */
package com.zalnora.android

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.ParcelFileDescriptor
import android.view.Surface
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowMediaCodec

/** A tiny H.264 stream: a 1920x1080 SPS, a PPS, an IDR slice and P slices, each with a start code. */
internal object Avc {
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    private val start = hex("00000001")
    val sps = hex("67640028acd940780227e5c044000003000400000300f03c60c658")
    val idr = start + hex("6588840021ff")
    /** The keyframe as the host sends it: SPS and PPS ahead of the IDR slice. */
    val key = start + sps + start + hex("68ebe3cb22c0") + idr
    val p = start + hex("419a2201")
    val p2 = start + hex("419a4402")

    /** Registers a decoder for `video/avc` that passes each picture through to [fed]. */
    fun decoder(fed: ByteArrayOutputStream = ByteArrayOutputStream()) = fed.also {
        // The shadow codec calls this for each input buffer; the picture is read out, recorded in
        // fed and echoed as output.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
            val bytes = ByteArray(input.remaining()).also { b -> input.get(b) }
            // Feeding p2 makes the decoder fail, which the keyframe test relies on.
            if (bytes.contentEquals(p2)) throw IllegalStateException("broken picture")
            fed.write(bytes)
            output.put(bytes)
        })
    }
}

@RunWith(AndroidJUnit4::class)
class MediaRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun downloadIsSavedUnderAFreeNameAndShownOnlyOncePublished() {
        DownloadsStandIn.register()
        val first = Download.create(context, "shot.png", "image/png")
        val second = Download.create(context, "shot.png", "image/png")
        // A second save under the same name gets shot (1).png.
        assertEquals(listOf("shot.png", "shot (1).png"), listOf(first.name, second.name))
        ParcelFileDescriptor.AutoCloseOutputStream(first.open()).use { it.write(byteArrayOf(1, 2, 3)) }
        // Written but not yet published, the file is absent. publish makes its bytes readable, and
        // discard removes the second entry entirely.
        assertNull(DownloadsStandIn.bytes("shot.png"))
        first.publish()
        assertArrayEquals(byteArrayOf(1, 2, 3), DownloadsStandIn.bytes("shot.png"))
        second.discard()
        assertEquals(listOf("shot.png"), DownloadsStandIn.dir.list()!!.toList())
        val name = Download.fileName("Lab/PC: 2", "mp4")
        // The slash and the colon become underscores, and a date-time stamp and the extension
        // follow.
        assertTrue(name, name.matches(Regex("Lab_PC_ 2 \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.mp4")))
    }

    @Test fun decoderAsksForAKeyframeForEachNewDecoderAndDropsPicturesUntilThen() {
        val fed = Avc.decoder()
        var asks = 0
        // asks counts the decoder's keyframe requests.
        val decoder = AvcDecoder { asks++ }
        decoder.size(1920, 1080)
        decoder.frame(Avc.key)
        assertEquals(0, asks) // no surface: nothing decodes
        decoder.attach(Surface(SurfaceTexture(0)))
        // Attaching a surface makes a decoder, which asks once.
        assertEquals(1, asks)
        decoder.frame(Avc.p)
        assertEquals(0, fed.size()) // no keyframe yet
        decoder.frame(Avc.key)
        decoder.frame(Avc.p)
        assertArrayEquals(Avc.key + Avc.p, fed.toByteArray())
        decoder.size(1920, 1080)
        assertEquals(1, asks) // the same size keeps the decoder
        decoder.size(1280, 1024)
        decoder.attach(Surface(SurfaceTexture(0)))
        // The new size and then the new surface each bring a new decoder, so two more asks: 3.
        assertEquals(3, asks)
        decoder.frame(Avc.key)
        decoder.frame(Avc.p2) // the decoder fails
        assertEquals(4, asks)
        // After release, attaching a surface makes no further request.
        decoder.release()
        decoder.attach(Surface(SurfaceTexture(0)))
        assertEquals(4, asks)
    }

    @Test fun recordingStartsAtAKeyframeAndEndsAfterTheLastPicture() {
        DownloadsStandIn.register()
        // spsSize reads the picture size from the SPS bytes: 1920 by 1080.
        assertEquals(1920 to 1080, spsSize(Avc.sps))
        val results = LinkedBlockingQueue<String>()
        var asks = 0
        // Each recorder puts its file name, or a failed: message, into results; asks counts its
        // keyframe requests.
        fun recorder() = ScreenRecorder(context, "Studio PC", true, { asks++ }, { results.put(it) }, { results.put("failed: $it") })

        val rec = recorder()
        rec.video(Avc.p, 1_000)
        rec.video(Avc.p, 2_000)
        assertEquals(1, asks) // asked once, not for every picture
        rec.audio(byteArrayOf(7), 3_000) // before the first picture: left out
        rec.video(Avc.key, 4_000)
        rec.audio(byteArrayOf(8), 5_000)
        rec.video(Avc.p, 6_000)
        rec.stop(false)
        val name = results.poll(10, TimeUnit.SECONDS)!!
        assertTrue(name, name.startsWith("Studio PC ") && name.endsWith(".mp4"))
        // The stand-in muxer writes the samples as they come: the parameter sets go to the header.
        assertArrayEquals(Avc.idr + byteArrayOf(8) + Avc.p, DownloadsStandIn.bytes(name))

        val last = recorder()
        last.video(Avc.key, 1_000)
        // With stop(true) the recording still takes the next picture and then ends, so p2 is left
        // out.
        last.stop(true)
        last.video(Avc.p, 2_000)
        last.video(Avc.p2, 3_000)
        assertArrayEquals(Avc.idr + Avc.p, DownloadsStandIn.bytes(results.poll(10, TimeUnit.SECONDS)!!))

        // A recorder that never saw a picture reports a failure instead of saving a file.
        recorder().stop(true)
        assertEquals("failed: Nothing was recorded: no picture came from the remote computer", results.poll())
    }
}
