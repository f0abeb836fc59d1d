package com.zalnora.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

/**
 * Opens links from the launching intent and from later intents, and shows App with the shared
 * model.
 */
class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels, so the model outlives recreation of the activity and still
     * holds a link it has already opened.
     */
    private val model: AppModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Tweaks.init(this)
        TweakLink.start(this)
        // Only on a fresh start: after recreation the activity still holds
        // the same intent, which would open the same link again.
        if (savedInstanceState == null) intent?.data?.let { model.openLink(it) }
        setContent {
            HumbleTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    App(model)
                }
            }
        }
    }

    // Links delivered to the already running activity.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without data open nothing.
        intent.data?.let { model.openLink(it) }
    }
}
