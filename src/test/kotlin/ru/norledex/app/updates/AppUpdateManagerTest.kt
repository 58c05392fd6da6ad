/*
 * Checks that isNewer compares versions part by part as numbers, so 0.10 beats 0.9.9, an extra
 * part counts, and a -debug suffix on the installed version is ignored.
 */
package ru.norledex.app.updates

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppUpdateManagerTest {
    @Test
    fun comparesVersionsNumericallyIgnoringInstalledSuffix() {
        assertTrue(AppUpdateManager.isNewer("0.6.17", "0.6.16"))
        assertTrue(AppUpdateManager.isNewer("0.10", "0.9.9"))
        assertTrue(AppUpdateManager.isNewer("1.0.0.1", "1.0"))
        assertFalse(AppUpdateManager.isNewer("0.6.16", "0.6.16-debug"))
        assertFalse(AppUpdateManager.isNewer("0.6.9", "0.6.16"))
    }
}
