/*
 * Checks that MainActivity can be created, started and resumed under Robolectric and then reports
 * itself as being in the foreground.
 */
package org.obvivio.sm

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityStarts() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(MainActivity.isInForeground())
    }
}
