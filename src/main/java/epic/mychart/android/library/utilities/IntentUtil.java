package epic.mychart.android.library.utilities;

import android.content.Intent;
import android.net.Uri;

public final class IntentUtil {
    private IntentUtil() {
    }

    /**
     * Opens the content in an app that shows its type, with read access granted.
     */
    public static Intent createViewIntent(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
