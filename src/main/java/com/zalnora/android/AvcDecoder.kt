package com.zalnora.android

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.Surface

/**
 * Decodes the remote screen's H.264 stream (Annex-B access units) onto the attached surface.
 *
 * A decoder runs only while there is both a surface and a known size. Each new decoder, whether
 * for a new surface, a new size or after a decoding error, starts at a keyframe: it asks for one
 * through [requestKeyframe] and drops pictures until it arrives.
 *
 * Frames arrive on the engine thread, the surface and size on main; all state is guarded by `lock`.
 */
class AvcDecoder(private val requestKeyframe: () -> Unit) {
    private val lock = Any()
    private var codec: MediaCodec? = null
    private var surface: Surface? = null
    private var width = 0
    private var height = 0
    private var waitingForKeyframe = true
    private var released = false
    private val info = MediaCodec.BufferInfo()

    /** The remote screen's size; a change starts a new decoder. */
    fun size(w: Int, h: Int) {
        val asked = synchronized(lock) {
            if (w == width && h == height) return
            width = w
            height = h
            restart()
        }
        if (asked) requestKeyframe()
    }

    /** Draws onto [surface] from now on. */
    fun attach(surface: Surface) {
        val asked = synchronized(lock) {
            this.surface = surface
            restart()
        }
        if (asked) requestKeyframe()
    }

    /** Stops drawing, before the surface goes away. */
    fun detach() {
        synchronized(lock) {
            stop()
            surface = null
        }
    }

    /** Stops for good. */
    fun release() {
        synchronized(lock) {
            released = true
            stop()
            surface = null
        }
    }

    /** Decodes one access unit; pictures before the first keyframe of a decoder are dropped. */
    fun frame(data: ByteArray) {
        val asked = synchronized(lock) {
            val decoder = codec ?: return
            if (waitingForKeyframe && nalTypes(data).none { it == NAL_IDR }) return
            waitingForKeyframe = false
            try {
                val index = decoder.dequeueInputBuffer(INPUT_TIMEOUT_US)
                // With no free input buffer in time, the picture is dropped.
                if (index >= 0) {
                    decoder.getInputBuffer(index)!!.apply { clear(); put(data) }
                    decoder.queueInputBuffer(index, 0, data.size, System.nanoTime() / 1000, 0)
                }
                // Every decoded picture is drawn as soon as it is out.
                while (true) {
                    val out = decoder.dequeueOutputBuffer(info, 0)
                    if (out >= 0) decoder.releaseOutputBuffer(out, true)
                    else if (out == MediaCodec.INFO_TRY_AGAIN_LATER) break
                }
                false
            } catch (e: Exception) {
                Log.w("ZalnoRa", "video decoding failed", e)
                restart()
            }
        }
        // Asked outside the lock, so an engine that sends a frame from inside the request can't
        // wait on it.
        if (asked) requestKeyframe()
    }

    /** Starts a fresh decoder when it can run; true when it needs a keyframe. */
    private fun restart(): Boolean {
        stop()
        val target = surface
        if (released || target == null || width <= 0 || height <= 0) return false
        try {
            codec = MediaCodec.createDecoderByType(AVC).apply {
                configure(MediaFormat.createVideoFormat(AVC, width, height), target, null, 0)
                start()
            }
        } catch (e: Exception) {
            Log.w("ZalnoRa", "the remote screen cannot be decoded here", e)
            stop()
            return false
        }
        waitingForKeyframe = true
        return true
    }

    private fun stop() {
        codec?.let {
            // A throwing stop() must not skip release().
            try { it.stop() } catch (_: Exception) {}
            it.release()
        }
        codec = null
    }

    private companion object {
        const val AVC = "video/avc"
        const val INPUT_TIMEOUT_US = 10_000L
    }
}

internal const val NAL_SLICE = 1
internal const val NAL_IDR = 5
internal const val NAL_SPS = 7
internal const val NAL_PPS = 8

/**
 * The NAL units of an Annex-B access unit, as ranges of [data] without their start codes. For
 * example, 00 00 00 01 67 .. 00 00 01 68 .. gives the SPS and the PPS.
 */
internal fun nalUnits(data: ByteArray): List<IntRange> {
    val starts = mutableListOf<Int>()
    var i = 0
    while (i + 2 < data.size) {
        if (data[i].toInt() == 0 && data[i + 1].toInt() == 0 && data[i + 2].toInt() == 1) {
            starts += i + 3
            i += 3
        } else {
            i++
        }
    }
    return starts.mapIndexed { n, start ->
        var end = if (n + 1 < starts.size) starts[n + 1] - 3 else data.size
        // The zero before a four-byte start code belongs to the start code, not to this unit.
        while (end > start && data[end - 1].toInt() == 0) end--
        start until end
    }
}

/** The type of each NAL unit in [data] (5 = IDR slice, 7 = SPS, 8 = PPS). */
internal fun nalTypes(data: ByteArray): List<Int> =
    nalUnits(data).filter { !it.isEmpty() }.map { data[it.first].toInt() and 0x1f }
