/*
 * Robolectric tests of how MainActivity starts when the test itself controls the launch: a second
 * launch after a saved sign-in, humble links given at launch and later through onNewIntent, and
 * the debug tweak socket. Each test begins with freshStart. leave restores the built-in tweaks,
 * turns editing off and drops the view-model factory, so the next launch gets its own AppModel.
 * later waits for any session to settle, ends it and clears the error before it delivers the next
 * link, so each assertion sees only that link's effect.
 */
package com.zalnora.android

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import java.net.InetAddress
import java.net.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uniffi.hv_mobile.ConnectTarget

/** Starts that need their own launch: a second launch, links in the intent, a debuggable app. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1600dp")
class AppStartTest {
    /**
     * An empty rule, because each test launches MainActivity itself through ActivityScenario,
     * sometimes twice or with an intent.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun fresh() = freshStart()

    @After fun leave() {
        // Copies builtIn through its string form, so later edits to current never reach builtIn.
        Tweaks.current = JSONObject(Tweaks.builtIn.toString())
        Tweaks.editing = false
        newModels()
    }

    /**
     * Builds an explicit VIEW intent aimed at MainActivity with s as its data URI; launch links
     * and later links share it.
     */
    private fun link(s: String) = Intent(Intent.ACTION_VIEW, Uri.parse(s), app, MainActivity::class.java)

    /** A link for the running activity, once a session it opened is up. */
    private fun later(sc: ActivityScenario<MainActivity>, s: String) {
        // Passes while there is no session or once it is connected; a session still connecting
        // keeps the wait going, so endSession never runs mid-connect.
        compose.await { model(sc).session?.connected != false }
        sc.onActivity {
            model(it).endSession()
            model(it).error = null
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link(s))
        }
    }

    private fun model(sc: ActivityScenario<MainActivity>): AppModel {
        var m: AppModel? = null
        // onActivity runs on the main thread and returns nothing, so the model is captured in a
        // local and unwrapped afterwards.
        sc.onActivity { m = model(it) }
        return m!!
    }

    /**
     * The first launch signs in and reaches the list. The second launch, with the same saved
     * state, goes straight to the list with no sign-in form.
     */
    @Test fun startShowsSignInThenTheSavedAccountsList() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.signIn("alice", "alice-pass")
            compose.waitText("Studio PC")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitText("Studio PC")
            compose.onNodeWithText("Sign in with a password").assertDoesNotExist()
        }
    }

    @Test fun linksAtLaunchAndLater() {
        ActivityScenario.launch<MainActivity>(link("humble://?server=https://hv.example.org")).use { sc ->
            compose.waitText("https://hv.example.org")
            // Not signed in: the device waits for sign-in; the link's form is kept.
            later(sc, "humble://connect?server=https://hv.example.org&device=22a-44b-32x-60z&files=1")
            compose.signIn("alice", "alice-pass", server = null)
            compose.await { model(sc).session != null }
            val s = model(sc).session!!
            // The link's device 22a-44b-32x-60z arrives normalized to 22A44B32X60Z, and files=1
            // turns on filesOnly.
            assertEquals("22A44B32X60Z", (s.target as ConnectTarget.Account).device)
            assertTrue(s.filesOnly)
            // Signed in: a link opens its device at once, named as listed; one for another server is refused.
            compose.await { model(sc).computers.isNotEmpty() }
            later(sc, "humble://connect?server=https://hv.example.org&device=41C66D54Z82B")
            // Device 41C66D54Z82B takes its title and kind from the computer list: Build box, a
            // terminal.
            assertEquals("Build box" to "terminal", model(sc).session!!.let { it.title to it.kind })
            later(sc, "humble://connect?server=https://other.example.org&device=22A44B32X60Z")
            compose.waitText("That link is for https://other.example.org; you are signed in to " +
                "https://hv.example.org. Sign out to use it.")
            // An ftp server and an https link instead of the humble scheme both come to nothing:
            // no session and no error message.
            later(sc, "humble://connect?server=ftp://hv.example.org&device=22A44B32X60Z")
            later(sc, "https://hv.example.org/connect?server=https://hv.example.org&device=22A44B32X60Z")
            assertNull(model(sc).session)
            assertNull(model(sc).error)
        }
    }

    @Test fun uiEditorLinkAppliesATweak() {
        // Sets the debuggable flag before the activity launches, so the launch already sees it.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitText("Sign in with a password")
            val line = """{"tweaks":{"texts":{"Sign in with a password":"Log in"}}}""" + "\n"
            var reply: String? = null
            // The loopback listener may not be up yet. The loop makes up to 50 tries, 100 ms
            // apart, about five seconds in all. A refused connection becomes null and is retried.
            for (i in 1..50) {
                reply = runCatching {
                    Socket(InetAddress.getLoopbackAddress(), TweakLink.PORT).use { s ->
                        s.getOutputStream().write(line.toByteArray())
                        s.getInputStream().bufferedReader().readLine()
                    }
                }.getOrNull()
                if (reply != null) break
                Thread.sleep(100)
            }
            // The reply is a JSON line holding builtIn. Idling the main looper runs whatever the
            // main thread has queued before the new text is awaited.
            assertTrue(JSONObject(reply!!).has("builtIn"))
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitText("Log in")
            compose.onNodeWithText("Sign in with a password").assertDoesNotExist()
        }
    }
}
