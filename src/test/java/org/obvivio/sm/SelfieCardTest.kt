package org.obvivio.sm

import org.junit.Test

/** Alone in its class (and JVM): CameraX keeps working in the background once it has been asked for a camera. */
class SelfieCardTest : AppTest() {
    @Test
    fun startableClassOpensSelfieCard() {
        grant()
        unlocked()
        click("Today's classes")
        click("PN-101 • Day 2")
        click("Start class")
        waitText("Mandatory live selfie")
        // Robolectric has no camera: CameraX gives up, and the card says so.
        waitText("Front camera could not be started", substring = true)
    }
}
