/*
 * Fetches one document center document and hands it back through a DocumentCallback. loadDocument
 * builds an XML request and sends it on a CustomAsyncTask. When the answer text arrives, it is
 * parsed into a DocumentResponse whose base 64 content is decoded into bytes. The names and bytes
 * are then wrapped in an Attachment. A failure in building the request, in the request itself, or
 * an answer without content all reach onLoadFailed.
 */
package epic.mychart.android.library.documentcenter;

import android.util.Base64;

import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResultCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;
import epic.mychart.android.library.utilities.XmlRequestBuilder;

/**
 * Loads the documents of the current patient's document center from the server.
 */
public class DocumentCenterManager {
    /**
     * Hears how loading a document went, on the main thread.
     */
    public interface DocumentCallback {
        void onLoadFailed(WebServiceFailedException cause);

        void onDocumentLoaded(Attachment attachment);
    }

    /**
     * Loads the document with its content.
     *
     * @param documentId   the document's id in the document center
     * @param organization the id of the organization that holds it; empty for the user's own
     */
    public void loadDocument(String documentId, String organization, final DocumentCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // A null response or missing data, including content that failed base 64 decoding,
                // counts as a parsing error rather than an empty document.
                DocumentResponse response = XmlParserUtil.parse(result, "GetDocumentResponse", DocumentResponse.class);
                if (response == null || response.data == null) {
                    callback.onLoadFailed(new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, "no document in the answer", null));
                } else {
                    // The names default to empty strings, so an answer lacking a name or extension
                    // still gives an Attachment, just with empty names.
                    callback.onDocumentLoaded(new Attachment(response.fileName, response.displayName, response.extension, response.data));
                }
            }

            @Override
            public void onFailure(ServerError error) {
                // The message is the ServerError's text: "HTTP" and the status, or the exception's
                // text. Its exception, null for a status-only error, becomes the cause.
                callback.onLoadFailed(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError, error.toString(), error.getException()));
            }
        });
        try {
            XmlRequestBuilder builder = new XmlRequestBuilder(CustomAsyncTask.Namespace.MyChart_2019_Service);
            builder.startDocument();
            builder.startElement("GetDocumentRequest");
            builder.addElement("DocumentID", documentId);
            // A null organization is sent as empty, the same as the user's own documents.
            builder.addElement("OrganizationID", StringUtil.nullToEmpty(organization));
            builder.endElement("GetDocumentRequest");
            builder.endDocument();
            // The task uses the same namespace as the request body and sends for the user at
            // SessionStore's local user index.
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
            task.executeRequest("documentCenter/getDocument", builder.toString(), SessionStore.getLocalUserIndex());
        } catch (IOException e) {
            callback.onLoadFailed(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError, e.getMessage(), e));
        }
    }

    /**
     * The server's answer: the document's names and its content in base 64.
     */
    public static class DocumentResponse implements XmlParsable {
        String fileName = "";
        String displayName = "";
        String extension = "";
        byte[] data;

        @Override
        public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
            // Children are matched by their lower-cased name, so FileName and filename both fill
            // fileName; the switch ignores any other name.
            XmlParserUtil.readChildren(parser, elementName, name -> {
                switch (StringUtil.toLowerCase(name)) {
                    case "filename":
                        fileName = parser.nextText();
                        break;
                    case "displayname":
                        displayName = parser.nextText();
                        break;
                    case "extension":
                        extension = parser.nextText();
                        break;
                    case "data":
                        // Undecodable base 64 leaves data null instead of throwing, which
                        // onSuccess then reports as a failure.
                        try {
                            data = Base64.decode(parser.nextText(), Base64.DEFAULT);
                        } catch (IllegalArgumentException e) {
                            data = null;
                        }
                        break;
                    default:
                        break;
                }
            });
        }
    }
}
