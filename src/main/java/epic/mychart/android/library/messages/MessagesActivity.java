package epic.mychart.android.library.messages;

import android.content.Intent;

import java.util.ArrayList;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.webapp.Parameter;

/**
 * The patient's messages, the portal's messages page; with a message id in the deep link's query
 * parameters, that message.
 */
public class MessagesActivity extends JavaScriptWebViewActivity {
    /**
     * The query parameter of a deep link that names the message to open.
     */
    public static final String MESSAGE_ID_KEY = "id";

    @Override
    protected void readIntentExtras(Intent intent) {
        buttonType = 1;
        pageTitle = BaseFeatureType.MESSAGES_LIST.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        // Only the "id" parameter is passed on. It is matched ignoring case and renamed to exactly
        // "id". Without it, the page shows the message list.
        ArrayList<Parameter> query = intent.getParcelableArrayListExtra("queryparameters");
        ArrayList<Parameter> parameters = new ArrayList<>();
        if (query != null) {
            for (Parameter parameter : query) {
                if (MESSAGE_ID_KEY.equalsIgnoreCase(parameter.getName())) {
                    parameters.add(new Parameter(MESSAGE_ID_KEY, parameter.getValue()));
                }
            }
        }
        loadWebApp("Messages", parameters, true);
    }

    @Override
    protected void setupTitle() {
        setTitle(pageTitle);
    }
}
