package com.zalnora.android

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.collections.ArrayDeque

// Plays the remote Opus sound as it arrives, keeping only a few packets queued.
//
// All of its state is guarded by `lock`, touched by incoming packets and by the
// codec's callbacks, which run on a dedicated handler thread.
class OpusPlayer {

  var muted = false

  // Set once the decoder or the audio track could not be started.
  private var failed = false
  private val lock = Any()
  private val thread = HandlerThread("humble-audio").apply { start() }
  private val handler = Handler(thread.looper)

  private var codec: MediaCodec? = null
  private var track: AudioTrack? = null
  private val packets = ArrayDeque<ByteArray>()
  private val inputs = ArrayDeque<Int>()

  fun packet(opus: ByteArray?): Unit = synchronized(lock) {
    // After a start failure `failed` stays set, so every later packet is dropped here.
    if (opus == null || failed || muted) return
    if (codec == null && !start()) return
    // Keep the queue short by dropping the oldest packet.
    if (packets.size > 6) packets.removeFirst()
    packets.addLast(opus)
    feed()
  }

  fun release(): Boolean = synchronized(lock) {
    stop()
    thread.quitSafely()
  }

  private fun start(): Boolean {
    try {
      // `codec` is set as soon as the decoder exists, so a failure below still stops and releases
      // it; packet() runs this under `lock`, so nothing treats it as started before it returns.
      MediaCodec.createDecoderByType(OPUS).also { codec = it }.apply {
        setCallback(callback, handler)
        configure(format(), null, null, 0)
        start()
      }
      val floor = AudioTrack.getMinBufferSize(
        RATE,
        AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT,
      )
      // The requested size is 4 800 frames × 2 channels × 2 bytes = 19 200 bytes, unless the
      // device minimum is larger.
      val audio = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build())
        .setAudioFormat(AudioFormat.Builder()
          .setSampleRate(RATE)
          .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .build())
        // At least a tenth of a second of 16-bit stereo.
        .setBufferSizeInBytes(maxOf(floor, (RATE / 10) * CHANNELS * 2))
        .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
        .build()
      audio.play()
      track = audio
      return true
    } catch (e: Exception) {
      Log.w(TAG, "the remote sound cannot be played here", e)
      failed = true
      stop()
      return false
    }
  }

  private fun feed() {
    val decoder = codec ?: return
    try {
      // Each packet needs a free input index from the codec; whichever of the two arrives second
      // drains the pair.
      while (packets.isNotEmpty() && inputs.isNotEmpty()) {
        val at = inputs.removeFirst()
        val packet = packets.removeFirst()
        // With no buffer for this index, both the index and the packet are used up.
        val input = decoder.getInputBuffer(at) ?: continue
        input.clear()
        input.put(packet)
        decoder.queueInputBuffer(at, 0, packet.size, System.nanoTime() / 1_000, 0)
      }
    } catch (e: Exception) {
      Log.w(TAG, "sound decoding failed", e)
      // `failed` stays false, so the next packet starts a new decoder and track.
      stop()
    }
  }

  private fun stop() {
    codec?.let {
      // A throwing stop() must not skip release().
      try { it.stop() } catch (_: Exception) {}
      it.release()
    }
    codec = null
    track?.let {
      try { it.stop() } catch (_: Exception) {}
      it.release()
    }
    track = null
    // Queued packets and indexes belong to the released codec.
    packets.clear()
    inputs.clear()
  }

  private val callback = object : MediaCodec.Callback() {
    override fun onInputBufferAvailable(c: MediaCodec, index: Int) {
      synchronized(lock) {
        // Callbacks from a stopped decoder are ignored, so its stale indexes never enter `inputs`.
        if (c !== codec) return
        inputs.addLast(index)
        feed()
      }
    }

    override fun onOutputBufferAvailable(c: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
      try {
        val output = c.getOutputBuffer(index)
        val audio = track
        if (output != null && audio != null && info.size > 0) {
          output.position(info.offset)
          output.limit(info.offset + info.size)
          // Non-blocking: when the track is full, the rest of this chunk is dropped instead of
          // stalling the handler thread.
          audio.write(output, info.size, AudioTrack.WRITE_NON_BLOCKING)
        }
        // Returned even when nothing was written, or the decoder runs out of output buffers.
        c.releaseOutputBuffer(index, false)
      } catch (_: IllegalStateException) {
        // Released from under us while we were reading it.
      }
    }

    override fun onOutputFormatChanged(c: MediaCodec, format: MediaFormat) = Unit

    override fun onError(c: MediaCodec, e: MediaCodec.CodecException) {
      Log.w(TAG, "sound decoder error", e)
      // As after a failed feed, `failed` stays false, so the next packet starts a new decoder.
      synchronized(lock) { if (c === codec) stop() }
    }
  }

  companion object {
    private const val OPUS = "audio/opus"
    private const val TAG = "ZalnoRa"
    private const val RATE = 48_000
    private const val CHANNELS = 2
    private const val PRE_SKIP = 312

    // Decoder format with an OpusHead header, then codec delay and seek
    // pre-roll in nanoseconds.
    fun format() = MediaFormat.createAudioFormat(OPUS, RATE, CHANNELS).apply {
      setByteBuffer("csd-0", head())
      // 6.5 ms equals PRE_SKIP: 312 samples at 48 kHz.
      setByteBuffer("csd-1", nanos(6_500_000))
      setByteBuffer("csd-2", nanos(80_000_000))
    }

    /**
     * 8 + 1 + 1 + 2 + 4 + 2 + 1 = 19 bytes, all little-endian.
     */
    private fun head(): ByteBuffer =
      ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("OpusHead".toByteArray())
        put(1) // version
        put(CHANNELS.toByte())
        putShort(PRE_SKIP.toShort())
        putInt(RATE)
        putShort(0) // output gain
        put(0) // channel mapping family
        flip()
      }

    /**
     * Native byte order, unlike the little-endian header.
     */
    private fun nanos(value: Long): ByteBuffer =
      ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).run {
        putLong(value)
        flip()
        this
      }
  }
}
