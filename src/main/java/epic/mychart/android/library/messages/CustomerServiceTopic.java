/*
 * A Category under its own type, whose Parcel form is Category's, so a parcelled topic comes back
 * as a CustomerServiceTopic.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;

import epic.mychart.android.library.customobjects.Category;

/**
 * A topic that a customer service message can be about.
 */
public class CustomerServiceTopic extends Category {
    public CustomerServiceTopic() {
    }

    protected CustomerServiceTopic(Parcel in) {
        super(in);
    }

    /**
     * Needed so unparcelling builds this subclass rather than a plain Category.
     */
    public static final Creator<CustomerServiceTopic> CREATOR = new Creator<CustomerServiceTopic>() {
        @Override
        public CustomerServiceTopic createFromParcel(Parcel in) {
            return new CustomerServiceTopic(in);
        }

        @Override
        public CustomerServiceTopic[] newArray(int size) {
            return new CustomerServiceTopic[size];
        }
    };
}
