/*
 * Drives a download through Robolectric's DownloadManager to completion with a chosen status,
 * broadcasts the completion, and checks which activity is launched in response: an install screen
 * for the saved file on success, nothing on failure.
 */
package com.jalrovel.elma7fza.Helper

import android.app.DownloadManager
import android.app.DownloadManager.*
import android.content.Intent
import android.net.Uri
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadReceiverTest {
    val app = RuntimeEnvironment.getApplication()

    fun finish(status: Int): Intent? {
        val request = Request(Uri.parse("http://h/a.apk"))
            .setDestinationUri(Uri.parse("file:///sdcard/a.apk"))
        val id = app.getSystemService(DownloadManager::class.java)!!.enqueue(request)
        shadowOf(request).setStatus(status)
        app.sendBroadcast(Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, id))
        // Idling the main looper delivers the queued broadcast before any started activity is
        // read.
        shadowOf(app.mainLooper).idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun installsOnlyASuccessfulDownload() {
        val install = finish(STATUS_SUCCESSFUL)!!
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        assertEquals("/sdcard/a.apk", install.data?.path)
        // nextStartedActivity removes the intent it returns, so the earlier install intent cannot
        // make this null check fail.
        assertNull(finish(STATUS_FAILED))
    }
}
