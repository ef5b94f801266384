package com.melbetor.angels.feature

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Waits until [done], letting time pass on both clocks the tabs poll with: the screens' effects
 * delay on the compose test clock, the view model's loops on the main looper.
 */
internal fun ComposeContentTestRule.awaitUntil(done: () -> Boolean) = waitUntil(30_000) {
    mainClock.advanceTimeBy(500)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    done()
}

internal fun ComposeContentTestRule.awaitText(text: String) =
    awaitUntil { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeContentTestRule.awaitNoText(text: String) =
    awaitUntil { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }
