/*
 * Parses a message-list reply from XML into three results: a list of messages, a list of
 * incremental-loading trackers and a load-more flag. Unlike the sibling responses, it drives the
 * pull parser itself. It advances one event at a time while still inside the start tag and
 * switches on each start tag's lower-cased name. Each list is passed to XmlParserUtil.parseList
 * with its item and container tag names.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageListResponse implements XmlParsable {
    private List<Message> messages;
    private List<IncrementalLoadingTracker> nextMessagesMap;
    /**
     * Stays null when the reply has no LoadMore element, which callers can tell apart from false;
     * unboxing it without a check would throw.
     */
    private Boolean loadMore;

    public MessageListResponse() {
        messages = new ArrayList<>();
        nextMessagesMap = new ArrayList<>();
    }

    public List<Message> getMessages() {
        return messages;
    }

    public List<IncrementalLoadingTracker> getNextMessagesMap() {
        return nextMessagesMap;
    }

    public Boolean getLoadMore() {
        return loadMore;
    }

    @Override
    public void parse(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();

        // The first next() moves past the start tag itself, so the loop sees only the element's
        // contents.
        while (XmlParserUtil.isInsideElement(parser, eventType, startTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringUtil.toLowerCase(XmlParserUtil.getTagName(parser))) {
                    case "messagelist":
                        // Clearing before addAll means a repeated MessageList element replaces the
                        // earlier items rather than adding to them.
                        messages.clear();
                        messages.addAll(XmlParserUtil.parseList(parser, "Message", "MessageList", Message.class).getItems());
                        break;
                    case "nextmessagesmap":
                        nextMessagesMap.clear();
                        nextMessagesMap.addAll(XmlParserUtil.parseList(parser, "IncrementalLoadingTracker", "nextMessagesMap", IncrementalLoadingTracker.class).getItems());
                        break;
                    case "loadmore":
                        // Boolean.valueOf ignores case and gives true only for "true": "TRUE"
                        // gives true, while "1" or an empty string gives false.
                        loadMore = Boolean.valueOf(parser.nextText());
                        break;
                }
            }
            eventType = parser.next();
        }
    }
}
