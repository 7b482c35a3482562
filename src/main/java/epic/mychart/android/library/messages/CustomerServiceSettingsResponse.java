/*
 * Collects the customer service topics from a settings response: parse looks for a "topics" child
 * in any case and adds each "Topic" item under it, read as a CustomerServiceTopic, to the held
 * list.
 */
package epic.mychart.android.library.messages;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * What a customer service message may be about: the topics to choose from, which may be none.
 */
public class CustomerServiceSettingsResponse implements XmlParsable {
    private final ArrayList<CustomerServiceTopic> topics = new ArrayList<>();

    /**
     * The live list; empty when the response had no topics element or no items in it.
     */
    public ArrayList<CustomerServiceTopic> getTopics() {
        return topics;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, name -> {
            if (name.equalsIgnoreCase("topics")) {
                topics.addAll(XmlParserUtil.parseList(parser, "Topic", name, CustomerServiceTopic.class).getItems());
            }
        });
    }
}
