package com.zalnora.android

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject

/** The UI editor's device end: a server on the loopback interface that only
 *  runs in a debuggable build. Each connection sends one line of JSON; its
 *  "tweaks" object is merged over the built-ins and applied on the main thread,
 *  and the reply line carries the defaults, the built-ins and the keys seen
 *  since the last exchange. */
object TweakLink {

    const val PORT = 47650

    private var started = false

    fun start(context: Context) {
        // only in a debuggable build
        if (started || context.applicationInfo.flags and
            ApplicationInfo.FLAG_DEBUGGABLE == 0) return
        started = true
        val main = Handler(Looper.getMainLooper())
        Thread({
            try {
                // Bound to the loopback address, so only processes on the device can connect; the
                // backlog is 2.
                ServerSocket(PORT, 2, InetAddress.getLoopbackAddress()).use { server ->
                    // a connection that sends no line gets no reply
                    while (true) server.accept().use { sock ->
                        val line = sock.getInputStream().bufferedReader().readLine() ?: return@use
                        Tweaks.editing = true
                        // a malformed line applies nothing but still gets a reply
                        val tweaks = try { JSONObject(line).optJSONObject("tweaks") } catch (_: Throwable) { null }
                        if (tweaks != null) {
                            // The tweaks are merged into a fresh copy of the built-ins, so a key
                            // left out of them goes back to its built-in value rather than keeping
                            // an earlier edit.
                            val merged = JSONObject(Tweaks.builtIn.toString())
                            Tweaks.merge(merged, tweaks)
                            // The merged object is handed to the main thread only after merging is
                            // done.
                            main.post { Tweaks.current = merged }
                        }
                        // Each seen key is removed as it is copied, so each reply carries only the
                        // keys seen since the previous exchange, and one seen meanwhile waits for
                        // the next.
                        val burst = JSONArray(Tweaks.seen.toList().onEach { Tweaks.seen.remove(it) })
                        val out = JSONObject()
                            .put("defaults", JSONObject(Tweaks.DEFAULTS))
                            .put("builtIn", Tweaks.builtIn)
                            .put("choices", JSONObject(Tweaks.CHOICES))
                            .put("seen", burst)
                        sock.getOutputStream().write((out.toString() + "\n").toByteArray())
                    }
                }
            } catch (e: Exception) {
                // Any failure, such as the port already being bound, ends the server for good,
                // because started stays true.
                Log.w("TweakLink", "the UI editor's line stopped: $e")
            }
        }, "ui-editor-link").apply { isDaemon = true }.start()
    }
}
