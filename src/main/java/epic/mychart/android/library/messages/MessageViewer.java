package epic.mychart.android.library.messages;

import android.os.Parcel;

import epic.mychart.android.library.customobjects.Category;

/**
 * Someone who can read the messages of the patient's record, such as a proxy; the id is their
 * account id (WPR). Two viewers with the same id are the same.
 */
public class MessageViewer extends Category {
    public MessageViewer() {
    }

    protected MessageViewer(Parcel in) {
        super(in);
    }

    /**
     * Equality and hash use only the id, so contains() matches viewers parsed or parceled
     * separately. getId() must be non-null, or both methods throw.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof MessageViewer && getId().equals(((MessageViewer) other).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    public static final Creator<MessageViewer> CREATOR = new Creator<MessageViewer>() {
        @Override
        public MessageViewer createFromParcel(Parcel in) {
            return new MessageViewer(in);
        }

        @Override
        public MessageViewer[] newArray(int size) {
            return new MessageViewer[size];
        }
    };
}
