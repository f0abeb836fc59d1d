package com.zalnora.android

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import uniffi.hv_mobile.AccountInfo
import uniffi.hv_mobile.Computer
import uniffi.hv_mobile.ConnectTarget
import uniffi.hv_mobile.Core
import uniffi.hv_mobile.HumbleException
import uniffi.hv_mobile.UrlOpener

/** App-wide state: the account, the computer list, and the three ways to connect. */
class AppModel(private val app: Application) : AndroidViewModel(app) {

    val core = Core(app.filesDir.resolve("humble").absolutePath, deviceName())
    private val prefs = app.getSharedPreferences("humble", Context.MODE_PRIVATE)

    var account by mutableStateOf(loadAccount()); private set
    /** Known devices for the account, refreshed on demand; empty until then. */
    var computers by mutableStateOf<List<Computer>>(emptyList()); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null)
    var needTotp by mutableStateOf(false); private set

    /** The open session, if any. */
    var session by mutableStateOf<SessionController?>(null); private set

    private val mouseModeState = mutableStateOf(prefs.getBoolean("trackpad", true))
    private val touchState = mutableStateOf(prefs.getBoolean("touchPointer", false))
    private val menuShiftState = mutableStateOf(prefs.getFloat("menuShift", 0f))
    private val terminalFontState = mutableStateOf(prefs.getFloat("terminalFont", 12f))

    // --- Preferences -------------------------------------------------------

    /** Pointer mode: true = trackpad, false = direct. */
    var mouseMode: Boolean
        get() = mouseModeState.value
        set(v) { mouseModeState.value = v; prefs.edit().putBoolean("trackpad", v).apply() }

    /** Touch-pointer setting, persisted. */
    var touchPointer: Boolean
        get() = touchState.value
        set(v) { touchState.value = v; prefs.edit().putBoolean("touchPointer", v).apply() }

    /** Menu offset setting, persisted. */
    var menuShift: Float
        get() = menuShiftState.value
        set(v) { menuShiftState.value = v; prefs.edit().putFloat("menuShift", v).apply() }

    /** Terminal text size. */
    var terminalFontSize: Float
        get() = terminalFontState.value
        set(v) { terminalFontState.value = v; prefs.edit().putFloat("terminalFont", v).apply() }

    // --- Sign-in -----------------------------------------------------------

    /** The server named by a humble:// link that is waiting for sign-in. */
    var linkServer by mutableStateOf<String?>(null); private set
    /** Server, device and files flag of a link to open once signed in. */
    private var pendingConnect: Triple<String, String, Boolean>? = null

    init {
        if (account != null) refresh()
    }

    /** The sign-in form's default server: a pending link's server,
     *  else your own server from last time, else the public relay. */
    fun getLastServer(): String = linkServer ?: prefs.getString("server", null) ?: publicRelay

    /** The public relay's address. */
    val publicRelay get() = core.publicRelay()

    /** Signing in to this server means signing in to the public relay. */
    fun isPublicRelay(server: String): Boolean =
        server.isBlank() || sameServer(server, core.publicRelay())

    fun signIn(server: String, username: String, password: String, totp: String) = work {
        try {
            val a = withContext(Dispatchers.IO) {
                core.login(server.trim(), username.trim(), password, totp.ifBlank { null })
            }
            needTotp = false
            signedIn(a)
        } catch (e: HumbleException) {
            if (e.message?.contains("totp_required") == true) {
                needTotp = true
                error = "Enter the code from your authenticator app."
            } else throw e
        }
    }

    /** Single sign-on via the system browser: the server's sign-in URL
     *  opens in a browser activity. */
    fun signInWithBrowser(context: Context, server: String) = work {
        val a = withContext(Dispatchers.IO) {
            core.browserLogin(server.trim(), object : UrlOpener {
                override fun open(url: String) {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            })
        }
        signedIn(a)
    }

    fun refresh(quiet: Boolean = false) {
        if (!quiet) return refreshNow()
        val a = account ?: return
        if (busy) return
        // Background refresh: no spinner, and a dead network keeps the
        // last-known list instead of painting an error over the buttons.
        viewModelScope.launch {
            try {
                computers = withContext(Dispatchers.IO) { core.computers(a) }
            } catch (_: Exception) {
            }
        }
    }

    private fun refreshNow() = work {
        val a = account ?: return@work
        try {
            computers = withContext(Dispatchers.IO) { core.computers(a) }
        } catch (e: HumbleException) {
            if (e.message?.contains("session expired") == true ||
                e.message?.contains("not logged in") == true) {
                forget(); error = "Signed out: sign in again."
            } else throw e
        }
    }

    fun signOut() {
        val a = account ?: return
        viewModelScope.launch(Dispatchers.IO) { core.logout(a) }
        forget()
    }

    // --- Sessions ----------------------------------------------------------

    fun connect(title: String, target: ConnectTarget, filesOnly: Boolean = false,
                kind: String = "desktop") {
        session?.close()
        session = SessionController(app, core, title, target, filesOnly, kind)
    }

    // --- Power -------------------------------------------------------------

    /** Send restart/shutdown without opening a session; the result is
     *  shown as a toast and the list is re-fetched. */
    fun power(c: Computer, restart: Boolean) {
        val a = account ?: return
        viewModelScope.launch {
            val msg = try {
                withContext(Dispatchers.IO) { core.power(a, c.id, restart) }
            } catch (e: HumbleException) {
                "Could not: ${e.message}"
            }
            Toast.makeText(app, msg, Toast.LENGTH_LONG).show()
            refresh()
        }
    }

    // --- humble:// launch links --------------------------------------------

    /** humble://connect?server=URL&device=ID[&files=1], or a bare
     *  humble://?server=URL. Not signed in: remember the server (and the
     *  device) for after sign-in. Signed in to another server: show an
     *  error. Otherwise connect to the device, if the link names one. */
    fun openLink(uri: Uri) {
        if (uri.scheme != "humble") return
        val server = uri.getQueryParameter("server")?.trim()
            ?.takeIf { it.startsWith("https://") || it.startsWith("http://") } ?: return
        // Only the connect link carries a device id.
        val device = if (uri.host == "connect") uri.getQueryParameter("device")?.normalizeId()
                     else null
        val files = uri.getQueryParameter("files") == "1"
        val a = account
        if (a == null) {
            linkServer = server
            pendingConnect = device?.let { Triple(server, it, files) }
            return
        }
        if (!sameServer(a.serverUrl, server)) {
            error = "That link is for $server; you are signed in to " +
                "${a.serverUrl}. Sign out to use it."
            return
        }
        device?.let { connectTo(a, it, files) }
    }

    private fun connectTo(a: AccountInfo, device: String, files: Boolean) {
        val c = computers.firstOrNull {
            it.numericId == device || it.terminalId == device
        }
        val kind = c?.let { if (it.terminalId == device) (it.terminalKind ?: "terminal") else it.kind } ?: "desktop"
        val title = c?.name ?: formatId(device)
        // File transfer only applies to desktops; terminal links open a terminal.
        connect(title, ConnectTarget.Account(a, device, null), files && kind == "desktop", kind)
    }

    /** The user supplied the device's password: reconnect carrying it. */
    fun retryWithPassword(password: String) {
        val s = session ?: return
        val target = when (val t = s.target) {
            is ConnectTarget.Account -> t.copy(password = password)
            is ConnectTarget.Relay -> t.copy(password = password)
            is ConnectTarget.Direct -> t.copy(password = password)
        }
        connect(s.title, target, s.filesOnly, s.kind)
    }

    fun endSession() {
        session?.close()
        session = null
    }

    // --- Internals ---------------------------------------------------------

    private fun signedIn(a: AccountInfo) {
        account = a
        linkServer = null
        prefs.edit()
            .putString("server", a.serverUrl)
            .putString("token", a.token)
            .putString("username", a.username)
            .putString("role", a.role)
            .putString("accountName", a.accountName)
            .putBoolean("personal", a.personal)
            .apply()
        refresh()
        pendingConnect?.let { (server, device, files) ->
            pendingConnect = null
            if (sameServer(a.serverUrl, server)) connectTo(a, device, files)
        }
    }

    private fun forget() {
        account = null; computers = emptyList()
        prefs.edit().remove("token").apply()
    }

    private fun loadAccount(): AccountInfo? {
        val token = prefs.getString("token", null) ?: return null
        val server = prefs.getString("server", null) ?: return null
        return AccountInfo(
            server, token,
            prefs.getString("username", "") ?: "",
            prefs.getString("role", "") ?: "",
            prefs.getString("accountName", "") ?: "",
            prefs.getBoolean("personal", false),
        )
    }

    private fun work(block: suspend () -> Unit) {
        viewModelScope.launch {
            busy = true; error = null
            try { block() } catch (e: HumbleException) {
                error = e.message
            } catch (e: Exception) {
                error = e.message ?: e.toString()
            } finally { busy = false }
        }
    }

    override fun onCleared() { session?.close() }

    /** Server-URL comparison that ignores case. */
    private fun sameServer(a: String, b: String): Boolean =
        a.equals(b, ignoreCase = true)

    private fun deviceName(): String {
        val model = Build.MODEL ?: "Android"
        val maker = Build.MANUFACTURER ?: ""
        return if (model.startsWith(maker, ignoreCase = true)) model
        else "$maker $model".trim()
    }

    companion object {
        const val REFRESH_MS = 10_000L
    }
}
