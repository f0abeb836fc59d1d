package com.zalnora.android

import kotlinx.coroutines.delay

// Refreshes the computer list every ten seconds, forever.
suspend fun pollComputers(model: AppModel) {
    while (true) {
        // Waits before refreshing, so the first refresh comes ten seconds after start.
        delay(AppModel.REFRESH_MS)
        model.refresh(true)
    }
}
