package com.norrador.elmscan

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.norrador.elmscan.ui.ElmViewModel
import org.robolectric.Shadows.shadowOf
import stubs.Elm327Stub
import java.time.Duration
import java.util.concurrent.CountDownLatch

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Robolectric makes a new Application, with new data folders, for each test, but two libraries keep
 * the first one in statics: lifecycle's AndroidViewModelFactory, which would hand the view model an
 * earlier test's files, and FileProvider's cache of paths. Both are dropped.
 */
fun forgetEarlierTests() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}

/** MainActivity under a compose rule. */
fun appRule(): AppRule {
    forgetEarlierTests()
    return createAndroidComposeRule<MainActivity>()
}

/** The view model that MainActivity's ElmScanApp uses. */
val AppRule.model: ElmViewModel get() = ViewModelProvider(activity)[ElmViewModel::class.java]

/** Scrolls the screen's list to the node with exactly this text. */
fun AppRule.show(text: String): SemanticsNodeInteraction {
    onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
    return onNodeWithText(text)
}

fun AppRule.tap(text: String) {
    show(text).performClick()
    waitForIdle()
}

/**
 * Lets the main looper and the composition's clock run, and with them the app's coroutine delays,
 * until [done] holds; fails after [seconds] of wall time.
 */
fun AppRule.waitFor(seconds: Int = 30, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        mainClock.advanceTimeBy(50)
        Thread.sleep(2)
    }
}

/** The adapter stand-in, holding back its reply to [held] for [holdMs] so that another command overlaps it. */
class HeldReplyStub(private val holdMs: Long) : Elm327Stub() {
    @Volatile var held: String? = null
    val asked = CountDownLatch(1)

    override fun reply(command: String): String {
        if (command == held) {
            asked.countDown()
            Thread.sleep(holdMs)
        }
        return super.reply(command)
    }
}
