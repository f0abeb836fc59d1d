package com.zalnora.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import uniffi.hv_mobile.ConnectTarget
import uniffi.hv_mobile.Core
import uniffi.hv_mobile.DrawnMark
import uniffi.hv_mobile.Session
import uniffi.hv_mobile.SessionEvent
import uniffi.hv_mobile.SessionListener
import uniffi.hv_mobile.TermScreen

/// The live controller for one remote session: the core [Session], the decoder,
/// the audio player, and the state the UI observes.
///
/// Engine events arrive off the main thread; they are posted to the main
/// thread before touching state.
class SessionController(
    context: Context,
    core: Core,
    val title: String,
    val target: ConnectTarget,
    /// Open on the file-browser panel only.
    val filesOnly: Boolean = false,
    /// The host's kind as known before the engine reports it.
    kindHint: String = "desktop",
) : SessionListener {
    private val main = Handler(Looper.getMainLooper())
    /**
     * The application context outlives the passed context, so toasts and recordings do not hold
     * it.
     */
    private val appContext = context.applicationContext
    private val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    var status by mutableStateOf("Connecting…")
        private set
    var connected by mutableStateOf(false)
        private set
    var hostName by mutableStateOf(title)
        private set
    var screenWidth by mutableStateOf(0)
        private set
    var screenHeight by mutableStateOf(0)
        private set
    var display by mutableStateOf(0)
        private set
    var displays by mutableStateOf(1)
        private set
    /// The host's kind, e.g. "desktop".
    var kind by mutableStateOf(kindHint)
        private set
    var level by mutableStateOf("control")
        private set
    var controlAsked by mutableStateOf(false)
        private set
    /// A peer asks for control — (request id, peer name). `null` = nobody asking.
    var controlQuestion by mutableStateOf<Pair<UInt, String>?>(null)
        private set
    var notice by mutableStateOf<String?>(null)
    /// The host wants a password and the one used (or none) was wrong.
    var needPassword by mutableStateOf(false)
        private set
    var closed by mutableStateOf<String?>(null)
        private set
    var ended by mutableStateOf(false)
        private set

    /**
     * The decoder asks the engine for a fresh keyframe through [session] whenever it needs one.
     */
    val decoder = AvcDecoder { session.requestKeyframe() }
    private val audio = OpusPlayer()
    /// Audio is on unless muted; a recording with audio still requests the
    /// audio stream while muted.
    var sound by mutableStateOf(true)
        private set
    /// When the recording started ([SystemClock.elapsedRealtime]); `null` when idle.
    var recordingSince by mutableStateOf<Long?>(null)
        private set

    /// The terminal screen as last read from the engine.
    var terminal by mutableStateOf<TermScreen?>(null)
        private set
    /// The shell process ended; nothing left to type into.
    var shellEnded by mutableStateOf(false)
        private set

    /// The skip-key-remaps flag the host reports; `null` until reported.
    var keyRemaps by mutableStateOf<Boolean?>(null)
        private set

    /**
     * Engine events are posted to [main], so when the controller is built on the main thread they
     * run only after the whole constructor, including [files], has finished.
     */
    val session = core.connect(target, this)
    /// The file browser; its listings and transfers arrive through [onEvent].
    val files = RemoteFiles(context, session)

    /// Drawing: does the host allow this client to draw (read at connect)?
    var canDraw by mutableStateOf(false)
        private set
    /// Whether drawing mode is on.
    var drawing by mutableStateOf(false)
        private set
    /// The active draw tool, e.g. "pen" or "highlighter".
    var drawTool by mutableStateOf("pen")
        private set
    /// The draw colour, starting at the first of [DRAW_COLORS].
    var drawColor by mutableStateOf(DRAW_COLORS[0])
    /// The stroke size; the highlighter draws at four times it.
    var drawSize by mutableStateOf(DRAW_SIZES[1].first)
    /// Whether finished strokes are turned into smart shapes.
    var smartShapes by mutableStateOf(true)
    /// All marks on the canvas as the engine reports them.
    var marks by mutableStateOf<List<DrawnMark>>(emptyList())
        private set
    /// Where a text mark is being typed; `null` when none.
    var typingAt by mutableStateOf<Offset?>(null)

    /// Current frame aspect ratio, 16:9 until the screen size is known.
    private val aspect: Float
        get() = if (screenHeight > 0) screenWidth.toFloat() / screenHeight else 16f / 9f

    /**
     * The whole list is replaced by what the engine reports after each local change.
     */
    private fun refreshDrawing() { marks = session.drawing() }

    /// Turning drawing off drops an unfinished text placement.
    fun switchDrawing(on: Boolean) {
        drawing = on
        if (!on) { typingAt = null }
    }

    /// Select a tool and switch drawing on.
    fun chooseTool(name: String) {
        drawTool = name
        drawing = true
    }

    /// Sends a stroke, in progress or finished, and returns its id.
    fun drawStroke(id: ULong, points: List<Float>, finished: Boolean): ULong {
        // For example, a size of 3 is sent as 12 for the highlighter.
        val size = if (drawTool == "highlighter") drawSize * 4 else drawSize
        val ownedId = session.draw(
            id, drawTool, drawColor, size, display.toUInt(),
            points, "", finished, smartShapes, aspect,
        )
        refreshDrawing()
        return ownedId
    }

    /// Place the typed text at the tapped point; empty text is ignored.
    fun placeText(at: Offset, text: String) {
        if (text.isEmpty()) return
        session.draw(
            0u, drawTool, drawColor, drawSize, display.toUInt(),
            listOf(at.x, at.y), text, true, false, aspect,
        )
        refreshDrawing()
    }

    /// Erase the mark at a point.
    fun eraseAt(at: Offset) {
        session.eraseAt(display.toUInt(), at.x, at.y, aspect); refreshDrawing()
    }
    /// Undo the last drawing step.
    fun undoDrawing() { session.undoDrawing(); refreshDrawing() }
    /// Delete this client's own ink.
    fun clearMyDrawing() { session.clearMyDrawing(); refreshDrawing() }
    /// Delete everyone's ink.
    fun clearDrawing() { session.clearDrawing(); refreshDrawing() }

    override fun onEvent(event: SessionEvent) {
        main.post {
            // Events still on their way when [close] ran find the session gone: they change nothing.
            if (released) return@post
            when (event) {
                is SessionEvent.Connected -> {
                    connected = true
                    hostName = event.hostName
                    level = event.level
                    status = "${event.hostName} · ${event.os}"
                    event.versionWarning?.let {
                        notice = "The remote computer runs $it"
                    }
                    // This must come after `connected = true`, since [updateMedia] does nothing
                    // until then.
                    updateMedia()
                    files.onConnected(event.level)
                    // Files-only sessions open the file browser straight away.
                    if (filesOnly) files.show()
                    canDraw = session.canDraw()
                }
                is SessionEvent.Screen -> {
                    screenWidth = event.width.toInt()
                    screenHeight = event.height.toInt()
                    display = event.display.toInt()
                    // At least 1, so the modulo in [nextDisplay] never divides by zero.
                    displays = event.displays.toInt().coerceAtLeast(1)
                    decoder.size(screenWidth, screenHeight)
                }
                is SessionEvent.Kind -> kind = event.kind
                SessionEvent.Drawing -> refreshDrawing()
                is SessionEvent.Notice -> {
                    notice = event.text
                    // Any notice ends the file browser's loading state.
                    files.loading = false
                }
                is SessionEvent.Chat -> notice = "Message: ${event.text}"
                is SessionEvent.Access -> {
                    level = event.level
                    controlAsked = false
                    event.note?.let { notice = it }
                }
                is SessionEvent.ControlRequested ->
                    controlQuestion = event.id to event.peer
                SessionEvent.NeedPassword -> needPassword = true
                is SessionEvent.FilesAllowed -> files.onAllowed(event.allowed)
                is SessionEvent.KeyRemaps -> keyRemaps = event.skip
                is SessionEvent.DirListing -> files.onListing(event)
                is SessionEvent.Transfer -> files.onTransfer(event)
                SessionEvent.TerminalChanged -> refreshTerminal()
                is SessionEvent.TerminalExit -> {
                    shellEnded = true
                    // For example, code 1 gives "The shell ended (exit code 1)", and no code gives
                    // "The shell ended".
                    notice = "The shell ended${event.code?.let { " (exit code $it)" } ?: ""}"
                    // This reads the screen once more to show the shell's final output.
                    refreshTerminal()
                }
                is SessionEvent.Closed -> {
                    // A direct target without a password that the host refused:
                    // ask for one.
                    val direct = target as? ConnectTarget.Direct
                    // The reason is compared as an exact string, and `!connected` keeps a refusal
                    // that comes after a working session from bringing up the password prompt.
                    if (event.reason == "Wrong password" && direct?.password?.isEmpty() == true && !connected) {
                        needPassword = true
                    }
                    ended = true
                    closed = event.reason
                    status = event.reason ?: "Session ended"
                    files.onClosed()
                    // The plain stop clears [recorder] without setting [finishing], so the next
                    // lines stop only a recording that was already writing its last picture.
                    stopRecording()
                    finishing?.stopNow()
                    finishing = null
                    decoder.detach()
                }
            }
        }
    }

    /// A recording still writing its last picture after [stopRecording].
    /// Read on the engine thread, written on main.
    @Volatile private var finishing: ScreenRecorder? = null

    /// The in-flight recording. Read on the engine thread, written on main.
    @Volatile private var recorder: ScreenRecorder? = null

    /**
     * This runs on the engine thread and is not posted, so it reads only the volatile recorders
     * and the decoder.
     */
    override fun onVideo(data: ByteArray) {
        decoder.frame(data)
        // One timestamp for both recorders.
        val now = System.nanoTime()
        // Each volatile field is read once, so a recorder cleared on main mid-call either gets the
        // whole frame or none of it.
        recorder?.video(data, now)
        finishing?.video(data, now)
    }

    override fun onAudio(opus: ByteArray?) {
        audio.packet(opus)
        // A packet the engine could not hand over is played and recorded as nothing.
        if (opus == null) return
        val now = System.nanoTime()
        recorder?.audio(opus, now)
        finishing?.audio(opus, now)
    }

    override fun onClipboard(text: String) {
        // Copy the host's clipboard to the local one.
        main.post {
            clipboard.setPrimaryClip(ClipData.newPlainText("Humble Viewer", text))
        }
    }

    /**
     * Wraps to the first display. For example, display 2 of 3 gives (2 + 1) % 3 = 0.
     */
    fun nextDisplay() = session.selectDisplay(((display + 1) % displays).toUInt())

    /// Ask for control when only viewing; asked once until access changes.
    fun askControl() {
        // [controlAsked] is reset only by an access event, so repeated taps send one request.
        if (!controlAsked && level == "view") {
            controlAsked = true
            session.requestControl()
        }
    }

    /// Answer the pending control request.
    fun answerControl(allow: Boolean) {
        val (id, _) = controlQuestion ?: return
        // The question is cleared first, so a second answer finds nothing and returns.
        controlQuestion = null
        session.answerControl(id, allow)
    }

    /// Flip the remote key-remaps toggle.
    fun toggleKeyRemaps() {
        // A `null` flag (not yet reported) makes this a no-op. Otherwise the local value flips
        // before the host confirms.
        keyRemaps?.let { s -> keyRemaps = !s; session.setSkipKeyRemaps(!s) }
    }

    /// Mute/unmute the player — a recording with audio keeps the stream
    /// coming while the player stays quiet.
    fun toggleSound() {
        sound = !sound
        audio.muted = !sound
        updateMedia()
    }

    /// Pull the current terminal screen from the engine.
    fun refreshTerminal() {
        // Once the session has ended, the last screen is kept and the engine is not read again.
        if (!ended) terminal = session.terminalScreen()
    }

    /// Tell the host what media to send: a minimal stream for files-only
    /// sessions, otherwise video plus audio when it is heard or recorded.
    private fun updateMedia() {
        // Only desktop hosts take media settings.
        if (!connected || ended || kind != "desktop") return
        // Files-only sessions ask for 1 frame per second and no audio.
        if (filesOnly) {
            session.setMedia(1u, 0u)
            return
        }
        // While muted, audio is still requested if the current recording takes audio.
        val audioBitrate = if (sound || recorder?.withAudio == true) AUDIO_BITRATE else 0u
        session.setMedia(FPS, audioBitrate)
    }

    /// Start recording the session. API 29+ records audio too; older versions
    /// record video only. The file is complete only after [stopRecording].
    fun startRecording() {
        // Only one recording runs at a time, and only on a live, connected session.
        if (recorder != null || !connected || ended) return
        val withAudio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        // `lateinit` lets the failure callback compare against the recorder it belongs to.
        lateinit var rec: ScreenRecorder
        rec = ScreenRecorder(
            appContext, hostName, withAudio,
            { session.requestKeyframe() },
            { name ->
                main.post {
                    toast("Saved to Downloads: $name")
                }
            },
            { msg ->
                main.post {
                    toast(msg)
                    // A failed recording stops itself, but only if it is still
                    // the current one.
                    if (recorder === rec) stopRecording()
                }
            },
        )
        // This is set before [updateMedia] so the audio bitrate accounts for
        // [ScreenRecorder.withAudio].
        recorder = rec
        recordingSince = SystemClock.elapsedRealtime()
        updateMedia()
        // Ask for a keyframe so the file starts now, not on the next change.
        session.requestKeyframe()
    }

    /// Finish the recording; with [lastPicture] it keeps receiving frames
    /// while it writes the last picture.
    fun stopRecording(lastPicture: Boolean = false) {
        val rec = recorder ?: return
        recorder = null
        recordingSince = null
        // A last picture needs frames still arriving, so it is written only while the session is
        // live.
        val writeLastPicture = lastPicture && connected && !ended
        // The stopping recorder stays in [finishing] so [onVideo] and [onAudio] keep feeding it
        // until it is done.
        if (writeLastPicture) finishing = rec
        rec.stop(writeLastPicture)
        // [recorder] is already null here, so a muted player lets the audio stream drop.
        updateMedia()
    }

    private fun toast(text: String) {
        Toast.makeText(appContext, text, Toast.LENGTH_LONG).show()
    }

    fun sendClipboard(): Boolean =
        clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.let {
            session.setClipboard(it.toString())
            true
        } ?: false

    /// Set by [close], on main.
    private var released = false

    fun close() {
        released = true
        files.release()
        // The plain stop does not set [finishing], so any recording still writing is then stopped
        // at once.
        stopRecording()
        finishing?.stopNow()
        finishing = null
        decoder.release()
        audio.release()
        session.disconnect()
        session.close()
    }

    private companion object {
        val FPS = 30u
        val AUDIO_BITRATE = 64_000u
    }
}
