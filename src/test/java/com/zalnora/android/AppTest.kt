/*
 * Shared helpers plus Robolectric UI tests of the app's main flows: password, two-factor and
 * browser sign-in, connecting by partner ID or address, the computer list with its refresh and
 * per-row actions, and the ID and server rules. await, waitText and signIn poll the UI in real
 * time, because the core answers on its own threads. model fetches an activity's AppModel, while
 * newModels and freshStart reset static state. The RuleChain runs freshStart before the compose
 * rule launches MainActivity and newModels after it, so each test gets a new sample world and a
 * new model.
 */
package com.zalnora.android

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import uniffi.hv_mobile.ConnectTarget

/** Waits, in real time while the core works on its own threads, until [done]. */
fun ComposeTestRule.await(done: () -> Boolean) {
    // Ten seconds of wall-clock time, not the compose clock, since the work being awaited does not
    // run on that clock.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        // Fails with timed out rather than looping forever when done never turns true.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        // The sleep gives the core threads time; waitForIdle then lets compose settle with their
        // results before done is checked again.
        waitForIdle()
    }
}

/** Waits until some node shows [text]. */
fun ComposeTestRule.waitText(text: String) = await { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Password sign-in through the form; [server] null keeps the field's text. */
fun ComposeTestRule.signIn(user: String, password: String, server: String? = "https://hv.example.org") {
    waitText("Sign in with a password")
    // performTextReplacement replaces the whole field, so a leftover value never mixes with the
    // new one; a null server leaves that field untouched.
    server?.let { onNodeWithText("Server").performTextReplacement(it) }
    onNodeWithText("Username").performTextReplacement(user)
    onNodeWithText("Password").performTextReplacement(password)
    onNodeWithText("Sign in with a password").performClick()
}

/**
 * ViewModelProvider hands back the same AppModel for the same owner, so the tests and the activity
 * share one instance.
 */
fun model(owner: ViewModelStoreOwner) = ViewModelProvider(owner)[AppModel::class.java]

/**
 * Drops the view-model factory, which stays static with the application it was first made for
 * (and so that test's preferences and folders): the next activity's models get their own.
 */
fun newModels() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
    .apply { isAccessible = true }.set(null, null)

/** The sample world afresh, no saved account and the built-in tweaks, before the activity starts. */
fun freshStart() {
    // The world is reset before the factory is dropped and the activity starts, so the model made
    // at launch reads the fresh sample data.
    World.reset()
    newModels()
    Tweaks.current = JSONObject(Tweaks.builtIn.toString())
}

@RunWith(AndroidJUnit4::class)
// Tall enough for every row; a set width would stall a dialog with a text field (Robolectric #8460).
@Config(qualifiers = "h1600dp")
class AppTest {
    /**
     * Not a rule by itself: it is placed inside the chain below so that freshStart runs before the
     * activity launches.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * outerRule wraps the compose rule, so before runs ahead of the launch and after runs once the
     * activity has finished.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = freshStart()
        override fun after() = newModels()
    }).around(compose)

    /**
     * A getter, so each use fetches the model of the current activity.
     */
    private val model get() = model(compose.activity)

    /**
     * Waits until a session exists, then returns what it connects to.
     */
    private fun session(): ConnectTarget {
        compose.await { model.session != null }
        return model.session!!.target
    }

    /** Ends the session once it is up, as a person would. */
    private fun endSession() {
        // Waiting for connected first keeps endSession from racing a connection still in progress;
        // it then runs on the UI thread, as a tap would.
        compose.await { model.session!!.connected }
        compose.runOnUiThread { model.endSession() }
    }

    /**
     * A wrong password shows an error and no two-factor field. Bob's right password then asks for
     * a code, and 246810 signs him in to an empty list.
     */
    @Test fun passwordSignInWithTwoFactorCodeThenEmptyListAndSignOut() {
        compose.signIn("bob", "nope")
        compose.waitText("wrong username or password")
        compose.onNodeWithText("Two-factor code").assertDoesNotExist()
        // server null keeps the server typed on the first attempt.
        compose.signIn("bob", "bob-pass", server = null)
        compose.waitText("Two-factor code")
        compose.onNodeWithText("Two-factor code").performTextInput("246810")
        compose.onNodeWithText("Sign in with a password").performClick()
        compose.waitText("No computers in this account yet.")
        compose.onNodeWithText("Bob").assertExists()
        compose.onNodeWithText("Sign out").performClick()
        compose.waitText("Sign in with a password")
    }

    @Test fun browserSignInStartsTheBrowser() {
        compose.onNodeWithText("Server").performTextReplacement("https://hv.example.org")
        compose.onNodeWithText("Sign in with a browser").performClick()
        // The browser intent starts asynchronously, so the test polls the shadow application for
        // it before taking it.
        compose.await { shadowOf(compose.activity.application).peekNextStartedActivity() != null }
        val intent = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals("android.intent.action.VIEW", intent.action)
        // The URL is the assertion message, shown if the prefix check fails.
        assertTrue(intent.dataString, intent.dataString!!.startsWith("https://hv.example.org"))
        // The page signs in the world's browser account.
        compose.waitText("Alice Example")
    }

    @Test fun connectWithoutAccountByPartnerIdAndByAddressWithPassword() {
        // Typed with spaces, a dash and lower case. The target gets 22A44B32X60Z, and the title
        // groups it in threes as 22A 44B 32X 60Z.
        compose.onNodeWithText("Partner ID").performTextInput("22a 44b-32x 60z")
        // Index 0 is the first node labelled Connect, the partner ID one; index 1 later is the
        // address one.
        compose.onAllNodesWithText("Connect")[0].performClick()
        assertEquals(ConnectTarget.Relay("22A44B32X60Z", null), session())
        assertEquals("22A 44B 32X 60Z", model.session!!.title)
        endSession()
        compose.onNodeWithText("Address").performTextInput("locked.lan")
        compose.onAllNodesWithText("Connect")[1].performClick()
        assertEquals(ConnectTarget.Direct("locked.lan", ""), session())
        // locked.lan refuses the empty password and closes the session. retryWithPassword connects
        // again with open-sesame, which the target then carries.
        compose.await { model.session!!.closed == "Wrong password" }
        compose.runOnUiThread { model.retryWithPassword("open-sesame") }
        compose.await { model.session!!.connected }
        assertEquals(ConnectTarget.Direct("locked.lan", "open-sesame"), model.session!!.target)
    }

    @Test fun listRefreshesAndConnectsByIdOrAddress() {
        compose.signIn("alice", "alice-pass")
        compose.waitText("Studio PC")
        listOf("Alice Example", "https://hv.example.org", "Build box", "Windows 10 · offline")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // Two computers are in the Lab group, so two nodes show that text.
        assertEquals(2, compose.onAllNodesWithText("Lab").fetchSemanticsNodes().size)
        val computers = File(World.dir, "computers")
        // Edits the sample world's computers file in place, so the next read of the list shows the
        // new name.
        fun rename(from: String, to: String) = computers.writeText(computers.readText().replace(from, to))
        rename("Old laptop", "Spare laptop")
        compose.onNodeWithText("Refresh").performClick()
        compose.waitText("Spare laptop")
        // And by itself every ten seconds.
        rename("Spare laptop", "Lent laptop")
        // Advances only the compose clock by the ten-second period; the refresh that follows still
        // works in real time, hence waitText.
        compose.mainClock.advanceTimeBy(10_000)
        compose.waitText("Lent laptop")
        // A dotted name becomes a Direct target with an empty password, and a spaced ID becomes a
        // Relay target with no password.
        for ((typed, target) in listOf(
            "studio.lan" to ConnectTarget.Direct("studio.lan", ""),
            "31b 55c 43y 71a" to ConnectTarget.Relay("31B55C43Y71A", null),
        )) {
            compose.onNodeWithText("Connect by ID or address").performClick()
            compose.onNodeWithText("ID or address").performTextInput(typed)
            compose.onAllNodesWithText("Connect")[1].performClick()
            assertEquals(target, session())
            endSession()
            compose.waitText("Studio PC")
        }
    }

    @Test fun rowConnectsDesktopFilesAndTerminal() {
        compose.signIn("alice", "alice-pass")
        compose.waitText("Studio PC")
        val alice = model.account!!
        // Each label is clicked on its first node. Desktop and Files both reach 22A44B32X60Z and
        // differ only in filesOnly, while Terminal reaches the terminal device 41C66D54Z82B.
        for ((label, expected) in listOf(
            "Desktop" to Triple("22A44B32X60Z", false, "desktop"),
            "Files" to Triple("22A44B32X60Z", true, "desktop"),
            "Terminal" to Triple("41C66D54Z82B", false, "terminal"),
        )) {
            compose.onAllNodesWithText(label)[0].performClick()
            // An account target carries the signed-in account, the device id and no password.
            assertEquals(ConnectTarget.Account(alice, expected.first, null), session())
            assertEquals(expected.second, model.session!!.filesOnly)
            assertEquals(expected.third, model.session!!.kind)
            endSession()
            compose.waitText("Studio PC")
        }
        // Files only where files are allowed: Studio PC and Shared PC.
        assertEquals(2, compose.onAllNodesWithText("Files").fetchSemanticsNodes().size)
    }

    @Test fun restartAndShutDownFromTheList() {
        compose.signIn("alice", "alice-pass")
        compose.waitText("Studio PC")
        compose.onAllNodesWithText("Restart")[0].performClick()
        // The toast appears asynchronously; the next check only rules out a message starting with
        // Could not.
        compose.await { ShadowToast.getTextOfLatestToast() != null }
        assertFalse(ShadowToast.getTextOfLatestToast().startsWith("Could not"))
        assertTrue(World.inputLog().contains("power Studio PC restart"))
        // The second Shut down node belongs to Build box, as the log line awaited next shows.
        compose.onAllNodesWithText("Shut down")[1].performClick()
        compose.await { World.inputLog().contains("power Build box shutdown") }
    }

    @Test fun idAndServerRules() {
        // formatId groups the twelve characters in threes. normalizeId trims, drops spaces and
        // dashes, and upper-cases.
        assertEquals("22A 44B 32X 60Z", formatId("22A44B32X60Z"))
        assertEquals("22A44B32X60Z", " 22a-44b 32x-60z ".normalizeId())
        // A blank server and the relay address in any letter case both count as the public relay.
        assertTrue(model.isPublicRelay(" "))
        assertTrue(model.isPublicRelay("HTTPS://relay.example.net"))
        assertFalse(model.isPublicRelay("https://hv.example.org"))
        // With no server from before, the blank form means the public relay.
        assertEquals("https://relay.example.net", model.getLastServer())
        // Browser sign-in from the blank server field therefore opens a page on the relay.
        compose.onNodeWithText("Sign in with a browser").performClick()
        compose.await { shadowOf(compose.activity.application).peekNextStartedActivity() != null }
        assertTrue(shadowOf(compose.activity.application).nextStartedActivity.dataString!!
            .startsWith("https://relay.example.net/"))
    }
}
