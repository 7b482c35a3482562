/*
 * Lets the user either preview or download a document-center document, and saves a downloaded copy
 * to a location the user picks. onCreate reads the document id and organization from the intent's
 * "queryparameters" list and shows a Download/Preview choice dialog. Preview builds a deep link
 * and starts the generic component screen, then finishes. Download loads the document through
 * DocumentCenterManager and passes its local file to DeviceUtil.promptToSaveFile. The save result
 * arrives in onActivityResultReceived, which writes the file to the picked URI. The
 * downloadRequested and downloadCompleted flags, the stored attachment and the loading container's
 * visibility decide when each of these paths closes the activity.
 */
package epic.mychart.android.library.attachments;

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

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.documentcenter.DocumentCenterManager;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.AppLauncher;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity that lets the user download or preview a TIFF document-center attachment
 */
public class TiffLauncherActivity extends TitledMyChartActivity {

    /**
     * Set to this activity in onCreate; previewDocument and the download callbacks use it to start
     * activities, show toasts and host the save prompt.
     */
    private Context context;
    /**
     * Each starts empty, so a missing parameter leads to the blank-id check or to the organization
     * being left out of the preview link.
     */
    private String documentId = "", organization = "", extension = "";
    private View loadingContainer;
    /**
     * Null until the download path loads the document; onActivityResultReceived needs it in order
     * to copy the local file.
     */
    private Attachment attachment;
    /**
     * Set by the save prompt's onSuccess; both onFinished and onActivityResultReceived read it to
     * decide whether to close the activity.
     */
    private boolean downloadCompleted;
    /**
     * Set when the user chooses to download, so dismissing the choice dialog leaves the activity open.
     */
    private boolean downloadRequested;

    @Override
    protected int getLayoutId() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    public void finish() {
        super.finish();
        // The container is hidden after finishing, so pending loadDocument callbacks that check
        // for VISIBLE skip their alert.
        loadingContainer.setVisibility(View.GONE);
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
    protected void setupActivity(Bundle arguments) {
        // Not used
    }

    @Override
    protected void restoreState(Bundle arguments) {
        // Not used
    }

    @Override
    protected void setupViews() {
        // Not used
    }

    @Override
    protected boolean needsRefresh() {
        return false;
    }

    @Override
    protected boolean restoreRetainedState(Object data) {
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
        // The loading views below are looked up in this layout.
        setContentView(R.layout.wp_loading_dialog);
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

            // Only "dcsId" and "org" are read, case-insensitively; any other name is ignored and a
            // repeated name overwrites the earlier value.
            for (Parameter param : queryParams) {
                if ("dcsId".equalsIgnoreCase(param.getName())) {
                    documentId = param.getValue();
                    // The documentId could contain spaces; they are replaced with plus signs
                    documentId = documentId.replaceAll(" ", "+");
                } else if ("org".equalsIgnoreCase(param.getName())) {
                    organization = param.getValue();
                }
            }

            if (StringUtils.isNullOrWhiteSpace(documentId)) {
                // If we don't have a documentId, we can't download a file, so we should close out.
                finish();
                return;
            }

            // The container stays visible while the choice dialog is up; previewDocument and the
            // download callbacks hide it.
            loadingContainer.setVisibility(View.VISIBLE);

            // The Download label is lowercased and passed as the argument of the prompt's format
            // string.
            String actions = getString(R.string.wp_generic_preview_or_download_document, getString(R.string.wp_generic_download).toLowerCase());
            AlertUtil.AlertDialogFragment alert = AlertUtil.makeAlert(this, ContextProvider.getCurrentTheme(), "", actions, true);

            alert.setPositiveButton(getString(R.string.wp_generic_download), (dialogInterface, i) -> {
                // The flag is set before the load starts, so the dismiss listener below leaves the
                // activity open for the download callbacks.
                downloadRequested = true;
                downloadAttachment();
            });

            alert.setNegativeButton(getString(R.string.wp_generic_preview), (dialogInterface, i) -> previewDocument());

            // Dismissing the dialog finishes the activity unless the download was chosen; the
            // preview intent is already started, and the download callbacks finish it later.
            alert.setOnDismissListener(dialog -> {
                if (!downloadRequested) {
                    finish();
                }
            });
            // The dialog is shown through the support fragment manager without a tag.
            alert.show(getSupportFragmentManager(), null);
        }
    }

    private void previewDocument() {
        PatientContext currentPatientContext = SessionStore.getPatientContext();
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("dcsId", documentId);
        if (!StringUtils.isNullOrWhiteSpace(organization)) {
            parameters.put("org", organization);
        }

        Intent intent = BaseFeatureType.GENERIC_MO_JUMP.getComponentIntent(context, currentPatientContext);
        ComponentActivity.addToFragmentParameters(intent, "KEY_GENERIC_LINK", DeepLinkManager.buildDeepLinkUrl("epichttp://", DeepLinkFeatureIdentifier.TIFF_ATTACHMENT, parameters));
        if (loadingContainer.getVisibility() == View.VISIBLE) {
            // The container is hidden before the other screen starts, so the loading view does not
            // stay behind it.
            loadingContainer.setVisibility(View.GONE);
        }
        context.startActivity(intent);
        AppLauncher.trackDocumentOpened(documentId);
        // The activity closes right after the preview screen starts; tracking uses the document id
        // because no attachment is loaded on this path.
        finish();
    }

    private void downloadAttachment() {
        // The container is shown again so that the callbacks below pass their VISIBLE checks.
        loadingContainer.setVisibility(View.VISIBLE);
        DocumentCenterManager docManagementManager = new DocumentCenterManager();
        docManagementManager.loadDocument(documentId, organization, new DocumentCenterManager.DocumentCallback() {
            @Override
            public void onLoadFailed(WebServiceFailedException cause) {
                // The failure alert appears only while the container is visible, and both its
                // button and its dismissal close the activity.
                if (loadingContainer.getVisibility() == View.VISIBLE) {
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
                // The attachment is stored so that onActivityResultReceived can copy its local
                // file once the user picks a location.
                TiffLauncherActivity.this.attachment = attachment;

                // Use the stored extension when the attachment has none
                if (StringUtils.isNullOrEmpty(attachment.getExtension()) && !StringUtils.isNullOrEmpty(extension)) {
                    attachment.setExtension(extension);
                }

                // The file is loaded before the save prompt, which is given getLocalFile().
                attachment.loadFile(getApplicationContext());

                // Unlike the failure path, the save prompt below opens whether or not the
                // container was still visible.
                if (loadingContainer.getVisibility() == View.VISIBLE) {
                    loadingContainer.setVisibility(View.GONE);
                }
                DeviceUtil.promptToSaveFile((MyChartActivity) context, attachment.getDisplayName(), attachment.getExtension(), attachment.getLocalFile(), new DeviceUtil.SaveFileCallback() {
                    @Override
                    public void onFinished() {
                        // A prompt that could not open shows its toast and the activity closes; an
                        // open prompt's result closes it, so the activity stays to receive it.
                        if (!downloadCompleted) {
                            finish();
                        }
                    }

                    @Override
                    public void onSuccess() {
                        AppLauncher.trackDocumentDownloaded(attachment.getFileName());
                        // If this runs before onFinished, the flag keeps the activity open until
                        // the save result arrives.
                        downloadCompleted = true;
                    }

                    @Override
                    public void onFailure() {
                        // Failure only shows a toast and does not finish the activity itself.
                        ToastUtil.makeText(context, R.string.wp_file_download_error, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResultReceived(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResultReceived(requestCode, resultCode, resultData);
        Uri uri = null;
        // A save prompt left without a pick closes the activity, as a finished save does.
        if (requestCode == DeviceUtil.SAVE_FILE_REQUEST_CODE && resultCode != RESULT_OK) {
            // Execution continues after finish(), and the next check returns because the result is
            // not OK.
            finish();
        }
        // Only the save-file request writes the attachment to the document the user picked
        if (requestCode != DeviceUtil.SAVE_FILE_REQUEST_CODE || resultCode != RESULT_OK) {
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
                // The descriptor is opened in "w" mode; a FileNotFoundException shows an error
                // toast and leaves the activity open.
                pfd = getContentResolver().openFileDescriptor(uri, "w");
                DeviceUtil.copyFileToDescriptor(pfd, attachment.getLocalFile());
                ToastUtil.makeText(this, R.string.wp_file_download_success_message, Toast.LENGTH_SHORT)
                        .show();
                // Tapping the notification opens the system downloads list through
                // ACTION_VIEW_DOWNLOADS.
                NotificationUtil.showNotification(this, getString(R.string.app_name), getString(R.string.wp_file_download_success_message), 50001, new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), PendingIntent.FLAG_UPDATE_CURRENT);
                // The activity closes only when onSuccess set downloadCompleted; otherwise it
                // stays open after the toast and the notification.
                if(downloadCompleted) {
                    finish();
                }

            } catch (FileNotFoundException e) {
                ToastUtil.makeText(this, R.string.wp_file_download_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
