/*
 * Signs in through an AppModel built directly on the Robolectric application, without an activity.
 * It checks the computers listed for the account. A second AppModel built on the same application
 * must then list the same computers without signing in again.
 */
package com.zalnora.android

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Signing in through the app's model, over the real bindings and the stand-in core. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test fun signInListsTheComputersAndKeepsTheAccount() {
        // No rule runs here, so the world is reset by hand.
        World.reset()
        val app = RuntimeEnvironment.getApplication()
        val model = AppModel(app)
        model.signIn("https://hv.example.org", "alice", "alice-pass", "")
        idleUntil { model.computers.isNotEmpty() }
        assertEquals(listOf("Studio PC", "Build box", "Old laptop", "Locked PC", "Shared PC"), model.computers.map { it.name })
        // A restarted app lists them again for the saved account.
        val again = AppModel(app)
        idleUntil { again.computers.isNotEmpty() }
        assertEquals(model.computers, again.computers)
    }

    /**
     * Polls every 10 ms, draining the main looper each round; after 10 seconds check throws
     * IllegalStateException "timed out".
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
