/*
 * Opens a document-center attachment in the app's local viewer, and can later save that attachment
 * to a location the user picked. onCreate reads the document id, extension and organization from
 * the intent's "queryparameters" list. It then asks DocumentCenterManager to load the document. A
 * loaded attachment is stored, its file is loaded and it is handed to AttachmentViewer. The stored
 * attachment and the viewerOpened flag are shared with onActivityResultReceived, which copies the
 * local file into the returned URI. The visibility of the loading container acts as a gate: the
 * load callbacks act only while it is VISIBLE, and finish() sets it to GONE.
 */
package epic.mychart.android.library.attachments;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.documentcenter.DocumentCenterManager;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.messages.AttachmentViewer;
import epic.mychart.android.library.utilities.AppLauncher;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Activity in charge of launching the local viewer with a document-center attachment
 */
public class AttachmentLauncherActivity extends TitledMyChartActivity {
    /**
     * Each starts empty rather than null, so a missing parameter reaches the blank-id check in
     * onCreate. That check closes the activity when the id is missing.
     */
    private String documentId = "";
    private String extension = "";
    private String organization = "";
    /**
     * Assigned only in onDocumentLoaded; while it is null, onActivityResultReceived skips the file
     * copy.
     */
    private Attachment attachment;
    private View loadingContainer;
    private Context context;

    /**
     * Set only when the viewer reports that it opened; a later successful save closes the activity
     * only if this is true.
     */
    private boolean viewerOpened;

    @Override
    protected int getLayoutId() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    public void finish() {
        super.finish();
        // With the container GONE, any loadDocument callback still pending skips its alert and the
        // viewer launch, because both check for VISIBLE.
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPreContentSetup() {
        // Not used
    }

    @Override
    protected void onPostContentSetup() {
        // Not used
    }

    @Override
    protected boolean needsRefresh() {
        return false;
    }

    @Override
    protected void setupActivity(Bundle savedInstanceState) {
        // Not used
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Not used
    }

    @Override
    protected void setupViews() {
        // Not used
    }

    /**
     * No retained state is kept, so a recreated activity runs onCreate again and reloads the
     * document.
     */
    @Override
    protected boolean restoreRetainedState(Object o) {
        return false;
    }

    @Override
    protected boolean isDataLoaded() {
        return false;
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingContainer = findViewById(R.id.Loading_Container);
        TextView loadingMessage = (TextView) findViewById(R.id.wp_loading_message);
        loadingMessage.setText(R.string.wp_document_loading_title);

        if (getIntent() != null) {
            context = this;
            ArrayList<Parameter> queryParams = getIntent().getParcelableArrayListExtra("queryparameters");

            // if no query parameters are passed, don't continue
            if (queryParams == null) {
                finish();
                return;
            }

            // Names are matched case-insensitively and any other name is ignored. A repeated name
            // overwrites the earlier value, for example dcsId "a b" becomes "a+b".
            for (Parameter param : queryParams) {
                if ("dcsId".equalsIgnoreCase(param.getName())) {
                    documentId = param.getValue();
                    // The documentId could contain spaces; they are replaced with plus signs
                    documentId = documentId.replaceAll(" ", "+");
                } else if ("dcsExt".equalsIgnoreCase(param.getName())) {
                    extension = param.getValue();
                } else if ("org".equalsIgnoreCase(param.getName())) {
                    organization = param.getValue();
                }
            }

            if (StringUtils.isNullOrWhiteSpace(documentId)) {
                // If we don't have a documentId, we can't download a file, so we should close out.
                finish();
                return;
            }

            // Making the container visible arms the VISIBLE checks in both callbacks below.
            loadingContainer.setVisibility(View.VISIBLE);
            DocumentCenterManager docManagementManager = new DocumentCenterManager();
            docManagementManager.loadDocument(documentId, organization, new DocumentCenterManager.DocumentCallback() {
                @Override
                public void onLoadFailed(WebServiceFailedException cause) {
                    // When finish() has already hidden the container, a failure shows nothing.
                    if (loadingContainer.getVisibility() == View.VISIBLE) {
                        // The OK button and a dismissal both call finish(), so every way out of
                        // the alert closes the activity.
                        AlertDialogHelper.showAlert(context, null, getString(R.string.wp_document_center_load_Failed, SessionStore.getOrganizationName()), getString(R.string.wp_generic_ok), new AlertDialogHelper.DismissListener() {
                            @Override
                            public void onButtonClick(DialogInterface dialog, int which) {
                                finish();
                            }

                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                finish();
                            }
                        });
                        loadingContainer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onDocumentLoaded(Attachment attachment) {
                    // The attachment is stored before the visibility check, so a save result can
                    // still reach it after the container is hidden.
                    AttachmentLauncherActivity.this.attachment = attachment;

                    // Use the extension from the query parameters when the attachment has none
                    if (StringUtils.isNullOrEmpty(attachment.getExtension()) && !StringUtils.isNullOrEmpty(extension)) {
                        attachment.setExtension(extension);
                    }

                    // The file is loaded even when the viewer will not be opened because the
                    // container is already GONE.
                    attachment.loadFile(getApplicationContext());

                    if (loadingContainer.getVisibility() == View.VISIBLE) {
                        AppLauncher.trackDocumentOpened(attachment.getFileName());

                        // A true result keeps the activity open and records that the viewer
                        // opened; a false result closes the activity.
                        AttachmentViewer.openAttachment(attachment, context, result -> {
                            if(result) {
                                viewerOpened = true;
                            }else {
                                finish();
                            }
                        });
                        loadingContainer.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResultReceived(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResultReceived(requestCode, resultCode, resultData);
        Uri uri = null;
        // Only the save-file request writes the attachment to the document the user picked
        if (requestCode != 733 || resultCode != Activity.RESULT_OK) {
            // Any other request code, or a cancelled result, is ignored and the activity stays
            // open.
            return;
        }

        if (resultData != null) {
            uri = resultData.getData();
        }

        // If any of the URI, the attachment or its local file is missing, nothing is written and
        // no message is shown.
        if (uri != null && attachment != null && attachment.getLocalFile() != null) {
            ParcelFileDescriptor pfd;
            try {
                // The descriptor is opened in "w" mode; a FileNotFoundException skips the success
                // toast and the notification and shows an error toast instead.
                pfd = getContentResolver().openFileDescriptor(uri, "w");
                DeviceUtil.copyFileToDescriptor(pfd, attachment.getLocalFile());
                ToastUtil.makeText(this, R.string.wp_file_download_success_message, Toast.LENGTH_SHORT)
                        .show();
                // Tapping the notification opens the system downloads list through
                // ACTION_VIEW_DOWNLOADS.
                NotificationUtil.showNotification(this, getString(R.string.app_name), getString(R.string.wp_file_download_success_message), 50001, new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), PendingIntent.FLAG_UPDATE_CURRENT);
                // Without an opened viewer, the activity stays open after a successful save.
                if(viewerOpened) {
                    finish();
                }

            } catch (FileNotFoundException e) {
                ToastUtil.makeErrorToast(this, R.string.wp_file_download_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
