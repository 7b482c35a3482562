package epic.mychart.android.library.testresults.sections;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.testresults.TestScan;
import epic.mychart.android.library.testresults.callbacks.TestResultDetailCallbacks;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResultCallback;

/**
 * The scans attached to a test result, each with a button that loads its file from the server and
 * asks the user where to save it.
 */
public class TestResultScanSection extends TestResultSection {
    /**
     * The request code of the document-save picker; the screen writes the scan when it answers.
     */
    public static final int SAVE_SCAN_REQUEST_CODE = 733;

    private final IComponentHost host;
    private final String detailId;
    private final List<TestScan> scans;
    private final String overrideUri;

    /**
     * @param overrideUri the URL that the result's details came from instead of the service's; may
     *                    be null
     */
    public TestResultScanSection(TestResultDetailCallbacks callbacks, IComponentHost host, String detailId, List<TestScan> scans, String overrideUri) {
        super(callbacks);
        this.host = host;
        this.detailId = detailId;
        this.scans = scans;
        this.overrideUri = overrideUri;
    }

    @Override
    public String getHeaderTitle(Context context) {
        return context.getString(R.string.wp_testdetail_scans_header);
    }

    @Override
    public boolean hasContent() {
        // With no scans the factory leaves this section out.
        return !scans.isEmpty();
    }

    @Override
    protected void addContent(final Context context, LinearLayout content) {
        for (final TestScan scan : scans) {
            addText(context, content, scan.getName());
            Button save = new Button(context);
            save.setText(R.string.wp_testdetail_save_scan);
            // Each button captures its own scan. The listed scan has no bytes, so every click
            // loads the file again.
            save.setOnClickListener(view -> loadAndSave(context, scan));
            content.addView(save);
        }
    }

    /**
     * Gets testDetail/{result}/scan/{scan}; once it is there, keeps it with the screen and opens the
     * save picker. A failure goes to the host, and to an alert when the host leaves it.
     */
    private void loadAndSave(final Context context, TestScan scan) {
        // Every path below turns loading off: directly on success, or through onFailure.
        host.setLoading(true);
        CustomAsyncTask<TestScan> task = new CustomAsyncTask<>(context, new ResultCallback<TestScan>() {
            @Override
            public void onSuccess(TestScan loaded) {
                // A missing scan or a scan without bytes is routed to onFailure, so loading clears
                // and the user is told.
                if (loaded == null || loaded.getFileData() == null) {
                    onFailure(new ServerError(new IllegalStateException("scan without a file")));
                    return;
                }
                host.setLoading(false);
                // Stored before the picker opens, because the screen needs the bytes when the
                // picker answers with SAVE_SCAN_REQUEST_CODE.
                callbacks.setTestScan(loaded);
                // The context must be an Activity, or the cast below throws ClassCastException.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(loaded.getContentType())
                        .putExtra(Intent.EXTRA_TITLE, loaded.getFileName());
                ((Activity) context).startActivityForResult(intent, SAVE_SCAN_REQUEST_CODE);
            }

            @Override
            public void onFailure(ServerError error) {
                host.setLoading(false);
                // Every failure is wrapped as WebUnknownError. The host gets the first chance, and
                // the alert shows only when it returns false.
                WebServiceFailedException exception = new WebServiceFailedException(WebServiceExceptionType.WebUnknownError, String.valueOf(error), error.getException());
                if (!host.handleWebServiceError(exception)) {
                    callbacks.showAlert(context.getString(R.string.wp_testdetail_scan_error));
                }
            }
        });
        // The namespace must be set before the request is executed.
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
        // The path parts form testDetail/{detailId}/scan/{scanId}, and the response is read from
        // its TestScan element.
        task.executeGet("testDetail", new String[]{detailId, "scan", scan.getId()}, TestScan.class, "TestScan", overrideUri);
    }
}
