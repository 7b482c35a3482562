package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.net.Uri;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.ResultWrapper;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResultCallback;
import epic.mychart.android.library.utilities.SharedPrefs;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * The phonebook: the organizations the app can log in to, with the phonebook's properties. It comes
 * from the custom server setting when that names a phonebook (a URL ending in ".xml"), else from
 * the app's own list. Once loaded it is kept until {@link #refresh()}.
 */
public final class PhonebookLoader {
    /**
     * Hears the phonebook or why it could not be loaded.
     */
    public interface ServerLoadCallback {
        void onSuccess(ResultWrapper<WebServer> result);

        void onError(ServerError error);
    }

    /**
     * The cached phonebook. Read and written under the class lock, which the static synchronized
     * refresh also takes.
     */
    private static ResultWrapper<WebServer> phonebook;

    private PhonebookLoader() {
    }

    public static void load(Context context, final ServerLoadCallback callback) {
        // Only the check holds the lock, not the loading. Loads started before the first one
        // finishes each fetch, and the last one stored replaces the cache.
        synchronized (PhonebookLoader.class) {
            if (phonebook != null) {
                callback.onSuccess(phonebook);
                return;
            }
        }
        // Every custom server type other than a phonebook uses the app's bundled list.
        if (WebServer.getCustomServerType() != WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
            try (InputStream in = context.getResources().openRawResource(R.raw.wp_phonebook)) {
                // The "\\A" delimiter makes the whole stream one token, so the resource is read as
                // one string.
                Phonebook book = XmlParserUtil.parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), "Phonebook", Phonebook.class);
                loaded(book, callback);
            } catch (IOException e) {
                callback.onError(new ServerError(e));
            }
            return;
        }
        CustomAsyncTask<Phonebook> task = new CustomAsyncTask<>(new ResultCallback<Phonebook>() {
            @Override
            public void onSuccess(Phonebook result) {
                loaded(result, callback);
            }

            @Override
            public void onFailure(ServerError error) {
                callback.onError(error);
            }
        });
        // The URL comes from the custom server setting.
        task.executeGet("phonebook", null, Phonebook.class, "Phonebook", SharedPrefs.getString(MyChartManager.sPrefKeyCustomServerUrl));
    }

    private static void loaded(Phonebook book, ServerLoadCallback callback) {
        // An unreadable phonebook is reported and not cached, so the next load tries again.
        if (book == null) {
            callback.onError(new ServerError(new IOException("the phonebook could not be read")));
            return;
        }
        synchronized (PhonebookLoader.class) {
            phonebook = book.servers;
        }
        // Called outside the lock so the callback cannot hold up other loads.
        callback.onSuccess(book.servers);
    }

    /**
     * Forgets the loaded phonebook, so the next load fetches it again.
     */
    public static synchronized void refresh() {
        phonebook = null;
    }

    /**
     * The organization id that a link names in its "orgid" query parameter or "orgid=" path
     * segment; null when it names none.
     */
    public static String getOrgIdFromUrl(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // Query matching is case-sensitive while the segment key is not. "?orgid=" returns "", not
        // null.
        if (uri.isHierarchical() && uri.getQueryParameter("orgid") != null) {
            return uri.getQueryParameter("orgid");
        }
        for (String segment : uri.getPathSegments()) {
            String[] pair = segment.split("=", 2);
            if (pair.length == 2 && StringUtil.equalsIgnoreCase(pair[0], "orgid") && !pair[1].isEmpty()) {
                return pair[1];
            }
        }
        return null;
    }

    /**
     * The phonebook document: its properties and its organizations.
     */
    public static class Phonebook implements XmlParsable {
        private final ResultWrapper<WebServer> servers = new ResultWrapper<>();

        @Override
        public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
            // Reads up to the end of the phonebook element and skips other tags. Several
            // WebServers elements all add to the same list.
            for (int event = parser.next(); XmlParserUtil.isInsideElement(parser, event, elementName); event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (StringUtil.equalsIgnoreCase(XmlParserUtil.getTagName(parser), "Properties")) {
                    XmlParserUtil.readKeyValuePairs("Properties", "key", "value", parser, servers.getProperties());
                } else if (StringUtil.equalsIgnoreCase(XmlParserUtil.getTagName(parser), "WebServers")) {
                    servers.getItems().addAll(XmlParserUtil.parseList(parser, "WebServer", "WebServers", WebServer.class).getItems());
                }
            }
        }
    }
}
