/*
 * Checks MainActivity's picture-in-picture support. It covers the manifest flag, entering PiP over
 * the method channel with and without an aspect ratio, and the event channel that reports mode
 * changes only while something is listening.
 */
package com.example.nexfix

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(NexfixTestRunner::class)
class PipTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity and messenger.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity)

    @Test
    fun manifestDeclaresPipActivity() {
        assertEquals("com.example.nexfix", activity.packageName)
        val info = activity.packageManager.getActivityInfo(activity.componentName, 0)
        // The named infix "and" binds tighter than !=, so the flag is masked first and then
        // compared with zero.
        assertTrue(info.flags and ActivityInfo.FLAG_SUPPORTS_PICTURE_IN_PICTURE != 0)
    }

    @Test
    fun entersPipWithGivenOrDefaultRatio() {
        assertEquals(true, dart.call(PIP, "isPiPAvailable").value)
        // The ratio mixes a Double and an Int, as Dart's codec would hand over 2.39 and 1.
        assertEquals(true, dart.call(PIP, "enterPiPMode", mapOf("aspectRatio" to listOf(2.39, 1))).value)
        assertTrue(activity.isInPictureInPictureMode)
        assertEquals(true, dart.call(PIP, "enterPiPMode").value)
        // exitPiPMode is not served: the handler answers with notImplemented rather than an error.
        assertTrue(dart.call(PIP, "exitPiPMode").notImplemented)
    }

    @Test
    fun listenerGetsModeChangesUntilCancelled() {
        dart.listen(PIP_EVENTS)
        activity.onPictureInPictureModeChanged(true, Configuration())
        activity.onPictureInPictureModeChanged(false, Configuration())
        dart.cancel(PIP_EVENTS)
        activity.onPictureInPictureModeChanged(true, Configuration())
        // The change made after cancel must not arrive. Data class equality compares the channel,
        // the null method and the value.
        assertEquals(listOf(Message(PIP_EVENTS, null, true), Message(PIP_EVENTS, null, false)), dart.received)
    }
}
