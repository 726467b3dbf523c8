/*
 * Installs a finished download: when a download-complete broadcast arrives, it looks up that
 * download's row and, if it succeeded, hands the local file to the system package installer. The
 * flow goes from the intent's download id, to a DownloadManager query filtered by that id, to an
 * install activity started from the receiver's context.
 */
package com.jalrovel.elma7fza.Helper

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File

class DownloadReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // -1 is the default used when the broadcast carries no download id.
        val referenceId = intent!!.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        if (referenceId == intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
                val downloadManager =
                    context!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val query = DownloadManager.Query()
                query.setFilterById(referenceId)
                val c = downloadManager.query(query)
                // moveToFirst is false when no row matches the id, so nothing is installed then.
                if (c.moveToFirst() &&
                    c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) ==
                    DownloadManager.STATUS_SUCCESSFUL
                ) {
                    val uriString =
                        c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                    val filePath = Uri.decode(uriString.replace("file://", "", false))
                    // Ask the system installer to install the downloaded package
                    val install = Intent(Intent.ACTION_INSTALL_PACKAGE)
                    install.data = Uri.fromFile(File(filePath))
                    install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                    // NEW_TASK is required because a receiver's context is not an activity.
                    install.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    context.startActivity(install)
                }
                // The cursor is closed whether or not the install was started.
                c.close()
            }
        }
    }
}
