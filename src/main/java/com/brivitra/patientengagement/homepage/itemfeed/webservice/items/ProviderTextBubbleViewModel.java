package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * What a provider text bubble shows: a sender's portrait and name beside a bubble of text.
 */
public class ProviderTextBubbleViewModel {

    /**
     * Gives the address of the sender's photo, if there is one.
     */
    public interface PhotoSource {
        String getSenderPhotoUrl();
    }

    /**
     * Every field is final and set once in the constructor, and the model has no setters.
     */
    private final String text;
    private final boolean isPlaceholderText;
    private final String senderName;
    /**
     * The source is kept, not its URL, so the address is asked for only when a view reads it.
     */
    private final PhotoSource photoSource;
    /**
     * -1 is the value for no limit.
     */
    private final int maxLines;
    /**
     * An Integer rather than an int so that null can mean the usual color.
     */
    private final Integer bubbleColor;
    private final boolean isFromPatient;
    private final String caption;
    private final PatientContext patientContext;

    /**
     * @param isPlaceholderText the text stands in for words the message does not have
     * @param photoSource       may be null; without a photo the sender's initials are shown
     * @param maxLines          the lines of text shown at most, or -1 for all of them
     * @param bubbleColor       the bubble's color, or null for the usual one
     * @param isFromPatient     the bubble is the patient's own, on the other side
     * @param caption           a line below the bubble, or null for none
     * @param patientContext    the record the bubble belongs to, whose server a relative photo
     *                          address is on; may be null
     */
    public ProviderTextBubbleViewModel(String text, boolean isPlaceholderText, String senderName, PhotoSource photoSource, int maxLines,
                                       Integer bubbleColor, boolean isFromPatient, String caption, PatientContext patientContext) {
        // No argument is checked, so text, name and caption may each be null as passed.
        this.text = text;
        this.isPlaceholderText = isPlaceholderText;
        this.senderName = senderName;
        this.photoSource = photoSource;
        this.maxLines = maxLines;
        this.bubbleColor = bubbleColor;
        this.isFromPatient = isFromPatient;
        this.caption = caption;
        this.patientContext = patientContext;
    }

    public String getText() {
        return text;
    }

    public boolean isPlaceholderText() {
        return isPlaceholderText;
    }

    public String getSenderName() {
        return senderName;
    }

    public PhotoSource getPhotoSource() {
        return photoSource;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public Integer getBubbleColor() {
        return bubbleColor;
    }

    public boolean isFromPatient() {
        return isFromPatient;
    }

    public String getCaption() {
        return caption;
    }

    public PatientContext getPatientContext() {
        return patientContext;
    }
}
