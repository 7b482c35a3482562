package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedRequestFactory;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

/**
 * An offer of an earlier appointment (Fast Pass): the offered time, the appointment it would
 * replace, and the actions that accept or decline it.
 */
public class FastPassFeedItem extends FeedItem {

    public enum OfferStatus {
        @SerializedName("Active")
        ACTIVE,
        @SerializedName("Accepted")
        ACCEPTED,
        @SerializedName("Declined")
        DECLINED,
        @SerializedName("Expired")
        EXPIRED
    }

    /**
     * How the last answer to the offer went.
     */
    public enum PostResponseStatus {
        NONE,
        SUCCESS,
        FAILURE
    }

    /**
     * Hears when an answer to the offer has been handled, on the main thread.
     */
    public interface OfferResponseListener {
        void onOfferResponse(FastPassFeedItem item);
    }

    /**
     * The server's answer to a response: whether it took it, and the offer as it now stands.
     */
    public static class OfferResponse {
        @SerializedName("Success")
        private boolean success;

        @SerializedName("Item")
        private FastPassFeedItem item;
    }

    @SerializedName("OfferStatus")
    private OfferStatus offerStatus;

    @SerializedName("HeaderDisplayText")
    private String headerDisplayText;

    @SerializedName("DetailsDisplayText")
    private String detailsDisplayText;

    @SerializedName("NewHeaderDisplayText")
    private String newHeaderDisplayText;

    @SerializedName("ExistingHeaderDisplayText")
    private String existingHeaderDisplayText;

    @SerializedName("OfferedAppointment")
    private FeedAppointment offeredAppointment;

    @SerializedName("ExistingAppointment")
    private FeedAppointment existingAppointment;

    /**
     * Transient, so Gson neither reads nor writes these. They are local state, and copyOfferFrom
     * never touches them.
     */
    private transient PostResponseStatus postResponseStatus = PostResponseStatus.NONE;
    private transient boolean postRequestInFlight;
    private transient boolean hidden;

    public OfferStatus getOfferStatus() {
        return offerStatus;
    }

    public String getHeaderDisplayText() {
        return headerDisplayText;
    }

    public String getDetailsDisplayText() {
        return detailsDisplayText;
    }

    public String getNewHeaderDisplayText() {
        return newHeaderDisplayText;
    }

    public String getExistingHeaderDisplayText() {
        return existingHeaderDisplayText;
    }

    public FeedAppointment getOfferedAppointment() {
        return offeredAppointment;
    }

    /**
     * The appointment that the offer would move; null when the offer is for a new visit.
     */
    public FeedAppointment getExistingAppointment() {
        return existingAppointment;
    }

    public PostResponseStatus getPostResponseStatus() {
        return postResponseStatus;
    }

    public boolean isPostRequestInFlight() {
        return postRequestInFlight;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Whether the dates are to show their year: when either appointment is in another year than
     * this one.
     */
    public boolean shouldForceYear() {
        // Null appointments or dates count as this year. Years are compared in the device's time
        // zone, so a visit two weeks ahead across New Year shows its year.
        return isInOtherYear(offeredAppointment) || isInOtherYear(existingAppointment);
    }

    public String getNewAccessibleText() {
        return accessibleText(newHeaderDisplayText, offeredAppointment);
    }

    public String getExistingAccessibleText() {
        return accessibleText(existingHeaderDisplayText, existingAppointment);
    }

    /**
     * Sends the user's answer to the offer by posting to the action's launch URI. The item takes
     * the offer's new state from the server's answer; when the post fails, the offer stays as it
     * was and its header says so. Then the listener hears of it.
     */
    public void respondToOffer(Context context, IPEPerson owner, String launchUri, final OfferResponseListener listener) {
        // Read before posting, so the error callback needs only the string and not the context.
        final String failedText = context.getString(R.string.wp_fast_pass_response_failed);
        // Set before the post starts, so the cell can show that it waits before any answer
        // arrives.
        postRequestInFlight = true;
        IWebService<OfferResponse> service = FeedRequestFactory.getInstance().buildLaunchUriService(owner, launchUri, OfferResponse.class);
        service.setCompleteListener(response -> {
            // The offer is replaced only when the server sent an item. Success alone sets the
            // status, so an item sent with Success false still replaces the offer and shows
            // FAILURE.
            if (response != null && response.item != null) {
                copyOfferFrom(response.item);
            }
            postResponseStatus = response != null && response.success ? PostResponseStatus.SUCCESS : PostResponseStatus.FAILURE;
            // Cleared before the listener is called, so the listener sees the final state.
            postRequestInFlight = false;
            listener.onOfferResponse(this);
        });
        service.setErrorListener(exception -> {
            postResponseStatus = PostResponseStatus.FAILURE;
            // On error only the header changes; the other texts, the appointments and the actions
            // stay as they were.
            headerDisplayText = failedText;
            postRequestInFlight = false;
            listener.onOfferResponse(this);
        });
        service.run();
    }

    /**
     * Copies only the fields read from the server; the transient state stays as it is.
     */
    private void copyOfferFrom(FastPassFeedItem other) {
        offerStatus = other.offerStatus;
        headerDisplayText = other.headerDisplayText;
        detailsDisplayText = other.detailsDisplayText;
        newHeaderDisplayText = other.newHeaderDisplayText;
        existingHeaderDisplayText = other.existingHeaderDisplayText;
        offeredAppointment = other.offeredAppointment;
        existingAppointment = other.existingAppointment;
        // The actions are replaced too, so the buttons match the offer's new state.
        setActions(other.getActions());
    }

    private static boolean isInOtherYear(FeedAppointment appointment) {
        Date date = appointment == null ? null : appointment.getDate();
        if (date == null) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        int thisYear = calendar.get(Calendar.YEAR);
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) != thisYear;
    }

    private static String accessibleText(String header, FeedAppointment appointment) {
        if (appointment == null) {
            return "";
        }
        // For example, the header "New time" gives "New time: " followed by the appointment's
        // accessible text. Without a header it is only that text, and without an appointment it is
        // "".
        return header == null ? appointment.getAccessibleText() : header + ": " + appointment.getAccessibleText();
    }

    @Override
    public int getCellLayoutId() {
        return R.layout.wp_feed_fast_pass_cell;
    }
}
