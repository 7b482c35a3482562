package epic.mychart.android.library.customviews

import android.app.Activity
import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import com.brivitra.patientengagement.core.utilities.ToastUtil

import epic.mychart.android.library.R
import epic.mychart.android.library.customactivities.TitledMyChartActivity
import epic.mychart.android.library.utilities.DeviceUtil
import epic.mychart.android.library.utilities.NotificationUtil

abstract class MediaDownloadActivity : TitledMyChartActivity() {

    /**
     * These bytes are held until the document picker returns, and only then written out.
     */
    protected var fileContent: ByteArray? = null

    override fun shouldShowTitle(): Boolean = false

    override fun isSearchEnabled(): Boolean = false

    protected override fun restoreState(savedInstanceState: Bundle?) {
        // Do nothing
    }

    protected override fun getRetainedState(): Any? = null

    protected override fun onDataLoaded() {
        // Do Nothing
    }

    protected override fun saveState(outState: Bundle?) {
        // Do Nothing
    }

    protected override fun setupViews() {
        // Do Nothing
    }

    protected override fun refreshData() {
        // Do Nothing
    }

    protected override fun restoreRetainedState(data: Any?): Boolean = false

    protected override fun onActivityResultReceived(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResultReceived(requestCode, resultCode, data)

        // Only a successful return of the save-file request is handled, and every other code or a
        // cancelled pick does nothing. Nothing is written unless both the chosen document URI and
        // the buffered bytes are present, so a null result intent or an unset fileContent ends
        // silently.
        if (requestCode == DeviceUtil.SAVE_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            var fileUri: Uri? = null
            if (data != null)
                fileUri = data.data
            if (fileUri != null && fileContent != null) {
                // The descriptor is opened in write mode on the URI the picker returned, and the
                // stored bytes are written into it.
                val parcelFileDescriptor = contentResolver.openFileDescriptor(fileUri, "w")
                DeviceUtil.writeToFileDescriptor(parcelFileDescriptor, fileContent)
                ToastUtil.makeText(this, R.string.wp_file_download_success_message, Toast.LENGTH_SHORT).show()
                val intent =
                    Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                // One fixed notification ID is used, so a later download replaces the earlier
                // notification instead of stacking. Tapping it fires ACTION_VIEW_DOWNLOADS, which
                // opens the system downloads list.
                NotificationUtil.showNotification(
                    this,
                    getString(R.string.app_name),
                    getString(R.string.wp_file_download_success_message),
                    MEDIA_DOWNLOAD_NOTIFICATION_ID,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
        }
    }

    companion object {
        private val MEDIA_DOWNLOAD_NOTIFICATION_ID = 50001
    }
}
