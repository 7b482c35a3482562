package epic.mychart.android.library.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.ViewerListener;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.IntentUtil;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * Shows an attachment's local file in an app of the device that views its type; when there is
 * none, the user is asked where to save it instead.
 */
public final class AttachmentViewer {
    private AttachmentViewer() {
    }

    /**
     * @param context  the activity that receives the save result when the user is asked to save
     * @param listener hears true when a viewer or the save screen opened, false when neither could
     */
    public static void openAttachment(Attachment attachment, Context context, ViewerListener listener) {
        // Both are needed: the URI for a viewing app, and the file for saving. Either is missing
        // when loadFile was not called or failed.
        if (attachment.getLocalFile() == null || attachment.getUri() == null) {
            ToastUtil.makeErrorToast(context, R.string.wp_file_download_error, Toast.LENGTH_SHORT).show();
            listener.onViewerResult(false);
            return;
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(StringUtil.toLowerCase(attachment.getExtension()));
        // An unknown extension still gets a generic type, so apps that take any file can be
        // offered.
        Intent view = IntentUtil.createViewIntent(attachment.getUri(), mimeType == null ? "application/octet-stream" : mimeType);
        // Checked first because startActivity throws when no app can handle the intent.
        if (view.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(view);
            listener.onViewerResult(true);
            return;
        }
        // The save prompt needs an activity to return its result to, so there is nothing more to
        // try without one.
        if (!(context instanceof Activity)) {
            listener.onViewerResult(false);
            return;
        }
        DeviceUtil.promptToSaveFile((Activity) context, attachment.getDisplayName(), attachment.getExtension(), attachment.getLocalFile(), new DeviceUtil.SaveFileCallback() {
            @Override
            public void onSuccess() {
                listener.onViewerResult(true);
            }

            @Override
            public void onFailure() {
                ToastUtil.makeErrorToast(context, R.string.wp_file_download_error, Toast.LENGTH_SHORT).show();
                listener.onViewerResult(false);
            }

            // The result is already reported by onSuccess or onFailure.
            @Override
            public void onFinished() {
            }
        });
    }
}
