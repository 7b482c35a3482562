package epic.mychart.android.library.testresults;

import android.util.Base64;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * A scanned document or image of a test result. The result's details list each scan by id and
 * name; the file itself comes with the scan when it is asked for on its own.
 */
public class TestScan implements XmlParsable {
    private String id = "";
    private String name = "";
    /**
     * Used as the save picker's MIME type when the server sends no ContentType.
     */
    private String contentType = "application/octet-stream";
    private String fileName = "";
    /**
     * Stays null until a Data element is parsed.
     */
    private byte[] fileData;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * The name to save the file under; the scan's name when the server gives none.
     */
    public String getFileName() {
        // Falls back to the name when FileName is empty, and that can still give "".
        return fileName.isEmpty() ? name : fileName;
    }

    /**
     * The file's bytes; null until the scan has been loaded on its own.
     */
    public byte[] getFileData() {
        return fileData;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, tag -> {
            switch (StringUtil.toLowerCase(tag)) {
                case "id":
                    id = parser.nextText();
                    break;
                case "name":
                    name = parser.nextText();
                    break;
                case "contenttype":
                    contentType = parser.nextText();
                    break;
                case "filename":
                    fileName = parser.nextText();
                    break;
                case "data":
                    // Android's Base64 throws IllegalArgumentException on malformed input, and
                    // that propagates out of parse.
                    fileData = Base64.decode(parser.nextText(), Base64.DEFAULT);
                    break;
            }
        });
    }
}
