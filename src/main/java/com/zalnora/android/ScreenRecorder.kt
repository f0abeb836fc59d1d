package com.zalnora.android

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/**
 * Records the session's pictures, and its sound when [withAudio], into an MP4 that is saved to
 * Downloads once it stops.
 *
 * The file starts at a keyframe, with the SPS and PPS the stream sent; earlier pictures and sound
 * are left out. The MP4 is written into the cache first and copied into Downloads at the end, off
 * the caller's thread, which then reports the saved name through [onSaved], or a failure through
 * [onFailed]. Pictures and sound arrive on engine threads, stops on main: all state is guarded by
 * `lock`.
 */
class ScreenRecorder(
    context: Context,
    private val hostName: String,
    /** Whether the sound is recorded too; MP4 takes Opus from API 29. */
    val withAudio: Boolean,
    private val requestKeyframe: () -> Unit,
    private val onSaved: (String) -> Unit,
    private val onFailed: (String) -> Unit,
) {
    private val context = context.applicationContext
    private val lock = Any()
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null
    private var file: File? = null
    private var muxer: MediaMuxer? = null
    private var videoTrack = -1
    private var audioTrack = -1
    /** The first picture's time; the file's clock starts there. */
    private var startNanos = 0L
    /** When a keyframe was last asked for, while waiting for one; 0 when never. */
    private var askedAt = 0L
    /** Set by stop(lastPicture = true): the next picture is the last. */
    private var lastPicture = false
    private var done = false

    /** One access unit (Annex-B) received at [timeNanos]. */
    fun video(data: ByteArray, timeNanos: Long) {
        if (synchronized(lock) { videoLocked(data, timeNanos) }) requestKeyframe()
    }

    /** One Opus packet received at [timeNanos]; sound before the first picture is left out. */
    fun audio(opus: ByteArray, timeNanos: Long) {
        synchronized(lock) {
            val m = muxer
            if (!withAudio || m == null || done || timeNanos < startNanos) return
            try {
                m.writeSampleData(audioTrack, ByteBuffer.wrap(opus), sample(opus.size, timeNanos, 0))
            } catch (e: Exception) {
                fail(e)
            }
        }
    }

    /** Ends the recording, at once or, with [lastPicture], after the next picture. */
    fun stop(lastPicture: Boolean) {
        synchronized(lock) {
            if (done) return
            // With nothing recorded yet there is no picture to wait for.
            if (lastPicture && muxer != null) this.lastPicture = true else finish()
        }
    }

    /** Ends the recording at once, without waiting for a last picture. */
    fun stopNow() {
        synchronized(lock) { if (!done) finish() }
    }

    /** Returns true when a keyframe should be asked for. */
    private fun videoLocked(data: ByteArray, timeNanos: Long): Boolean {
        if (done) return false
        val units = nalUnits(data).filter { !it.isEmpty() }
        val types = units.map { data[it.first].toInt() and 0x1f }
        units.zip(types).forEach { (unit, type) ->
            if (type == NAL_SPS) sps = data.copyOfRange(unit.first, unit.last + 1)
            if (type == NAL_PPS) pps = data.copyOfRange(unit.first, unit.last + 1)
        }
        val key = NAL_IDR in types
        try {
            if (muxer == null) {
                val sps = sps
                val pps = pps
                if (!key || sps == null || pps == null) {
                    // Asked again at most once a second, in case the controller's request was lost.
                    if (askedAt != 0L && timeNanos - askedAt < 1_000_000_000L) return false
                    askedAt = timeNanos
                    return true
                }
                start(sps, pps, timeNanos)
            }
            // The parameter sets travel in the file's header, not in the samples.
            val picture = ByteArrayOutputStream()
            units.zip(types).filter { it.second != NAL_SPS && it.second != NAL_PPS }.forEach { (unit, _) ->
                picture.write(START_CODE)
                picture.write(data, unit.first, unit.last + 1 - unit.first)
            }
            val bytes = picture.toByteArray()
            muxer!!.writeSampleData(
                videoTrack,
                ByteBuffer.wrap(bytes),
                sample(bytes.size, timeNanos, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0),
            )
            if (lastPicture) finish()
        } catch (e: Exception) {
            fail(e)
        }
        return false
    }

    private fun start(sps: ByteArray, pps: ByteArray, timeNanos: Long) {
        val (width, height) = spsSize(sps)
        val out = File.createTempFile("recording", ".mp4", context.cacheDir)
        file = out
        val m = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        muxer = m
        videoTrack = m.addTrack(
            MediaFormat.createVideoFormat("video/avc", width, height).apply {
                setByteBuffer("csd-0", ByteBuffer.wrap(START_CODE + sps))
                setByteBuffer("csd-1", ByteBuffer.wrap(START_CODE + pps))
            },
        )
        if (withAudio) audioTrack = m.addTrack(OpusPlayer.format())
        m.start()
        startNanos = timeNanos
    }

    private fun sample(size: Int, timeNanos: Long, flags: Int) =
        MediaCodec.BufferInfo().apply { set(0, size, (timeNanos - startNanos) / 1000, flags) }

    /** Closes the MP4 and saves it to Downloads on its own thread. */
    private fun finish() {
        done = true
        val m = muxer
        val out = file
        muxer = null
        if (m == null || out == null) {
            onFailed("Nothing was recorded: no picture came from the remote computer")
            return
        }
        try {
            m.stop()
        } catch (e: Exception) {
            m.release()
            out.delete()
            onFailed("The recording failed: ${e.message ?: e}")
            return
        }
        m.release()
        thread(name = "humble-recording") {
            try {
                val download = Download.create(context, Download.fileName(hostName, "mp4"), "video/mp4")
                try {
                    ParcelFileDescriptor.AutoCloseOutputStream(download.open())
                        .use { sink -> out.inputStream().use { it.copyTo(sink) } }
                    download.publish()
                } catch (e: Exception) {
                    download.discard()
                    throw e
                }
                onSaved(download.name)
            } catch (e: Exception) {
                onFailed("The recording could not be saved to Downloads: ${e.message ?: e}")
            } finally {
                out.delete()
            }
        }
    }

    /** A failed write ends the recording and drops the unfinished file. */
    private fun fail(e: Exception) {
        done = true
        muxer?.release()
        muxer = null
        file?.delete()
        onFailed("The recording failed: ${e.message ?: e}")
    }

    private companion object {
        val START_CODE = byteArrayOf(0, 0, 0, 1)
    }
}

/**
 * The picture size an SPS unit (header byte included) gives, after cropping (H.264 7.3.2.1.1).
 * For example, 20 x 15 macroblocks without cropping give 320 x 240.
 */
internal fun spsSize(sps: ByteArray): Pair<Int, Int> {
    val r = Bits(sps)
    r.bits(8) // NAL header
    val profile = r.bits(8)
    r.bits(16) // constraint flags, level
    r.ue() // seq_parameter_set_id
    var chroma = 1
    var separatePlanes = 0
    if (profile in intArrayOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)) {
        chroma = r.ue()
        if (chroma == 3) separatePlanes = r.bit()
        r.ue() // bit_depth_luma_minus8
        r.ue() // bit_depth_chroma_minus8
        r.bit() // qpprime_y_zero_transform_bypass_flag
        if (r.bit() == 1) {
            repeat(if (chroma == 3) 12 else 8) { i ->
                if (r.bit() == 1) {
                    var last = 8
                    var next = 8
                    repeat(if (i < 6) 16 else 64) {
                        if (next != 0) next = (last + r.se() + 256) % 256
                        if (next != 0) last = next
                    }
                }
            }
        }
    }
    r.ue() // log2_max_frame_num_minus4
    when (r.ue()) {
        0 -> r.ue() // log2_max_pic_order_cnt_lsb_minus4
        1 -> {
            r.bit()
            r.se()
            r.se()
            repeat(r.ue()) { r.se() }
        }
    }
    r.ue() // max_num_ref_frames
    r.bit() // gaps_in_frame_num_value_allowed_flag
    val widthMbs = r.ue() + 1
    val heightUnits = r.ue() + 1
    val frameMbsOnly = r.bit()
    if (frameMbsOnly == 0) r.bit() // mb_adaptive_frame_field_flag
    r.bit() // direct_8x8_inference_flag
    var width = widthMbs * 16
    var height = (2 - frameMbsOnly) * heightUnits * 16
    if (r.bit() == 1) {
        // Crop offsets count in chroma samples: 2 luma samples each way for 4:2:0.
        val plain = chroma == 0 || separatePlanes == 1
        val unitX = if (plain || chroma == 3) 1 else 2
        val unitY = (if (!plain && chroma == 1) 2 else 1) * (2 - frameMbsOnly)
        width -= (r.ue() + r.ue()) * unitX
        height -= (r.ue() + r.ue()) * unitY
    }
    return width to height
}

/** Reads bits and Exp-Golomb codes from a NAL unit, skipping its emulation prevention bytes. */
private class Bits(unit: ByteArray) {
    private val data = ByteArrayOutputStream().apply {
        var zeros = 0
        for (b in unit) {
            val v = b.toInt() and 0xff
            if (zeros >= 2 && v == 3) {
                zeros = 0
                continue
            }
            zeros = if (v == 0) zeros + 1 else 0
            write(v)
        }
    }.toByteArray()
    private var pos = 0

    fun bit(): Int = (data[pos shr 3].toInt() shr (7 - (pos++ and 7))) and 1
    fun bits(n: Int): Int {
        var v = 0
        repeat(n) { v = (v shl 1) or bit() }
        return v
    }
    fun ue(): Int {
        var zeros = 0
        while (bit() == 0) zeros++
        return (1 shl zeros) - 1 + bits(zeros)
    }
    fun se(): Int = ue().let { if (it and 1 == 1) (it + 1) / 2 else -(it / 2) }
}
