/*
 * Checks UpdateRepository.checkVersion against StubServers: the test sets the latest and minimum
 * versions held for "AND", runs the call synchronously and reads the parsed body.
 */
package com.pelrerio.platform

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelrerio.platform.repository.UpdateRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServers

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @Test
    fun checkVersion_answersFromTheVersionsTheServerHolds() {
        // Started before the first call so that the client set up in PelreRioApp has a server to
        // reach.
        StubServers.start()
        // PelreRioApp.onCreate has run RetrofitClient.init.
        assertTrue(ApplicationProvider.getApplicationContext<Context>() is PelreRioApp)

        StubServers.holdVersion("AND", latest = "1.1.58", minimum = "1.0.0")
        // execute() runs on this thread, so no looper idling is needed; body() is null on an HTTP
        // error, and !! would then fail the test.
        val upToDate = UpdateRepository.checkVersion().execute().body()!!
        assertEquals(200, upToDate.code)
        assertEquals("1.1.58", upToDate.result!!.latestVersion)
        assertFalse(upToDate.result!!.forceUpdate)

        // Raising the minimum from 1.0.0 to 1.2.0 makes the answer report forceUpdate as true.
        StubServers.holdVersion("AND", latest = "1.3.0", minimum = "1.2.0")
        val mandatory = UpdateRepository.checkVersion().execute().body()!!
        assertEquals(200, mandatory.code)
        assertEquals("1.3.0", mandatory.result!!.latestVersion)
        assertTrue(mandatory.result!!.forceUpdate)
    }
}
