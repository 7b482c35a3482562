/*
 * Runs the screen where a patient writes a new medical advice or customer service message, or a
 * reply, and posts it to the server as XML. loadData picks a mode from the intent extras and
 * starts one settings request; each success callback fills the shared fields (providers, subjects,
 * topics, attachment settings) and then calls onDataLoaded, which builds the form through
 * setupForm and reapplies earlier selections. The body may hold a prepended blurb or an appended
 * quoted original, and blurbLength and originalMessageLength mark those parts so the length
 * limits, validateMessage and getMessageText can separate them from typed text. Attachments pass
 * from a chooser or the camera through onActivityResultReceived, validation and an optional copy
 * into addAttachment. sendMessage then streams them as base64 through writeRequest, or sends a
 * plain request when there are none, while saveState and restoreState carry the form, focus and
 * pending camera file across recreation.
 */
package epic.mychart.android.library.messages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.custominterfaces.FileCopyCallback;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.customobjects.PendingAttachment;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.customviews.CustomHorizontalScrollView;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.customviews.SpinnerButton;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.fragments.AttachmentDialogFragment;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientNameFormatter;
import epic.mychart.android.library.images.ProviderImages;
import epic.mychart.android.library.maintenance.AppMaintenance;
import epic.mychart.android.library.messages.Attachment.AttachmentType;
import epic.mychart.android.library.messages.Message.MessageType;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.utilities.AppLauncher;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomAsyncTask.Namespace;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.DrawableLoader;
import epic.mychart.android.library.utilities.FileSignatureUtil;
import epic.mychart.android.library.utilities.IntentUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.ResultCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SharedPrefs;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;
import epic.mychart.android.library.utilities.XmlRequestBuilder;
import epic.mychart.android.library.webapp.Parameter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Screen for composing a new message or a reply to an existing message.
 */
public class ComposeActivity extends TitledMyChartActivity
        implements CustomAsyncTask.StreamingRequest, ViewerFragment.OnViewersSelectedListener, FileUtil.FileChooserTypeSelectionListener, IRemoteOrganizationSupport {
    /**
     * (any type of recipient) This is a list of the providers that the user can select to send the message to. If there is only one provider, the message is sent to that provider, but there is no option to choose a provider.
     */
    private ArrayList<MessageRecipient> providers;
    /**
     * (any type of message) The list of Topic (Regarding) values to choose from. Can be blank.
     */
    private ArrayList<CustomerServiceTopic> topics;
    /**
     * (CS message) The container of the topic views.
     */
    private View topicParent;
    /**
     * The TextView that displays the topic. You can click on this if there is more than one topic to choose from.
     */
    private TextView topicText;
    /**
     * (CS message) If there is more than one topic to choose from, this is the spinner object.
     */
    private SpinnerButton<CustomerServiceTopic> topicSpinner;
    /**
     * The recipient passed in the extras when composing to a given provider.
     */
    private MessageRecipient replyRecipient;
    /**
     * (MA message) If there is more than one recipient to choose from, this is the spinner object.
     */
    private SpinnerButton providerSpinner;
    /**
     * (MA message) This is the all subject options to choose from.
     */
    private ArrayList<Category> subjects;
    /**
     * (MA message) If there is more than one Subject to select from.
     */
    private SpinnerButton subjectSpinner;
    /**
     * (MA message) The subject EditText...different from the subject spinner.
     * This is an alternative to the subject spinner.
     * This view is hidden unless there are no subjects to choose from.
     */
    private EditText subjectEdit;
    /**
     * The message body
     */
    private EditText messageEdit;
    /**
     * This is the "To" button/drop down selector.
     * It shows that people the user can send to.
     * This is a button if there is more than one option, otherwise it is a TextView (toText).
     */
    private TextView toButton;
    /**
     * This is the "To" text that is displayed just above the message description.
     * This is a TextView if there is only one option to choose from, otherwise
     * it is a button (toButton).
     */
    private TextView toText;
    /**
     * Image of the type of provider the user will be sending to.
     * It is only displayed if there is a single option and provider images are enabled.
     */
    private ProviderImageView providerImage;
    /**
     * Row holding the To controls; bindViews hides it and only showRecipientSpinner shows it, so
     * customer service messages never show it.
     */
    private View toParent;
    /**
     * The main layout
     */
    private RelativeLayout parentLayout;
    /**
     * The layout containing the editable parts
     */
    private LinearLayout composeLayout;
    /**
     * Label listing the viewers of the message
     */
    private TextView viewerLabel;
    /**
     * The container of the viewer views
     */
    private View viewerParent;
    /**
     * The layout containing the attachment stuff
     */
    private View attachmentGroup;
    /**
     * Table containing the attachment thumbnails
     */
    private LinearLayout attachmentList;
    /**
     * "Drag horizontally" label
     */
    private TextView attachmentScrollLabel;
    /**
     * Scroll view containing attachment thumbnails
     */
    private CustomHorizontalScrollView attachmentScrollView;
    /**
     * The left scroll arrow
     */
    private ImageView attachmentLeftArrow;
    /**
     * The right scroll arrow
     */
    private ImageView attachmentRightArrow;
    /**
     * "Attachment loading" text
     */
    private View attachmentLoading;
    /**
     * Attachment label chooser dialog
     */
    private AlertDialog attachmentLabelDialog;
    /**
     * Edit view on attachment label dialog
     */
    private EditText attachmentLabelEdit;
    /**
     * Attachment options dialog
     */
    private AlertDialog attachmentOptionsDialog;
    /**
     * Indicates whether the user is allowed to include photo attachments in messages
     */
    private boolean allowPhotos;
    /**
     * Indicates whether the user is allowed to include video attachments in messages
     */
    private boolean allowVideos;
    /**
     * Indicates whether the user is allowed to capture new photos/videos
     */
    private boolean allowCapture;
    /**
     * Attachment settings from the server
     */
    private AttachmentSettings attachmentSettings;
    /**
     * Index of the attachment currently being changed
     */
    private int currentAttachmentIndex;
    /**
     * A dialog to list the files which can be selected to attach to the current message being worked on
     */
    private AttachmentDialogFragment attachmentDialog;
    /**
     * Length of the original message text appended to a reply
     */
    private int originalMessageLength;
    /**
     * Length of the {@link #addedBlurb} text that was added at the beginning of the message
     */
    private int blurbLength;
    /**
     * (MA-result question message) This is the additional message that is added, only this portion will actually be shown by default.
     */
    private String addedBlurb = "";
    /**
     * Exact text appended after the typed body of a reply: two newlines plus originalMessage.
     * validateMessage compares the whole body with addedBlurb plus this text to spot an untouched
     * form; it stays empty when nothing is quoted.
     */
    private String originalMessageText = "";
    /**
     * This is a list of people who can view the message. Must come from the extras.
     */
    private ArrayList<MessageViewer> viewers = new ArrayList<>(0);
    /**
     * This is a list of users who can now view the message
     */
    private ArrayList<MessageViewer> displayedViewers = new ArrayList<>(0);
    /**
     * This is a list of users who are selected to view the message
     */
    private ArrayList<MessageViewer> selectedViewers = new ArrayList<>(0);
    /**
     * Selection indexes read back from saved state and applied to the spinners at the end of
     * onDataLoaded; -1 means nothing chosen.
     */
    private int selectedProvider = -1;
    private int selectedSubject = -1;
    private int selectedTopic = -1;
    /**
     * Restored draft holding only typed text (see getMessageText); onDataLoaded puts it back into
     * the message box before any quote is appended.
     */
    private String messageText = "";
    /**
     * Subject for a typed subject, built from the reply prefix, taken from the extras or restored
     * from state; setupForm copies it into subjectEdit.
     */
    private String subjectText = "";
    /**
     * Value from the customer service extras. It is sent in the settings request and, when it is
     * not blank, in the send request.
     */
    private String encMsgInfo;
    /**
     * Set by each settings success callback just before onDataLoaded; it gates the send menu item
     * and is what isDataLoaded reports.
     */
    private boolean isAnyDataLoaded;
    /**
     * Set at the end of onDataLoaded and reported by isDataDisplayed.
     */
    private boolean isFormReady;
    /**
     * Identifier of the replied message; it is sent as ParentMessageID and OriginalMessageID and
     * is empty for a new message.
     */
    private String originalMessageId = "";
    /**
     * Whether the replied message accepts attachments; when this is false, applyAttachmentSettings
     * turns attachments off for the reply.
     */
    private boolean originalAllowsAttachments;
    /**
     * Type of the replied message. An eVisit original makes applyAttachmentSettings check a
     * different security point.
     */
    private Message.MessageType originalMessageType = Message.MessageType.kMessageTypeReply;
    /**
     * (Message reply) The text of the original message, quoted in the reply
     */
    private String originalMessage = "";
    /**
     * (Any message type) Since we can now send any type of message to any type of recipient, we need to know how to treat this message we are sending.
     * This gives us that information.
     */
    private Message.MessageType messageType = Message.MessageType.kMessageTypeMedicalAdvice;
    /**
     * (MA-result question message) Indicates if the message is an MA message about a test result
     */
    private boolean isTestResultQuestion;
    /**
     * (MA message) TRUE if this message is a MA request to a provider passed in the extras.
     */
    private boolean isMedAdviceRequest;
    /**
     * (Message reply) If this is a reply, this will be TRUE.
     */
    private boolean isReply;
    /**
     * A list of attachments that have been put together so far
     */
    private ArrayList<Attachment> attachments = new ArrayList<>();
    /**
     * Loading indicator shown until the settings are loaded
     */
    private View settingLoading;
    /**
     * In order to restore the focus when moving from portrait to landscape, this is the list of possible focused views it could be.
     */
    private FocusOn initialFocus = FocusOn.Nothing;
    /**
     * Camera target files keyed by their URI string. The same key is stored in shared preferences
     * under imageUri, so onActivityResultReceived can find the file the camera wrote.
     */
    private final Map<String, ExternalFile> tempImageFiles = new HashMap<>();
    /**
     * Banner row for the organization logo and name; showExternalOrganization shows it only for an
     * external organization.
     */
    private LinearLayout h2gView;
    private TextView externalOrgText;
    private OrganizationInfo organization = new OrganizationInfo();
    private ImageView externalDataIcon;
    /**
     * Header above the form; bindViews fills it from getHeaderText, and the loaders for an
     * external organization may replace it with a header from the server.
     */
    private TextView messageHeaderText;
    /**
     * These two identifiers and the two settings below come from the viewers response and go to
     * ViewerUtil, both to filter the displayed viewers and to build the Viewers request value.
     */
    private String viewerUserWpr;
    private String viewerPatientWpr;
    /**
     * Read from the extras in loadData; when true, finish broadcasts a refresh action before
     * closing.
     */
    private boolean shouldRefreshWebview;
    private GetMessageViewersResponse.MessageViewerSetting messageViewerSetting;
    private GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting;
    /**
     * (MA message) True when the user types the subject instead of choosing it from a list
      */
    private boolean customSubject = false;
    /**
     * (MA message) True if there is only one recipient, otherwise false.
     */
    private boolean hasSingleProvider = false;
    /**
     * True if the attachments are allowed, otherwise false.
     */
    private boolean allowAttachments = false;
    /**
     * True if the recipient passed in the extras still has to be matched against the loaded recipients.
     */
    private boolean shouldSetProvider;
    /**
     * False once sending a reply has failed, otherwise true.
     */
    private boolean canSendReply = true;
    /**
     * True if the send request failed, false if the server did not accept the message.
     */
    private boolean sendFailed = false;

    public void onRemoteOrganizationChanged() {

    }

    /**
     * Hooks an edit box so that every text change records user activity with AppMaintenance. For
     * the subject box it also refreshes the screen title on each key event and after each change,
     * so the title follows the typed subject; setupForm binds the subject box only when the
     * subject is typed.
     */
    private void bindTextWatcher(EditText editText, final boolean isSubject) {
        if (isSubject) {
            // Returning false leaves the key event unhandled, so the box still receives the key.
            editText.setOnKeyListener((v, keyCode, event) -> {
                updateTitle();
                return false;
            });
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isSubject) {
                    updateTitle();
                }
                AppMaintenance.recordUserActivity();
            }
        });
    }

        /**
     * Update the thumbnail at the given index, showing either the attachment or the "add attachment" image.
     */
    private void updateAttachmentThumbnail(final int index) {
        // Slots below attachments.size() show an attachment, and the slot at attachments.size() is
        // the add button: with 2 attachments, index 1 shows the second one and index 2 the add
        // image. The child view at that index must already exist.
        ImageView imageView = (ImageView) attachmentList.getChildAt(index);
        if (index < attachments.size()) {
            Attachment attachment = attachments.get(index);
            Bitmap thumb = attachment.getThumbnail(this);

            // Without a decoded thumbnail a placeholder is chosen by type: the video image for
            // videos, the image placeholder for every other type.
            if (thumb != null) {
                imageView.setImageBitmap(thumb);
            } else {
                if (attachment.getAttachmentType() == Attachment.AttachmentType.VIDEO) {
                    imageView.setImageResource(R.drawable.wp_no_thumbnail_video);
                } else {
                    imageView.setImageResource(R.drawable.wp_no_thumbnail_image);
                }
            }

            // The description is the label or its default, so screen readers announce each
            // attachment by name.
            imageView.setContentDescription(getAttachmentLabel(index));
        } else {
            // The add slot also gets its own background and the attach hint as its description.
            imageView.setImageResource(R.drawable.wp_add_attachment);
            imageView.setBackgroundResource(R.color.wp_message_compose_thumbnail_background);
            imageView.setContentDescription(getString(R.string.wp_attach_hintstart));
        }
    }

    /**
     * Add a thumbnail view to the attachment table.
     */
    private void addAttachmentThumbnail() {
        // The new view's index is the child count before it is added, and it is stored as the tag
        // that the click handler reads, so views may only be added or removed at the end of the
        // strip.
        int index = attachmentList.getChildCount();
        final ImageView imageView = new ImageView(this);
        // Side length and margins come from dimension resources rounded to whole pixels; the same
        // side is used for width and height.
        final int resId = Math.round(getResources().getDimension(R.dimen.wp_compose_attachmentside));
        final int margin = Math.round(getResources().getDimension(R.dimen.wp_compose_attachmentleftrightmargin));
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(resId, resId);
        llp.setMargins(margin, 0, margin, 0);
        imageView.setTag(index);
        imageView.setLayoutParams(llp);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // And set the lower-level handler, so the click will show the context menu
        imageView.setOnClickListener(v -> {
            // A tag below attachments.size() is an existing attachment: its index becomes
            // currentAttachmentIndex, which the options and label dialogs act on. Any other tag is
            // the add slot, which opens the chooser.
            int pos = (int) imageView.getTag();
            if (pos < attachments.size()) {
                // Show context menu
                currentAttachmentIndex = (int) imageView.getTag();
                String titleText = getAttachmentLabel(currentAttachmentIndex);
                attachmentOptionsDialog.setTitle(titleText);
                attachmentOptionsDialog.show();
            } else {
                // Show add dialog
                chooseAttachmentFile();
            }
        });

        attachmentList.addView(imageView);
        updateAttachmentThumbnail(index);
    }

        /**
     * When the message box gets accessibility focus, open the keyboard and put the cursor
     * before the quoted original message.
     */
    private void setupAccessibilityFocus() {
        // Only installed when accessibility is on. When focus lands on the message box, the
        // keyboard opens and the cursor goes to the body length minus originalMessageLength, just
        // before the quote: for Hi followed by two newlines and X, the body is 5 long, the quote
        // 3, and the cursor lands at 2, right after Hi. With nothing quoted it goes to the end.
        if (AccessibilityUtil.isAccessibilityEnabled(this)) {
            ViewCompat.setAccessibilityDelegate(composeLayout, new AccessibilityDelegateCompat() {
                @Override
                public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                    if ((event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) && (child.getId() == messageEdit.getId())) {
                        // Redirect this focus and start a special input mode
                        messageEdit.requestFocus();
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(messageEdit, InputMethodManager.SHOW_IMPLICIT);
                        // Posting the selection lets focus and keyboard handling finish before the
                        // cursor is moved.
                        messageEdit.post(new Runnable() {
                            @Override
                            public void run() {
                                Editable editable;
                                editable = messageEdit.getText();
                                messageEdit.setSelection(editable.length() - originalMessageLength);
                            }
                        });
                    }
                    // The event is still passed on, so the focus announcement is not lost.
                    return super.onRequestSendAccessibilityEvent(host, child, event);
                }
            });
        }
    }

    /**
     * Creates the attachment chooser fragment once, and on every call builds new options and label
     * dialogs. Both dialogs act on currentAttachmentIndex, which must point at an existing
     * attachment before either is shown.
     */
    private void createAttachmentDialogs() {
        if (attachmentDialog == null) {
            attachmentDialog = AttachmentDialogFragment.newInstance(allowCapture, allowPhotos, allowVideos, false);
        }

        final CharSequence[] options = {
                getString(R.string.wp_attach_preview),
                getString(R.string.wp_attach_changelabel),
                getString(R.string.wp_attach_delete)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A placeholder title is given at build time; the click handler sets the attachment's
        // label as the title before each show.
        builder.setTitle("temp");
        builder.setItems(options, (dialog, which) -> {
            // Items are handled by position: 0 previews, 1 edits the label, 2 removes.
            Attachment attachment = attachments.get(currentAttachmentIndex);
            switch (which) {
                case 0:
                    // Preview
                    String mimeGuess = MimeTypeMap.getSingleton().getMimeTypeFromExtension(StringUtil.nullToEmpty(attachment.getExtension()));
                    Intent intent = IntentUtil.createViewIntent(attachment.getUri(), mimeGuess);
                    AppLauncher.launch(this, intent, null, false, 0, CustomFeature.WPFeatureType.APP);
                    break;
                case 1:
                    // Load the attachment label
                    loadAttachmentLabelEdit();
                    attachmentLabelDialog.setTitle(R.string.wp_attach_changelabeltitle);
                    attachmentLabelDialog.show();
                    break;
                case 2:
                    // Remove attachment
                    removeAttachment();
                    break;
                default:
                    break;
            }
        });
        attachmentOptionsDialog = builder.create();

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        attachmentLabelEdit = new EditText(this);
        // Labels are limited to 30 characters; the length filter shows a message built with that
        // number, and the character set filter also applies.
        String maxChars = Integer.toString(30);
        attachmentLabelEdit.setFilters(new InputFilter[]{
                new MaxLengthMessageFilter(
                        this,
                        30,
                        getString(R.string.wp_attach_maxlabellength, maxChars)),
                new CharacterSetInputFilter(this)
        });
        alertBuilder.setView(attachmentLabelEdit);
        // OK stores the typed text as the label of the current attachment; a blank label later
        // falls back to defaultAttachmentLabel.
        alertBuilder.setPositiveButton(R.string.wp_generic_ok, (dialog, which) -> {
            Attachment attachment = attachments.get(currentAttachmentIndex);
            attachment.setLabel(attachmentLabelEdit.getText().toString());
            dialog.dismiss();
        });
        alertBuilder.setNegativeButton(R.string.wp_generic_cancel, (dialog, which) -> dialog.dismiss());
        attachmentLabelDialog = alertBuilder.create();
    }

    /**
     * Fills and shows the logo and name banner only for an external organization, and otherwise
     * leaves it as it is.
     */
    private void showExternalOrganization() {
        if (organization.isExternal()) {
            CommunityUtil.showOrganizationLogo(this, organization, externalDataIcon);
            externalOrgText.setText(organization.getOrganizationName());
            h2gView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the fields shared by both send requests and must be called between the caller's start
     * and end elements. It throws IllegalArgumentException for a customer service message when
     * topics exist but none is selected; sendMessage catches that on the path without attachments,
     * while with attachments it leaves writeRequest.
     */
    private void fillMessageRequest(XmlRequestBuilder builder) throws IllegalArgumentException, IllegalStateException, IOException {
        String messageType = getMessageTypeCode(this.messageType, isReply);
        String body = messageEdit.getText().toString();

        // When a proxy sends and the notice is not turned off, a notice naming the sending user
        // and the patient goes before the body, separated by a blank line; validation has already
        // run on the body without it.
        if (SessionStore.isCurrentProxy() && !SessionStore.isProxyNoticeDisabled()) {
            body = getString(R.string.wp_compose_messagesentbyproxynotice, SessionStore.getUser().getFullname(),
                    PatientNameFormatter.format(SessionStore.getCurrentPatientAccess())) + "\n\n" + body;
        }

        String subjectText;
        String subjectId = "";
        String replyTo = "";

        // A typed subject has no identifier, so SubjectID stays empty; a chosen subject sends both
        // name and identifier. The spinner index must be valid here, which validateMessage checks
        // first.
        if (customSubject) {
            subjectText = subjectEdit.getText().toString();
        } else {
            subjectText = subjects.get(subjectSpinner.getSelectedIndex()).getName();
            subjectId = subjects.get(subjectSpinner.getSelectedIndex()).getId();
        }

        // Code 14 is what getMessageTypeCode returns for customer service, which has no recipient,
        // so To is empty. Otherwise To is the single provider or the one picked in the spinner.
        if (!messageType.equals("14")) {
            builder.addElement("To", hasSingleProvider ? providers.get(0).getId() : providers.get(providerSpinner.getSelectedIndex()).getId());
        } else {
            builder.addElement("To", "");
        }
        // ReplyTo and Confidential are always sent empty.
        builder.addElement("ReplyTo", replyTo);
        builder.addElement("Subject", subjectText);
        builder.addElement("Body", body);
        builder.addElement("MessageType", messageType);
        builder.addElement("ParentMessageID", originalMessageId);
        builder.addElement("Confidential", "");
        // The Viewers value is built from the selected viewers against the full list and the
        // identifiers from the viewers response.
        builder.addElement("Viewers", ViewerUtil.getViewersRequestValue(selectedViewers, viewers, viewerUserWpr, viewerPatientWpr));
        builder.addElement("SubjectID", subjectId);

        if (messageType.equals("14")) {
            // The topic index is reread from the spinner; with a single topic there is no spinner
            // and setupForm has already set selectedTopic to 0.
            if (topicSpinner != null) {
                selectedTopic = topicSpinner.getSelectedIndex();
            }
            // With no topics, TopicID is left out altogether.
            if (topics.size() > 0) {
                if (selectedTopic < 0) {
                    throw new IllegalArgumentException("No selected topic.");
                }
                builder.addElement("TopicID", topics.get(selectedTopic).getId());
            }
            if (!StringUtils.isNullOrWhiteSpace(encMsgInfo)) {
                builder.addElement("EncMsgInfo", encMsgInfo);
            }
        }
    }

    /**
     * Shows the To button, wires both it and (when provider images are enabled) the provider image
     * to open the same picker, reveals the separator and loads the recipients.
     */
    private void setupRecipientSpinner(ProviderSpinnerButton spinner, List<MessageRecipient> recipients){
        spinner.getButton().setVisibility(View.VISIBLE);
        View.OnClickListener clickListener = new SpinnerClickListener(this, spinner);
        spinner.getButton().setOnClickListener(clickListener);
        findViewById(R.id.wp_separator_for_recipient).setVisibility(View.VISIBLE);

        if(ProviderImages.isEnabled()) {
            spinner.getProviderImage().setVisibility(View.VISIBLE);
            spinner.getProviderImage().setOnClickListener(clickListener);
        }

        spinner.setItems(recipients);
    }

    // Checks the form before sending
    private boolean validateMessage(boolean showAlert) {
        // length is the whole body, blurb and quote included; the checks below compare it with
        // originalMessageLength and blurbLength, run in a fixed order, stop at the first failure
        // and show an alert only when showAlert is true.
        int length = messageEdit.getText().length();
        boolean messageBodyCantBeNullOrBlank = false;

        // A recipient must be picked unless there is only one or the message is customer service.
        if (messageType != MessageType.kMessageTypeCustomerService) {
            if (!hasSingleProvider && providerSpinner.getSelectedIndex() < 0) {
                if (showAlert) {
                    showAlert(R.string.wp_compose_alert_recipient);
                }
                return false;
            }
        }
        // With several topics the spinner index is used; with one, setupForm set selectedTopic to
        // 0; with none the check passes.
        if (topicSpinner != null) {
            selectedTopic = topicSpinner.getSelectedIndex();
        }
        if ((messageType == MessageType.kMessageTypeCustomerService) && (topics.size() > 0) && (selectedTopic < 0)) {
            if (showAlert) {
                showAlert(R.string.wp_compose_alert_choosetopic);
            }
            return false;
        }
        // A chosen subject must be selected; a typed subject must not be empty or whitespace only.
        if (!customSubject && subjectSpinner.getSelectedIndex() < 0) {
            if (showAlert) {
                showAlert(R.string.wp_compose_alert_choosesubject);
            }
            return false;
        }
        if (customSubject && subjectEdit.getText().length() == 0) {
            if (showAlert) {
                showAlert(R.string.wp_compose_alert_entersubject);
            }
            return false;
        }

        if (customSubject && StringUtils.isNullOrWhiteSpace(subjectEdit.getText())) {
            if (showAlert) {
                showAlert(R.string.wp_compose_alert_entersubject);
            }
            return false;
        }

        // For a new message originalMessageLength is 0, so this rejects an empty body.
        if (length == originalMessageLength & !isReply) {
            if (showAlert) {
                showAlert(R.string.wp_compose_alert_nomessage);
            }
            return false;
        }

        // A body that is empty or whitespace only fails; for a reply this still looks at the whole
        // text, quote included.
        messageBodyCantBeNullOrBlank = StringUtils.isNullOrWhiteSpace(messageEdit.getText());
        if (messageBodyCantBeNullOrBlank) {
            if (showAlert) {
                showAlert(R.string.wp_compose_alert_messagewhitespace);
            }
            return false;
        }

        // A reply shorter than the quote means part of the quote was deleted.
        if (isReply && length < originalMessageLength) {
            if (showAlert) {
                showAlert(R.string.wp_compose_alert_nomessage);
            }
            return false;
        }

        // For a reply, the typed part plus one character is checked for whitespace only. With a
        // 3-character quote (two newlines and X) and a body of two spaces plus that quote, length
        // is 5, characters 0 to 2 are two spaces and a newline, and the reply is rejected.
        messageBodyCantBeNullOrBlank = isReply && StringUtils.isNullOrWhiteSpace(messageEdit.getText().toString().substring(0, length - originalMessageLength + 1));
        if (messageBodyCantBeNullOrBlank) {
            if (showAlert) {
                showAlert(R.string.wp_compose_alert_messagewhitespace);
            }
            return false;
        }

        // A test-result question whose body is still just the prepended blurb counts as empty:
        // both length and text must equal addedBlurb plus originalMessageText.
        if (length == blurbLength + originalMessageLength && messageEdit.getText().toString().equals(addedBlurb + originalMessageText)) {
            if (showAlert) {
                showAlert(R.string.wp_compose_alert_nomessage);
            }
            return false;
        }

        return true;
    }

        /**
     * Set the the two parts of the message to separate styles
     */
    @SuppressLint("SetTextI18n")
    private void appendOriginalMessage() {
        // First, just append the old message.
        originalMessageText = "\n\n" + originalMessage;
        // originalMessageLength covers the two newlines and the quote, so quoting X gives 3; the
        // length checks, filters, cursor placement and getMessageText all rely on this value.
        originalMessageLength = originalMessageText.length();
        // The quote goes after whatever is already in the box, so a restored draft stays in front
        // of it.
        messageEdit.setText(messageEdit.getText() + originalMessageText);
        Spannable text = messageEdit.getText();
        // The quote color runs from offset 2 to the end; on a fresh reply with an empty body this
        // starts right after the two newlines.
        int startLength = 2;
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(DrawableLoader.getColor(getResources(), R.color.wp_OriginalMessageText));
        text.setSpan(colorSpan, startLength, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Copies a picked file that has no local path, then builds its Attachment. createdAttachment
     * carries the result from onCopied to onComplete; if onCopied never runs it stays null, and
     * addAttachment treats null, as on onError, as a failure.
     */
    private void loadAttachmentFromFile(final PendingAttachment attachment) {
        DeviceUtil.copyToLocal(this, attachment, true, new FileCopyCallback() {
            private Attachment createdAttachment = null;

            @Override
            public void onCopied(PendingAttachment file) {
                createdAttachment = createAttachment(attachment);
            }

            @Override
            public void onError(IOException e) {
                addAttachment(null);
            }

            @Override
            public void onComplete(PendingAttachment file) {
                addAttachment(createdAttachment);
            }
        });
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onDataLoaded() {
        // Narrowing the providers must happen before setupForm, which counts them to choose
        // between a picker and one fixed recipient; the flag is cleared so a later call does not
        // narrow again.
        if (shouldSetProvider) {
            selectMatchingRecipient();
            shouldSetProvider = false;
        }
        // Puts back a restored draft, empty on first load, before any quote or blurb is added.
        messageEdit.setText(messageEdit.getText() + messageText);
        boolean isCustomServiceRequest = messageType == MessageType.kMessageTypeCustomerService;
        // Each mode builds the form and writes its own audit entry. A reply appends the quote
        // before setupForm, so the length filters are built with the quote length.
        if (isReply) {
            // Fill in the field
            appendOriginalMessage();
            setupForm();
            // Logging
            AppLauncher.logAudit(new AuditLogItem(AuditLogItem.LogType.Messaging, AuditLogItem.CommandActionType.Get, "new reply to message"));
        } else if (isTestResultQuestion) {
            setupForm();
            if (isAnyDataLoaded && StringUtils.isNullOrEmpty(messageText)) {
                // The test-result blurb goes in front of the body and counts toward blurbLength in
                // the length checks. A restored draft already holds it.
                messageEdit.setText(addedBlurb + messageEdit.getText());
            }
            AppLauncher.logAudit(new AuditLogItem(AuditLogItem.LogType.MedicalAdviceRequest, AuditLogItem.CommandActionType.Get, "new test result message"));
        } else if(isCustomServiceRequest) {
            setupForm();
            AppLauncher.logAudit(new AuditLogItem(AuditLogItem.LogType.CustomerServiceRequest, AuditLogItem.CommandActionType.Get, "custsvc-form"));
        } else {
            setupForm();
            AppLauncher.logAudit(new AuditLogItem(AuditLogItem.LogType.MedicalAdviceRequest, AuditLogItem.CommandActionType.Get, "medAdvice-form"));
        }

        // Restore the previous selections
        if (!customSubject) {
            // Selections are reapplied only after setupForm has given the spinners their items; on
            // first load the stored indexes are -1.
            subjectSpinner.setSelectedIndex(selectedSubject);
        }
        if (!hasSingleProvider && !isCustomServiceRequest) {
            providerSpinner.setSelectedIndex(selectedProvider);
        }
        if (isCustomServiceRequest && topicSpinner != null) {
            topicSpinner.setSelectedIndex(selectedTopic);
        }
        // restoreFocus may reopen a picker, so it runs after every spinner is filled.
        restoreFocus();
        updateTitle();
        setupAccessibilityFocus();
        // Marks the form as displayed for isDataDisplayed.
        isFormReady = true;
    }

    @Override
    public void writeRequest(OutputStream stream) throws IOException, OutOfMemoryError {
        XmlRequestBuilder builder = new XmlRequestBuilder(Namespace.MyChart_2011_Service);
        builder.setWriter(new OutputStreamWriter(stream, "UTF-8"));
        builder.startDocument();
        builder.startElement("SendMessageWithAttachments");
        fillMessageRequest(builder);
        builder.startElement("Attachments");
        // One 1023-byte buffer is reused for every attachment and passed to writeBase64 together
        // with its size.
        byte[] buffer = new byte[1023];
        for (int i = 0; i < attachments.size(); i++) {
            Attachment attachment = attachments.get(i);
            builder.startElement("Attachment");
            builder.startElement("Base64Data");
            builder.writeBase64(getContentResolver(), 1023, buffer, attachment);
            builder.endElement("Base64Data");
            builder.addElement("FileType", attachment.getExtension());
            // A blank label is replaced by defaultAttachmentLabel, which numbers attachments
            // within their type.
            builder.addElement("Label", StringUtils.isNullOrWhiteSpace(attachment.getLabel()) ? defaultAttachmentLabel(i) : attachment.getLabel());
            builder.endElement("Attachment");
        }
        builder.endElement("Attachments");
        builder.addElement("IsExternal", Boolean.toString(organization.isExternal()));
        builder.addElement("OrgID", organization.getOrganizationId());
        builder.endElement("SendMessageWithAttachments");
        builder.endDocument();
        builder.flush();
    }

    /**
     * Shows and wires a string spinner. For the subject spinner, focus changes and item picks
     * refresh the title so it shows the chosen subject.
     */
    private void setupSpinner(SpinnerButton spinner, List<String> data, boolean isSubject) {
        spinner.getButton().setVisibility(View.VISIBLE);
        spinner.getButton().setOnClickListener(new SpinnerClickListener(this, spinner));

        if (isSubject) {
            spinner.getButton().setOnFocusChangeListener((v, hasFocus) -> updateTitle());
            spinner.setOnItemSelectedListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateTitle();
                }
            });
        }

        spinner.setItems(data);
    }

    /**
     * Removes the current attachment and shifts the thumbnails. Slots from that index to the new
     * size are redrawn, so the slot at the new size becomes the add slot; the last view is removed
     * only if an add slot existed before. Limit 3 with 2 attachments has 3 views: removing one
     * leaves 1, redraws slots 0 and 1, and since 2 is below 3 drops view 2. With 3 of 3 there was
     * no add slot, so all 3 views stay and slot 2 becomes the add slot.
     */
    private void removeAttachment() {
        // Remove from the collection
        attachments.remove(currentAttachmentIndex);

        // Now update all the thumbnails from the position and on
        for (int i = currentAttachmentIndex; i <= attachments.size(); i++) {
            updateAttachmentThumbnail(i);
        }

        // And remove the last view
        if (attachments.size() + 1 < attachmentSettings.getMaxAttachments()) {
            attachmentList.removeViewAt(attachments.size() + 1);
        }

        updateAttachmentLabel();
    }

    /**
     * Shows the recipient spinner for the ComposeActivity.
     */
    private void showRecipientSpinner() {
        // Replaces providerSpinner with a provider spinner over toButton and providerImage.
        // setupForm casts providerSpinner to ProviderSpinnerButton, so every medical advice loader
        // calls this before onDataLoaded.
        toParent.setVisibility(View.VISIBLE);
        providerSpinner = new ProviderSpinnerButton(toButton, R.string.wp_compose_tospinnerprompt, providerImage);
    }

    /**
     * Builds the form from the loaded data: length filters, the typed or chosen subject, topics or
     * recipients, and the attachment strip. onDataLoaded calls it after the data fields are set.
     */
    private void setupForm() {
        boolean isCustomServiceRequest = messageType == MessageType.kMessageTypeCustomerService;

        // Length may be at most 5000 plus the length of the quoted original message
        String maxLength = Integer.toString(5000);
        // A reply may hold 5000 typed characters plus the quote, so a 300-character quote gives a
        // 5300 limit; a new message allows 5000 plus the blurb. maxLength is only the number shown
        // in the limit message.
        if (originalMessageLength > 0) {
            messageEdit.setFilters(new InputFilter[]{
                    new MaxLengthMessageFilter(this, originalMessageLength + 5000, getString(R.string.wp_compose_maxmessagelength, maxLength)),
                    new OriginalMessageFilter(originalMessageLength - 1),
                    new CharacterSetInputFilter(this)
            });
        } else {
            int maxLen = blurbLength + 5000;
            messageEdit.setFilters(new InputFilter[]{
                    new MaxLengthMessageFilter(this, maxLen, getString(R.string.wp_compose_maxmessagelength, maxLength)),
                    new CharacterSetInputFilter(this)
            });
        }

        // Always hide loading, even if we failed to load any info
        settingLoading.setVisibility(View.GONE);
        parentLayout.setVisibility(View.VISIBLE);

        // Every edit in the message box now records user activity.
        bindTextWatcher(messageEdit, false);

        // Fall back to a typed subject when there is no subject list
        if (subjects == null || subjects.isEmpty()|| isCustomServiceRequest) {
            // A typed subject of up to 100 characters is used when there is no subject list, and
            // always for customer service; the spinner button is hidden and the saved subjectText
            // is copied in.
            customSubject = true;
            subjectSpinner.getButton().setVisibility(View.GONE);
            String maxChars = Integer.toString(100);
            subjectEdit.setFilters(new InputFilter[]{
                    new MaxLengthMessageFilter(this, 100, getString(R.string.wp_compose_maxsubjectlength, maxChars)),
                    new CharacterSetInputFilter(this)
            });
            subjectEdit.setText(subjectText);
            subjectEdit.setVisibility(View.VISIBLE);
            // Let the bindTextWatcher method know to listen for changes to update the title to custom sub
            bindTextWatcher(subjectEdit, true);
        } else {
            // The spinner gets the category names in list order, so its index also indexes
            // subjects.
            setupSpinner(subjectSpinner, AppLauncher.getCategoryNames(subjects), true);
        }

        // If the type of messages isn't MA, the user can choose topics which applies to CS messages.
        if (isCustomServiceRequest) {
            // Several topics get a picker; one topic is shown as fixed text and preselected as
            // index 0; with none, nothing topic-related is shown and no TopicID is sent.
            if (topics.size() > 1) {
                setupTopicSpinner(topicSpinner, topics);
                // Show separator
                findViewById(R.id.wp_separator_for_topic).setVisibility(View.VISIBLE);
            } else if (topics.size() == 1) {
                topicText.setText(topics.get(0).getName());
                // Use the only topic
                selectedTopic = 0;
                // Show separator
                findViewById(R.id.wp_separator_for_topic).setVisibility(View.VISIBLE);
            }
        } else {
            // Several recipients are prepared for display and go into the picker. One recipient is
            // shown as fixed text, with its image when enabled, and sets hasSingleProvider, which
            // validation and the To element use. With none, an alert says no provider can be
            // chosen.
            if (providers.size() > 1) {
                for (MessageRecipient recipient : providers) {
                    recipient.prepareForDisplay(this);
                }

                setupRecipientSpinner((ProviderSpinnerButton) providerSpinner, providers);
            } else if (providers.size() == 1) {
                MessageRecipient recipient = providers.get(0);
                toText.setVisibility(View.VISIBLE);
                toText.setText(recipient.getDisplayName(this));
                if (ProviderImages.isEnabled()) {
                    providerImage.setVisibility(View.VISIBLE);
                    providerImage.setProvider(recipient, recipient.getDisplayName(this));
                } else {
                    providerImage.setVisibility(View.GONE);
                }
                hasSingleProvider = true;
            } else {
                showAlert(R.string.wp_compose_alert_noselectableprovider_message, R.string.wp_compose_alert_noselectableprovider_title, false);
            }
        }

        // The strip gets one thumbnail per attachment plus an add slot, capped at the limit: a
        // limit of 3 with 1 attachment gives 2 views, and with 3 attachments it gives 3 views and
        // no add slot.
        if (allowAttachments) {
            createAttachmentDialogs();
            // Existing views are removed first so a rebuild does not duplicate thumbnails.
            attachmentList.removeAllViews();
            int thumbnailCount = Math.min(attachmentSettings.getMaxAttachments(), attachments.size() + 1);
            for (int i = 0; i < thumbnailCount; i++) {
                addAttachmentThumbnail();
            }
            attachmentScrollView.setOnScrollChangedListener((l, t, oldl, oldt) -> ComposeActivity.this.updateScrollArrows());

            updateAttachmentLabel();
            attachmentGroup.setVisibility(View.VISIBLE);
            findViewById(R.id.wp_separator_for_attachement).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the topic spinner for the ComposeActivity.
     */
    private void showTopicSpinner() {
        // Shows the topic row and creates topicSpinner over its text view; setupForm fills it only
        // when there are at least two topics.
        topicParent.setVisibility(View.VISIBLE);
        topicSpinner = new SpinnerButton<>(topicText, R.string.wp_message_topics);
    }

    private void sendMessage() {
        // Nothing is sent unless validation passes, and its alert explains what is missing.
        if (!validateMessage(true)) {
            return;
        }

        // A failed request and a response without >true</ are both logged as failed sends under
        // the message's type, and a reply then cannot be sent again through canSendReply.
        // sendFailed records which case happened and decides the text in showSendError.
        CustomAsyncTask<String> task = new CustomAsyncTask<>(this, getString(R.string.wp_compose_sending), new ResultCallback<String>() {
            @Override
            public void onFailure(ServerError e) {
                if (messageType == MessageType.kMessageTypeCustomerService) {
                    AppLauncher.logAudit(new AuditLogItem(AuditLogItem.LogType.CustomerServiceRequest, AuditLogItem.CommandActionType.Put, "failed sending a message"));
                } else {
                    AppLauncher.logAudit(new AuditLogItem(AuditLogItem.LogType.MedicalAdviceRequest, AuditLogItem.CommandActionType.Put, "failed sending a message"));
                }
                if (isReply) {
                    canSendReply = false;
                }
                sendFailed = true;
                showSendError();
            }

            @Override
            public void onSuccess(String result) {
                // Success means the response text contains >true</ anywhere; a null response
                // counts as failure.
                if (StringUtil.nullToEmpty(result).contains(">true</")) {
                    AlertDialogHelper.showAlert(ComposeActivity.this, R.string.wp_compose_title_messagesent, R.string.wp_compose_alert_messagesent, R.string.wp_compose_alert_messagesent_ok, new AlertDialogHelper.DismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Once the confirmation is dismissed, a local broadcast announces the
                            // sent message and the screen closes.
                            LocalBroadcastManager.getInstance(ComposeActivity.this).sendBroadcast(new Intent("epic.mychart.android.library.messages.ComposeActivity#MESSAGE_SENT"));
                            finish();
                        }

                        @Override
                        public void onButtonClick(DialogInterface dialog, int button) {
                        }
                    });
                } else {
                    if (messageType == MessageType.kMessageTypeCustomerService) {
                        AppLauncher.logAudit(new AuditLogItem(AuditLogItem.LogType.CustomerServiceRequest, AuditLogItem.CommandActionType.Put, "failed sending a message"));
                    } else {
                        AppLauncher.logAudit(new AuditLogItem(AuditLogItem.LogType.MedicalAdviceRequest, AuditLogItem.CommandActionType.Put, "failed sending a message"));
                    }
                    if (isReply) {
                        canSendReply = false;
                    }
                    sendFailed = false;
                    showSendError();
                }
            }
        });

        // With attachments, the request is streamed through writeRequest under the 2011 namespace;
        // without them, the whole SendMessage document is built in memory and sent under the 2010
        // namespace.
        boolean hasAttachments = attachments.size() > 0;
        if (hasAttachments) {
            Namespace namespace = Namespace.MyChart_2011_Service;
            task.setNamespace(namespace);
            task.executeStreaming("sendMessageWithAttachments", this, SessionStore.getLocalUserIndex());
        } else {
            try {
                Namespace namespace2 = Namespace.MyChart_2010_Service;
                XmlRequestBuilder builder = new XmlRequestBuilder(namespace2);
                builder.startDocument();
                builder.startElement("SendMessage");

                fillMessageRequest(builder);
                builder.addElement("IsExternal", Boolean.toString(organization.isExternal()));
                builder.addElement("OrgID", organization.getOrganizationId());
                builder.endElement("SendMessage");
                builder.endDocument();
                // The finished XML string is handed to the task as the request body.
                String request = builder.toString();
                task.executeRequest("SendMessage", request, SessionStore.getLocalUserIndex());
            } catch (Exception e) {
                // Any exception while building the request, such as the missing-topic error from
                // fillMessageRequest, is shown as a failed send.
                if (isReply) {
                    canSendReply = false;
                }
                sendFailed = true;
                showSendError();
            }
        }
    }

    /**
     * Sets up the Topic Dropdown in response to settings being loaded
     *
     * @param spinner The spinner
     * @param topics  The list of topics, if available
     */
    private void setupTopicSpinner(SpinnerButton<CustomerServiceTopic> spinner, List<CustomerServiceTopic> topics) {
        // Same wiring as the other spinners, without a title hook.
        spinner.getButton().setVisibility(View.VISIBLE);
        View.OnClickListener clickListener = new SpinnerClickListener(this, spinner);
        spinner.getButton().setOnClickListener(clickListener);
        spinner.setItems(topics);
    }

    /**
     * Sets the selected recipient to the "To" object that was passed in.
     */
    private void selectMatchingRecipient() {
        // First tries an exact match between the passed recipient's id and each provider id; a
        // match becomes the only provider and borrows the passed organization if it has none.
        // Otherwise the first provider that matches() accepts is kept alone. If neither finds one,
        // the full list stays and a picker is shown.
        for (MessageRecipient tempRecipient : providers) {
            if (replyRecipient.getId().equals(tempRecipient.getProviderId())) {
                if (tempRecipient.getOrganization() == null) {
                    tempRecipient.setOrganization(replyRecipient.getOrganization());
                }
                providers.clear();
                providers.add(tempRecipient);
                return;
            }
        }

        for (MessageRecipient tempRecipient : providers) {
            if (replyRecipient.matches(tempRecipient)) {
                providers.clear();
                providers.add(tempRecipient);
                break;
            }
        }

    }

    @Override
    public void onViewersSelected(ArrayList<MessageViewer> viewers) {
        // ViewerFragment passes the final choice, which replaces selectedViewers and is what the
        // send request uses.
        selectedViewers = viewers;
        viewerLabel.setText(MessageFormatter.getViewerListText(this, viewers));
    }

    @Override
    public void finish() {
        // The refresh broadcast is sent before finishing when the caller asked for it in the
        // extras.
        if (shouldRefreshWebview) {
            Intent intent = new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        super.finish();
    }

    /**
     * Hides the viewer row when no viewer may be shown; otherwise shows it with the selected
     * names, and a tap opens ViewerFragment with the displayed and selected lists, retained across
     * recreation.
     */
    private void updateViewerList() {
        if (displayedViewers.size() == 0) {
            viewerParent.setVisibility(View.GONE);
        } else {
            viewerParent.setVisibility(View.VISIBLE);
            findViewById(R.id.wp_separator_for_viewers).setVisibility(View.VISIBLE);
            viewerLabel.setText(MessageFormatter.getViewerListText(this, selectedViewers));
                viewerLabel.setOnClickListener(view -> {
                    ViewerFragment dialog = ViewerFragment.newInstance(displayedViewers, selectedViewers, confidentialitySetting);
                    dialog.setRetainInstance(true);
                    dialog.show(getSupportFragmentManager(), "messages.ViewerFragment");
                });
        }
    }

    /**
     * Puts the primary list separator between items and none after the last: jpg and png become
     * jpg, separator, png. An empty list gives an empty string.
     */
    private String joinList(List<String> list) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0, size = list.size(); i < size; i++) {
            builder.append(list.get(i));
            if (i != size - 1) {
                builder.append(CustomStrings.getString(this, CustomStrings.StringType.LIST_SEPARATOR_PRIMARY));
            }
        }

        return builder.toString();
    }

    /**
     * Offers only what the settings allow: picking images or videos, and taking them only when
     * capture is allowed too. Photos only with capture allowed gives ImageChooser and ImageTaker.
     */
    private void chooseAttachmentFile() {
        Set<FileChooserType> fileChooserTypes = new HashSet<>();
        if (allowPhotos) {
            fileChooserTypes.add(FileChooserType.ImageChooser);
            if (allowCapture) {
                fileChooserTypes.add(FileChooserType.ImageTaker);
            }
        }
        if (allowVideos) {
            fileChooserTypes.add(FileChooserType.VideoChooser);
            if (allowCapture) {
                fileChooserTypes.add(FileChooserType.VideoTaker);
            }
        }
        FileUtil.showFileChooserTypeSelection(this, fileChooserTypes);
    }

    /**
     * onActivityResultReceived calls this on a background thread when the file already has a local
     * path.
     */
    private Attachment createAttachment(PendingAttachment attachment) {
        return new Attachment(this, attachment);
    }

    /**
     * While loading, the strip is hidden and the loading text shown; addAttachment turns this off
     * on success and on failure.
     */
    private void setAttachmentLoading(boolean isLoading) {
        attachmentGroup.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        attachmentLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Title used when there is no subject to show: the customer service title, or for every other
     * type the medical advice title.
     */
    private String getTitleForType(MessageType type) {
        if (type == MessageType.kMessageTypeCustomerService) {
            return CustomStrings.getString(this, CustomStrings.StringType.CUST_SVC_TITLE);
        } else {
            return CustomStrings.getString(this, CustomStrings.StringType.MED_ADVICE_TITLE);
        }
    }

    // For sending problems
    private void showSendError() {
        // A reply that the server did not accept gets the no-reply text and, on dismiss, a
        // cancelled result with an extra asking the caller to disable replying. Every other case
        // gets the generic sending error. sendFailed starts false, so pressing send on a reply
        // before data loads also shows the no-reply text.
        int textId = 0;
        AlertDialogHelper.DismissListener listener = null;
        if (isReply && !sendFailed) {
            textId = R.string.wp_compose_sendingnoreply;
            listener = new AlertDialogHelper.DismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    Intent intent = new Intent();
                    intent.putExtra("epic.mychart.android.library.messages.MessageFragment#ExtraShouldDisableReply", true);
                    setResult(RESULT_CANCELED, intent);
                }

                @Override
                public void onButtonClick(DialogInterface dialog, int button) {
                }
            };
        } else {
            textId = R.string.wp_compose_sendingerror;
        }
        AlertDialogHelper.showAlert(this, 0, textId, 0, listener);
    }

    /**
     * Loads topics for a customer service message. On success it fills topics, shows the topic row
     * (with a picker for several), marks data loaded and builds the form; a response that does not
     * parse is reported as a server error.
     */
    private void loadCustomerServiceSettings() {
        CustomAsyncTask<String> task = new CustomAsyncTask<String>(new ResultCallback<String>() {
            @Override
            public void onFailure(ServerError error) {
                handleServerError(error,true);
            }

            @Override
            public void onSuccess(String result) {
                CustomerServiceSettingsResponse response = XmlParserUtil.parse(result, "CustomerServiceSettings", CustomerServiceSettingsResponse.class);
                if (response == null) {
                    handleServerError(new ServerError(new Exception("Failed to get customer service settings")), true);
                    return;
                }
                AttachmentSettings attachmentSettings = null;
                // With the customer service type, applyAttachmentSettings leaves allowAttachments
                // false whatever settings it is given.
                applyAttachmentSettings(attachmentSettings);
                topics = response.getTopics();

                // Update topic UI
                if (topics.size() == 1) {
                    topicParent.setVisibility(View.VISIBLE);
                } else if (topics.size() > 1) {
                    showTopicSpinner();
                }
                isAnyDataLoaded = true;
                onDataLoaded();
            }
        });

        try {
            XmlRequestBuilder requestBuilder = new XmlRequestBuilder(Namespace.MyChart_2019_Service);
            requestBuilder.startDocument();
            requestBuilder.startElement("GetCustomerServiceSettingsRequest");
            requestBuilder.addElement("EncMsgInfo", encMsgInfo);
            // IsExternal and OrgID are added only for an external organization.
            if (organization.isExternal()) {
                requestBuilder.addElement("IsExternal", String.valueOf(organization.isExternal()));
                requestBuilder.addElement("OrgID", organization.getOrganizationId());
            }
            requestBuilder.endElement("GetCustomerServiceSettingsRequest");
            requestBuilder.endDocument();
            String request = requestBuilder.toString();

            task.setNamespace(Namespace.MyChart_2019_Service);
            task.executeRequest("GetCustomerServiceSettings", request, SessionStore.getLocalUserIndex());
        } catch (Exception e) {
            handleServerError(new ServerError(e), true);
        }
    }

    /**
     * Update the attachment image label, so that it shows the number of attachments.
     */
    private void updateAttachmentLabel() {
        // Update visibility of the "drag horizontal" connector label
        if (attachments.size() < attachmentSettings.getMaxAttachments()) {
            // The hint label shows while more attachments fit and hides at the limit.
            attachmentScrollLabel.setVisibility(View.VISIBLE);
        } else {
            attachmentScrollLabel.setVisibility(View.GONE);
        }

        // Set up the text of the last part
        String attachmentCountStr = Integer.toString(attachmentSettings.getMaxAttachments() - attachments.size());
        // The remaining count is the limit minus the attachments: a limit of 3 with 1 attachment
        // gives 2.
        String attachmentEndStr = String.format(getString(R.string.wp_attach_hintend), attachmentCountStr);

        // Add coloring for the start part if this is the only one
        if (attachments.size() == 0) {
            // With no attachments, the attach start text goes in front and gets the theme's
            // primary text color; the label is set as SPANNABLE so a span can be added to its own
            // text.
            String attachmentStartStr = getString(R.string.wp_attach_hintstart);
            attachmentScrollLabel.setText(String.format("%1$s %2$s", attachmentStartStr, attachmentEndStr), TextView.BufferType.SPANNABLE);
            Spannable attachmentText = (Spannable) attachmentScrollLabel.getText();
            attachmentText.setSpan(new ForegroundColorSpan(UiUtil.getColorFromAttribute(this, android.R.attr.textColorPrimary)), 0, attachmentStartStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            attachmentScrollLabel.setText(attachmentText);
        } else {
            // Just set it plain
            attachmentScrollLabel.setText(attachmentEndStr);
        }

        // Posted so the arrows are measured after the strip has laid out the new thumbnails.
        attachmentScrollView.post(() -> updateScrollArrows());
    }

    /**
     * Default attachment label
     */
    private String defaultAttachmentLabel(int attachmentIndex) {
        // Numbers an attachment within its type by counting earlier ones of the same type: for
        // image, video, image, index 2 gets 2 and index 1 gets 1. A type other than image, video
        // or PDF gets an empty label.
        AttachmentType attachmentType = attachments.get(attachmentIndex).getAttachmentType();
        int attachmentTypeIndex = 1;
        for (int i = 0; i < attachmentIndex; i++) {
            if (attachments.get(i).getAttachmentType() == attachmentType) {
                attachmentTypeIndex++;
            }
        }

        switch (attachmentType) {
            case IMAGE:
                return getString(R.string.wp_attach_image, attachmentTypeIndex);
            case VIDEO:
                return getString(R.string.wp_attach_video, attachmentTypeIndex);
            case PDF:
                return getString(R.string.wp_attach_pdf, attachmentTypeIndex);
            default:
                return "";
        }
    }

    /**
     * Extras for a medical advice message with a preset subject; fromActivity 4 sends loadData
     * down the subject-only path.
     */
    public static Intent putSubjectExtras(Intent intent, String subject, int fromActivity) {
        intent.putExtra("extras_messagetype", MessageType.kMessageTypeMedicalAdvice.toString());
        intent.putExtra("extras_subject", subject);
        intent.putExtra("fromActivity", fromActivity);
        return intent;
    }

    /**
     * Wraps the provider in a one-element providers list and sets fromActivity 3, so loadData
     * selects it once recipients load; a null provider leaves the intent unchanged.
     */
    public static Intent putProviderExtras(Intent intent, IMessagingComponentAPI.IMessageProvider provider) {
        if (provider != null) {
            MessageRecipient recipient = new MessageRecipient(provider);
            ArrayList<MessageRecipient> list = new ArrayList<>(1);
            list.add(recipient);
            intent.putParcelableArrayListExtra("extras_providers", list);
            intent.putExtra("extras_messagetype", MessageType.kMessageTypeMedicalAdvice.toString());
            intent.putExtra("fromActivity", 3);
            intent.putExtra("extras_msgOrganization", new OrganizationInfo(provider.getPEOrganizationForMessage()));
        }
        return intent;
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, ComposeActivity.class);
    }

    public static Intent newProviderIntent(Context context, IMessagingComponentAPI.IMessageProvider provider) {
        Intent intent = newIntentForType(context, MessageType.kMessageTypeMedicalAdvice);
        putProviderExtras(intent, provider);
        return intent;
    }

    /**
     * Stores the type by its enum name, which readMessageTypeExtra turns back with valueOf.
     */
    public static Intent newIntentForType(Context context, MessageType type) {
        Intent intent = newIntent(context);
        intent.putExtra("extras_messagetype", type.toString());
        return intent;
    }

    public static Intent newIntentForOrganization(Context context, MessageType type, OrganizationInfo organization) {
        Intent intent = newIntent(context);
        intent.putExtra("extras_msgOrganization", organization);
        intent.putExtra("extras_messagetype", type.toString());
        return intent;
    }

    /**
     * Builds a test-result question: subject from the test name, body by result date, and
     * fromActivity 2 so the body becomes the blurb. No formatted date gives the no-date text, a
     * date-only result the date text, anything else date and time. Providers go in only when
     * present, the organization only with H2G actions enabled.
     */
    public static Intent newTestResultIntent(Context context, TestResultDetail detail) {
        Intent intent = newIntentForType(context, MessageType.kMessageTypeMedicalAdvice);
        ArrayList<MessageRecipient> providers;
        if (detail.getMessagingInfo() != null) {
            providers = detail.getMessagingInfo().getRecipients();
        } else {
            providers = null;
        }
        String name = detail.getName();
        String dateText = DateUtil.formatDate(context, detail.getResultDate());
        String subject = String.format(context.getString(R.string.wp_testdetail_composesubject), name);
        String body;
        if (dateText.length() == 0) {
            body = context.getString(R.string.wp_testdetail_composebodynodate, name);
        } else if (detail.isDateOnly()) {
            body = context.getString(R.string.wp_testdetail_composebodydateonly, name, dateText);
        } else {
            String timeText = DateUtil.formatDate(context, detail.getResultDate(), DateUtil.DateFormatType.TIME);
            body = context.getString(R.string.wp_testdetail_composebody, detail.getName(), dateText, timeText);
        }
        if (providers != null) {
            intent.putParcelableArrayListExtra("extras_providers", providers);
        }
        intent.putExtra("fromActivity", 2);
        intent.putExtra("extras_body", body);
        intent.putExtra("extras_subject", subject);
        if (SessionStore.isH2GActionsEnabled()) {
            intent.putExtra("extras_msgOrganization", detail.getOrganization());
        }
        return intent;
    }

    /**
     * Customer service intent carrying the info string that loadData reads when no fromActivity
     * mode matches.
     */
    public static Intent newCustomerServiceIntent(Context context, String encMsgInfo) {
        Intent intent = newIntentForType(context, MessageType.kMessageTypeCustomerService);
        intent.putExtra("extras_encmsginfo", encMsgInfo);
        return intent;
    }

    /**
     * Creates a new context with English configuration
     *
     * @return Context with the English localization
     */
    private Context createEnglishContext() {
        // Sets English on the current configuration and builds a context from it, so strings taken
        // from that context resolve in English.
        Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(Locale.ENGLISH);
        return createConfigurationContext(configuration);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_msg_compose;
    }

    @Override
    public void loadData() {
        // Deep link parameters are copied into the extras first, so the bundle read next sees
        // them.
        readDeepLinkParameters();
        Bundle bundle = getIntent().getExtras();

        // Get the organization info if H2G is enabled
        if (SessionStore.isH2GActionsEnabled()) {
            // With H2G actions enabled the organization is reread from the extras, and a missing
            // one becomes a non-external OrganizationInfo.
            if (bundle != null) {
                organization = bundle.getParcelable("extras_msgOrganization");
            }
            if (organization == null) {
                organization = new OrganizationInfo(false);
            }
        }

        // If reply
        if (bundle != null && bundle.getInt("fromActivity") == 1) {
            // fromActivity 1 is a reply: providers, subject, quote, viewers and the original's
            // type come from the extras, and reply settings are loaded.
            isReply = true;

            // Get every extra we need
            providers = bundle.getParcelableArrayList("extras_providers");
            String originalSubject = bundle.getString("extras_subject");
            // The prefix is never doubled: with prefix P, Lab becomes P Lab while P Lab stays as
            // it is. A missing subject uses the no-subject text.
            originalSubject = StringUtils.isNullOrEmpty(originalSubject) ? getString(R.string.wp_messages_no_subject) : originalSubject;
            String replyPrefix = LocaleUtil.shouldUseEnglish() ? createEnglishContext().getString(R.string.wp_compose_replysubject) : getString(R.string.wp_compose_replysubject);
            if (!originalSubject.startsWith(replyPrefix)) {
                subjectText = replyPrefix + " " + originalSubject;
            } else {
                subjectText = originalSubject;
            }

            // Save the replied message's properties
            originalMessageId = bundle.getString("extras_original");
            originalMessage = buildOriginalMessageText(bundle);
            originalMessageType = Message.MessageType.getEnum(bundle.getInt("extras_original_message_type"));
            originalAllowsAttachments = bundle.getBoolean("extras_allow_attachments");

            String wpr = bundle.getString("extras_viewers_userwpr");
            String patientWpr = bundle.getString("extras_viewers_patientwpr");
            viewers = bundle.getParcelableArrayList("extras_viewers");
            // Viewers from the extras are prepared with the two identifiers; a non-empty list here
            // is kept when the viewers response arrives.
            viewers = GetMessageViewersResponse.prepareViewers(viewers, wpr, patientWpr);

            // Load our other settings
            loadReplySettings();
        } else if (bundle != null && bundle.getInt("fromActivity") == 2) {
            // fromActivity 2 is a test-result question; the extras body becomes addedBlurb, and a
            // missing body gives an empty blurb of length 0.
            isTestResultQuestion = true;

            providers = bundle.getParcelableArrayList("extras_providers");
            subjectText = bundle.getString("extras_subject");
            addedBlurb = bundle.getString("extras_body");
            addedBlurb = addedBlurb != null ? addedBlurb : "";
            blurbLength = addedBlurb != null ? addedBlurb.length() : 0;

            loadMedicalAdviceRecipients();

        } else if (bundle != null && bundle.getInt("fromActivity") == 3) {
            // fromActivity 3 writes to the first provider in the extras, which takes the current
            // organization and is matched in onDataLoaded.
            isMedAdviceRequest = true;
            shouldSetProvider = true;
            providers = bundle.getParcelableArrayList("extras_providers");

            if (providers != null && !providers.isEmpty()) {
                replyRecipient = providers.get(0);

                if (replyRecipient != null) {
                    replyRecipient.setOrganization(organization);
                }
            }

            loadMedicalAdviceRecipients();

        } else if (bundle != null && bundle.getInt("fromActivity") == 4) {
            // fromActivity 4 presets only the subject; the V2 loader loads no subject list, so
            // setupForm falls back to a typed subject.
            subjectText = bundle.getString("extras_subject");

            loadMedicalAdviceRecipientsV2();

        } else if (messageType == MessageType.kMessageTypeCustomerService) {
            // Customer service is chosen by the message type read in bindViews, not by
            // fromActivity; the info string defaults to empty.
            if (bundle != null) {
                encMsgInfo = bundle.getString("extras_encmsginfo", "");
            }

            loadCustomerServiceSettings();
        } else {
            // Anything else is a plain medical advice message.
            loadMedicalAdviceRecipients();
        }

        // Viewers load alongside the settings request, and only when the feature is available.
        if (SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.MESSAGE_VIEWERS)) {
            loadMessageViewers();
        }


        shouldRefreshWebview = bundle != null && bundle.getBoolean("extras_msgShouldRefreshWebview");

        // The banner uses the organization as resolved above.
        showExternalOrganization();
    }

    @Override
    protected boolean isDataDisplayed() {
        return isFormReady;
    }

    @Override
    protected boolean isDataLoaded() {
        return isAnyDataLoaded;
    }

    @Override
    protected Object getRetainedState() {
        // No retained object is used; saveState and restoreState carry the form instead.
        return null;
    }

    @Override
    protected boolean restoreRetainedState(Object parcelState) {
        return false;
    }

    /**
     * Parcel to save the fragment's information
     */
    @Override
    protected void saveState(Bundle parcel) {
        // Spinner indexes fall back to -1 when a spinner was never created; the topic falls back
        // to selectedTopic, which is 0 for a single fixed topic.
        parcel.putInt("PARCEL_SELECTEDPROVIDER", providerSpinner != null ? providerSpinner.getSelectedIndex() : -1);
        parcel.putInt("PARCEL_SELECTEDTOPIC", topicSpinner != null ? topicSpinner.getSelectedIndex() : selectedTopic);
        parcel.putBoolean("PARCEL_CUSTOMSUBJECT", customSubject);
        parcel.putBoolean("PARCEL_ALLOW_ATTACHMENTS", allowAttachments);
        parcel.putInt("PARCEL_SELECTEDSUBJECT", subjectSpinner != null ? subjectSpinner.getSelectedIndex() : -1);
        parcel.putString("PARCEL_ORIGINALMESSAGE", originalMessage);
        // Only typed text is saved; the quote is rebuilt from the saved original and the blurb
        // travels separately.
        parcel.putString("PARCEL_MESSAGE", getMessageText());
        parcel.putString("PARCEL_SUBJECT", subjectEdit != null ? subjectEdit.getText().toString() : "");
        parcel.putString("PARCEL_ORIGINALID", originalMessageId);
        // A null original type is saved as the reply type.
        parcel.putInt("PARCEL_ORIGINALMESSAGETYPE", originalMessageType == null ? MessageType.kMessageTypeReply.getValue() : originalMessageType.getValue());
        parcel.putBoolean("PARCEL_ORIGINALMESSAGEALLOWSREPLYATTACHMENTS", originalAllowsAttachments);
        parcel.putInt("PARCEL_MESSAGETYPE", messageType.getValue());
        parcel.putString("PARCEL_MESSAGEINFO", encMsgInfo);
        parcel.putBoolean("PARCEL_ISMSGREPLY", isReply);
        parcel.putBoolean("PARCEL_ISRESULTQUESTION", isTestResultQuestion);
        parcel.putBoolean("PARCEL_ISMEDADVICEREQUEST", isMedAdviceRequest);
        parcel.putString("PARCEL_ADDEDBLURB", addedBlurb);
        parcel.putInt("PARCEL_BLURBLENGTH", blurbLength);
        parcel.putInt("PARCEL_CURRENTATTACHMENT", currentAttachmentIndex);
        // The loaded lists and attachment settings are saved so the form can be rebuilt after
        // recreation.
        parcel.putParcelableArrayList(".messages.ComposeActivity#providers", providers);
        parcel.putParcelableArrayList(".messages.ComposeActivity#subjects", subjects);
        parcel.putParcelableArrayList(".messages.ComposeActivity#topics", topics);
        parcel.putParcelableArrayList(".messages.ComposeActivity#attachments", attachments);
        parcel.putBoolean(".messages.ComposeActivity#allowCapture", allowCapture);
        parcel.putBoolean(".messages.ComposeActivity#allowPhotos", allowPhotos);
        parcel.putBoolean(".messages.ComposeActivity#allowVideos", allowVideos);
        parcel.putParcelable(".messages.ComposeActivity#attachmentSettings", attachmentSettings);

        // Determine which view may have focus currently, if any
        FocusOn focusedOn = FocusOn.Nothing;
        // Open pickers are checked before text focus in a fixed order and the first match wins;
        // restoreFocus later reopens or refocuses it.
        if (subjectSpinner.isDialogShowing()) {
            focusedOn = FocusOn.SubjectSelection;
        } else if (providerSpinner != null && providerSpinner.isDialogShowing()) {
            focusedOn = FocusOn.ProviderSelection;
        } else if (subjectEdit.hasFocus()) {
            focusedOn = FocusOn.SubjectBox;
        } else if (messageEdit.hasFocus()) {
            focusedOn = FocusOn.MessageBox;
        } else if (viewerLabel.hasFocus()) {
            focusedOn = FocusOn.ViewerBox;
        } else if (topicSpinner != null && topicSpinner.isDialogShowing()) {
            focusedOn = FocusOn.RegardingBox;
        }
        parcel.putString(".messages.ComposeActivity#initialFocus", focusedOn.name());

        // The camera target URI is kept in shared preferences and in tempImageFiles. Saving the
        // file here lets onActivityResultReceived find the capture after the activity is recreated.
        String savedUri = SharedPrefs.getString("imageUri", "");
        // Only a capture still pending, with a key in preferences and a file in the map, is saved.
        if (!StringUtils.isNullOrWhiteSpace(savedUri)) {
            ExternalFile file = tempImageFiles.get(savedUri);
            if (file != null) {
                parcel.putString(".messages.ComposeActivity#tempImageKey", savedUri);
                parcel.putParcelable(".messages.ComposeActivity#tempImageFilePath", file);
            }
        }
    }

    @Override
    protected void onActivityResultReceived(int requestCode, int resultCode, Intent imgReturnIntent) {
        // The request code is the chooser type's value given to startActivityForResult; unknown
        // codes and results other than OK are ignored.
        FileChooserType chooserType = FileChooserType.fromValue(requestCode);
        if (chooserType == null || resultCode != RESULT_OK) {
            return;
        }

        ExternalFile tempFile = null;
        // A camera photo is looked up by the URI saved in preferences, which is then cleared;
        // pickers return the file URI in the result intent.
        if (chooserType == FileChooserType.ImageTaker) {
            String savedImageUri = SharedPrefs.getString("imageUri", "");
            if (!StringUtils.isNullOrEmpty(savedImageUri)) {
                tempFile = tempImageFiles.get(savedImageUri);
                SharedPrefs.remove("imageUri");
            }
        } else if (imgReturnIntent != null) {
            Uri returnUri = imgReturnIntent.getData();
            tempFile = ExternalFile.fromUri(this, ExternalFile.FileType.TEMPORARY, returnUri);
        }

        // A missing or non-existent file shows a file-not-found message.
        if (tempFile == null || !tempFile.exists()) {
            Snackbar.make(attachmentScrollView, R.string.wp_attach_filenotfounderror, Snackbar.LENGTH_SHORT).show();
            return;
        }

        final PendingAttachment attachment = new PendingAttachment(this, tempFile);
        AttachmentType type;
        boolean isValid = true;

        // Validate attachment file
        if (chooserType == FileChooserType.ImageChooser || chooserType == FileChooserType.ImageTaker) {
            // Image pickers and the camera are validated as images; every other chooser type,
            // video capture included, as video. The type is set on the attachment before the
            // validity check.
            isValid = validateImageAttachment(attachment);
            type = AttachmentType.IMAGE;
        } else {
            isValid = validateVideoAttachment(attachment);
            type = AttachmentType.VIDEO;
        }
        attachment.setAttachmentType(type);

        if (!isValid) {
            return;
        }

        // External storage must be available before the file is loaded.
        if (!DeviceUtil.isExternalStorageAvailable()) {
            Snackbar.make(attachmentScrollView, R.string.wp_generic_toast_extstoragenotavailable, Snackbar.LENGTH_SHORT).show();
            return;
        }

        // Attachment has passed validation but may still need to be copied to internal storage
        setAttachmentLoading(true);
        // A file without a local path is copied first; otherwise the Attachment is built off the
        // main thread and added in onPostExecute on the main thread.
        if (StringUtils.isNullOrEmpty(attachment.getFilePath())) {
            // Copy the file before creating the attachment
            loadAttachmentFromFile(attachment);
        } else {
            // Otherwise, create the attachment in the background
            AsyncTask<PendingAttachment, Integer, Attachment> task = new AsyncTask<PendingAttachment, Integer, Attachment>() {
                @Override
                protected Attachment doInBackground(PendingAttachment... params) {
                    return createAttachment(params[0]);
                }

                @Override
                protected void onPostExecute(Attachment attachment) {
                    addAttachment(attachment);
                }
            };
            task.execute(attachment);
        }
    }

    /**
     * Retrieve the image types for which attachments can be included in messages
     */
    private String[] getImageTypes() {
        // Allowed extensions from the server settings, as an array for the chooser intent.
        List<String> types = attachmentSettings.getImageExtensions();
        return types.toArray(new String[0]);
    }

    /**
     * Retrieve the video types for which attachments can be included in messages
     */
    private String[] getVideoTypes() {
        List<String> types = attachmentSettings.getVideoExtensions();
        return types.toArray(new String[0]);
    }

    /**
     * Checks in order: allowed extension, size against the image limit, then the content signature
     * unless the file is exempt. The first failure shows a message with the allowed extensions or
     * the two sizes and returns false; for example 6000000 bytes against a 5000000 limit fails at
     * the size step.
     */
    private boolean validateImageAttachment(PendingAttachment attachment) {
        long attachmentSize = attachment.getSize();
        String attachmentName = attachment.getExtension();
        String validationMessage = null;

        if (!attachmentSettings.isImageExtensionAllowed(attachmentName)) {
            validationMessage = getString(R.string.wp_attach_wrongimageextension, attachmentName, joinList(attachmentSettings.getImageExtensions()));
        } else if (attachmentSize > attachmentSettings.getMaxImageSize()) {
            String attachmentSizeStr = Long.toString(attachmentSize);
            String maxSizeStr = Long.toString(attachmentSettings.getMaxImageSize());
            validationMessage = getString(R.string.wp_attach_imagetoolarge, attachmentSizeStr, maxSizeStr);
        } else {
            boolean isValidImageContent = FileSignatureUtil.isSignatureCheckExempt(attachment) || FileSignatureUtil.hasMatchingSignature(attachment, attachmentSettings.getImageExtensions());
            if (!isValidImageContent) {
                validationMessage = getString(R.string.wp_attach_wrongimagesignature, attachmentName, joinList(attachmentSettings.getImageExtensions()));
            }
        }

        if (!StringUtils.isNullOrEmpty(validationMessage)) {
            showAlert(validationMessage, "", false);
            return false;
        }

        return true;
    }

    /**
     * Same three checks as the image version, against the video extensions and size limit.
     */
    private boolean validateVideoAttachment(PendingAttachment attachment) {
        long attachmentSize = attachment.getSize();
        String attachmentName = attachment.getExtension();
        String validationMessage = null;

        if (!attachmentSettings.isVideoExtensionAllowed(attachmentName)) {
            validationMessage = getString(R.string.wp_attach_wrongvideoextension, attachmentName, joinList(attachmentSettings.getVideoExtensions()));
        } else if (attachmentSize > attachmentSettings.getMaxVideoSize()) {
            String attachmentSizeStr = Long.toString(attachmentSize);
            String maxSizeStr = Long.toString(attachmentSettings.getMaxVideoSize());
            validationMessage = getString(R.string.wp_attach_videotoolarge, attachmentSizeStr, maxSizeStr);
        } else {
            boolean isValidVideoContent = FileSignatureUtil.isSignatureCheckExempt(attachment) || FileSignatureUtil.hasMatchingSignature(attachment, attachmentSettings.getVideoExtensions());
            if (!isValidVideoContent) {
                validationMessage = getString(R.string.wp_attach_wrongvideosignature, attachmentName, joinList(attachmentSettings.getVideoExtensions()));
            }
        }

        if (!StringUtils.isNullOrEmpty(validationMessage)) {
            showAlert(validationMessage, "", false);
            return false;
        }

        return true;
    }

    @Override
    protected void restoreState(Bundle parcel) {
        // Restores what saveState wrote; the text and selections take effect when onDataLoaded
        // runs. Spinner indexes default to -1 and booleans to false.
        selectedProvider = parcel.getInt("PARCEL_SELECTEDPROVIDER", -1);
        selectedTopic = parcel.getInt("PARCEL_SELECTEDTOPIC", -1);
        customSubject = parcel.getBoolean("PARCEL_CUSTOMSUBJECT", false);
        allowAttachments = parcel.getBoolean("PARCEL_ALLOW_ATTACHMENTS", false);
        selectedSubject = parcel.getInt("PARCEL_SELECTEDSUBJECT", -1);
        originalMessage = parcel.getString("PARCEL_ORIGINALMESSAGE");
        messageText = parcel.getString("PARCEL_MESSAGE");
        // getEnum turns the stored int back into the type.
        messageType = Message.MessageType.getEnum(parcel.getInt("PARCEL_MESSAGETYPE"));
        encMsgInfo = parcel.getString("PARCEL_MESSAGEINFO");
        subjectText = parcel.getString("PARCEL_SUBJECT");
        originalMessageId = parcel.getString("PARCEL_ORIGINALID");
        originalMessageType = Message.MessageType.getEnum(parcel.getInt("PARCEL_ORIGINALMESSAGETYPE"));
        originalAllowsAttachments = parcel.getBoolean("PARCEL_ORIGINALMESSAGEALLOWSREPLYATTACHMENTS");
        isReply = parcel.getBoolean("PARCEL_ISMSGREPLY", false);
        isTestResultQuestion = parcel.getBoolean("PARCEL_ISRESULTQUESTION", false);
        isMedAdviceRequest = parcel.getBoolean("PARCEL_ISMEDADVICEREQUEST", false);
        addedBlurb = parcel.getString("PARCEL_ADDEDBLURB");
        blurbLength = parcel.getInt("PARCEL_BLURBLENGTH", 0);
        currentAttachmentIndex = parcel.getInt("PARCEL_CURRENTATTACHMENT");
        providers = parcel.getParcelableArrayList(".messages.ComposeActivity#providers");
        subjects = parcel.getParcelableArrayList(".messages.ComposeActivity#subjects");
        topics = parcel.getParcelableArrayList(".messages.ComposeActivity#topics");
        attachments = parcel.getParcelableArrayList(".messages.ComposeActivity#attachments");
        allowCapture = parcel.getBoolean(".messages.ComposeActivity#allowCapture");
        allowPhotos = parcel.getBoolean(".messages.ComposeActivity#allowPhotos");
        allowVideos = parcel.getBoolean(".messages.ComposeActivity#allowVideos");
        attachmentSettings = parcel.getParcelable(".messages.ComposeActivity#attachmentSettings");

        String focusedStr = parcel.getString(".messages.ComposeActivity#initialFocus");
        // The saved focus name is turned back into FocusOn for restoreFocus.
        initialFocus = FocusOn.valueOf(focusedStr);

        // The pending camera file goes back into the map under its URI key, where
        // onActivityResultReceived looks for it.
        tempImageFiles.put(parcel.getString(".messages.ComposeActivity#tempImageKey", null), parcel.getParcelable(".messages.ComposeActivity#tempImageFilePath"));
    }

    private void loadAttachmentLabelEdit() {
        // Shows the current label, or an empty box with the default label as its hint.
        String label = attachments.get(currentAttachmentIndex).getLabel();
        if (StringUtils.isNullOrWhiteSpace(label)) {
            attachmentLabelEdit.setText("");
        } else {
            attachmentLabelEdit.setText(label);
        }
        attachmentLabelEdit.setHint(defaultAttachmentLabel(currentAttachmentIndex));
    }

    /**
     * Adds a finished attachment or, for null, shows a not-found message. The old add slot is
     * redrawn as the new attachment and a new add slot is created only while under the limit; the
     * new attachment becomes current and the label dialog opens for it.
     */
    private void addAttachment(Attachment attachment) {
        if (attachment == null) {
            // Some error occurred
            Snackbar.make(attachmentScrollView, R.string.wp_attach_filenotfounderror, Snackbar.LENGTH_SHORT).show();
        } else {
            // Add the label
            attachments.add(attachment);
            updateAttachmentThumbnail(attachments.size() - 1);
            if (attachmentSettings.getMaxAttachments() > attachments.size()) {
                addAttachmentThumbnail();
            }
            currentAttachmentIndex = attachments.size() - 1;

            // Update label
            updateAttachmentLabel();
            // Scrolling waits for layout so the strip can reach its new right end.
            attachmentScrollView.post(new Runnable() {
                @Override
                public void run() {
                    attachmentScrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });

            // Change the title right away
            loadAttachmentLabelEdit();
            attachmentLabelDialog.setTitle(R.string.wp_attach_addlabeltitle);
            attachmentLabelDialog.show();
        }

        // The loading state ends in both cases.
        setAttachmentLoading(false);
    }

    /**
     * Show or hide the scroll arrows for the current scroll position.
     */
    private void updateScrollArrows() {
        // Hide the right arrow when the last thumbnail is fully visible
        View lastChild = attachmentScrollView.getChildAt(attachmentScrollView.getChildCount() - 1);
        // The right arrow hides when the last child's right edge lies inside the visible window:
        // width 300 scrolled by 100 shows up to 400, so an edge at 400 hides it and one at 450
        // keeps it.
        if (lastChild.getRight() <= attachmentScrollView.getWidth() + attachmentScrollView.getScrollX()) {
            attachmentRightArrow.setVisibility(View.INVISIBLE);
        } else {
            attachmentRightArrow.setVisibility(View.VISIBLE);
        }

        // Hide the left arrow when scrolled to the start
        View firstChild = attachmentScrollView.getChildAt(0);
        // The left arrow hides only when the scroll position equals the first child's left edge.
        if (firstChild.getLeft() == attachmentScrollView.getScrollX()) {
            attachmentLeftArrow.setVisibility(View.INVISIBLE);
        } else {
            attachmentLeftArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Like loadMedicalAdviceRecipients but loads no subject list, so the subject is typed. With
     * H2G actions it posts the organization request, tags every recipient with an external
     * organization and may take the header from the server; otherwise it uses a plain GET. Both
     * paths create the provider spinner before onDataLoaded.
     */
    private void loadMedicalAdviceRecipientsV2() {
        if (SessionStore.isH2GActionsEnabled()) {
            CustomAsyncTask<String> task = new CustomAsyncTask<>(this, new ResultCallback<String>() {
                @Override
                public void onFailure(ServerError err) {
                    handleServerError(err, true);
                }

                @Override
                public void onSuccess(String response) {
                    MedicalAdviceRecipientsResponse recipientsResponse = XmlParserUtil.parse(response, "GetMedicalAdviceRecipientsResponse", MedicalAdviceRecipientsResponse.class);
                    MessagingSettings settings = recipientsResponse.getSettings();
                    applyAttachmentSettings(settings.getAttachmentSettings());
                    providers = settings.getRecipients();

                    // External recipients are appended after the regular ones, which sets their
                    // order in the picker.
                    List<MessageRecipient> externalProviders = settings.getExternalRecipients();
                        providers.addAll(externalProviders);

                    if(organization != null && organization.isExternal()){
                        for(MessageRecipient recipient : providers){
                            recipient.setOrganization(organization);
                        }
                    }

                    if(organization != null && organization.isExternal() && !StringUtils.isNullOrEmpty(recipientsResponse.getMedicalAdviceHeader())){
                        messageHeaderText.setText(recipientsResponse.getMedicalAdviceHeader());
                    }

                    showRecipientSpinner();
                    isAnyDataLoaded = true;
                    onDataLoaded();
                }
            });
            try {
                task.setNamespace(Namespace.MyChart_2019_Service);
                String request = buildRecipientsRequest(organization);
                task.executeRequest("getMedicalAdviceRecipients", request, SessionStore.getLocalUserIndex());
            } catch (IOException e) {
                handleServerError(new ServerError(e), true);
            }
        } else {
            new CustomAsyncTask<MessagingSettings>(new ResultCallback<MessagingSettings>() {
                @Override
                public void onFailure(ServerError err) {
                    handleServerError(err, true);
                }

                @Override
                public void onSuccess(MessagingSettings settings) {
                    applyAttachmentSettings(settings.getAttachmentSettings());
                    providers = settings.getRecipients();

                    List<MessageRecipient> externalProviders = settings.getExternalRecipients();
                        providers.addAll(externalProviders);

                    showRecipientSpinner();

                    // mark our settings load fully-loaded
                    isAnyDataLoaded = true;

                    onDataLoaded();
                }
            }).executeGet("medicalAdviceRecipients", null, MessagingSettings.class, "MedicalAdviceSettings", SessionStore.getLocalUserIndex());
        }
    }

    /**
     * The title is the typed subject or the selected subject's name; when that is missing or
     * blank, the default title for the message type is used.
     */
    private void updateTitle() {
        String title = (customSubject)? subjectEdit.getText().toString() :
          ((subjectSpinner.getSelectedIndex() > -1) ? (subjects.get(subjectSpinner.getSelectedIndex()).getName()) : null);
        if(StringUtils.isNullOrWhiteSpace(title)){
            setTitle(getTitleForType(messageType));
        } else {
            setTitle(title);
        }
    }

    // Loads in the recipients for the medical advice.
    private void loadMedicalAdviceRecipients() {
        // Loads recipients, subjects and attachment settings for a medical advice message, then
        // builds the form. With H2G actions the XML request carries IsExternal and OrgID;
        // otherwise a GET parses MedicalAdviceSettings. Failures go to handleServerError.
        if (SessionStore.isH2GActionsEnabled()) {
            CustomAsyncTask<String> task = new CustomAsyncTask<>(this, new ResultCallback<String>() {
                @Override
                public void onFailure(ServerError err) {
                    handleServerError(err, true);
                }

                @Override
                public void onSuccess(String response) {
                    MedicalAdviceRecipientsResponse recipientsResponse = XmlParserUtil.parse(response, "GetMedicalAdviceRecipientsResponse", MedicalAdviceRecipientsResponse.class);
                    MessagingSettings settings = recipientsResponse.getSettings();
                    applyAttachmentSettings(settings.getAttachmentSettings());
                    providers = settings.getRecipients();

                    List<MessageRecipient> externalProviders = settings.getExternalRecipients();
                        providers.addAll(externalProviders);

                    // With an external organization, every recipient is tagged with it.
                    if(organization != null && organization.isExternal()){
                        for(MessageRecipient recipient : providers){
                            recipient.setOrganization(organization);
                        }
                    }

                    showRecipientSpinner();
                    subjects = settings.getSubjects();
                    // Determine which header we use
                    if(organization != null && organization.isExternal() && !StringUtils.isNullOrEmpty(recipientsResponse.getMedicalAdviceHeader())){
                        // The server header replaces the local one only for an external
                        // organization with a non-empty header.
                        messageHeaderText.setText(recipientsResponse.getMedicalAdviceHeader());
                    }
                    // mark our settings load fully-loaded
                    isAnyDataLoaded = true;
                    onDataLoaded();
                }
            });
            try {
                task.setNamespace(Namespace.MyChart_2019_Service);
                String request = buildRecipientsRequest(organization);
                task.executeRequest("getMedicalAdviceRecipients", request, SessionStore.getLocalUserIndex());
            } catch (IOException e) {
                handleServerError(new ServerError(e), true);
            }
        } else {
            new CustomAsyncTask<MessagingSettings>(new ResultCallback<MessagingSettings>() {
                @Override
                public void onFailure(ServerError err) {
                    handleServerError(err, true);
                }

                @Override
                public void onSuccess(MessagingSettings settings) {
                    applyAttachmentSettings(settings.getAttachmentSettings());
                    providers = settings.getRecipients();

                    List<MessageRecipient> externalProviders = settings.getExternalRecipients();
                        providers.addAll(externalProviders);
                    showRecipientSpinner();
                    subjects = settings.getSubjects();
                    // mark our settings load fully-loaded
                    isAnyDataLoaded = true;

                    onDataLoaded();
                }
            }).executeGet("medicalAdviceRecipients", null, MessagingSettings.class, "MedicalAdviceSettings", SessionStore.getLocalUserIndex());
        }
    }

    /**
     * Both the external flag and the organization id are always written.
     */
    private static String buildRecipientsRequest(OrganizationInfo organization) throws IOException {
            XmlRequestBuilder builder = new XmlRequestBuilder(Namespace.MyChart_2019_Service);
            builder.startDocument();

            builder.startElement("GetMedicalAdviceRecipientsRequest");

            builder.addElement("IsExternal", String.valueOf(organization.isExternal()));
            builder.addElement("OrgID", organization.getOrganizationId());

            builder.endElement("GetMedicalAdviceRecipientsRequest");
            builder.endDocument();

            return builder.toString();
    }

    /**
     * Returns the value for the MessageType field of the send message request
     */
    private static String getMessageTypeCode(Message.MessageType messageType, boolean isReply) {
        // A reply is always -1 whatever its type, customer service is 14 and every other type 11;
        // fillMessageRequest checks for 14.
        if (isReply) {
            return "-1";
        } else if (messageType == Message.MessageType.kMessageTypeCustomerService) {
            return "14";
        }
        return "11";
    }

    /**
     * Reply settings request naming the original message and the organization.
     */
    private static String buildReplySettingsRequest(OrganizationInfo organization, String messageId) throws IOException {
        XmlRequestBuilder builder = new XmlRequestBuilder(Namespace.MyChart_2019_Service);
        builder.startDocument();

        builder.startElement("GetMessageReplySettingsRequest");
        builder.addElement("IsExternal", String.valueOf(organization.isExternal()));
        builder.addElement("OrgID", organization.getOrganizationId());
        builder.addElement("OriginalMessageID", messageId);
        builder.endElement("GetMessageReplySettingsRequest");
        builder.endDocument();

        return builder.toString();
    }

    /**
     * Fetches viewers for the message type and organization. On failure the viewer row is hidden;
     * on success viewers from reply extras are kept, the settings and identifiers are stored, the
     * list is filtered for display and every displayed viewer starts selected.
     */
    private void loadMessageViewers() {
        ComposeActivity activity = this;
        MessageService.getMessageViewers(getViewerMessageType(messageType), new MessageService.ViewersCallback() {

            @Override
            public void onFailure(ServerError err) {
                if (viewerParent != null) {
                    viewerParent.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(GetMessageViewersResponse result) {
                if (viewers.isEmpty()) {
                    viewers = result.getViewers();
                }
                messageViewerSetting = result.getMessageViewerSetting();
                confidentialitySetting = result.getConfidentialitySetting();
                viewerUserWpr = result.getUserWpr();
                viewerPatientWpr = result.getPatientWpr();
                // Filter out the ones who shouldn't appear
                displayedViewers = new ArrayList<>(ViewerUtil.getDisplayedViewers(activity, viewers, messageViewerSetting, confidentialitySetting, viewerUserWpr, viewerPatientWpr));
                selectedViewers = new ArrayList<>(displayedViewers);
                updateViewerList();
            }
        }, organization);
    }

    /**
     * Loads attachment settings for a reply, then builds the form. With H2G actions it posts an
     * XML request and may take the header from the server; otherwise it GETs the settings under
     * the 2011 namespace.
     */
    private void loadReplySettings() {
        if (SessionStore.isH2GActionsEnabled()) {
            CustomAsyncTask<String> task = new CustomAsyncTask<>(this, new ResultCallback<String>() {
                @Override
                public void onFailure(ServerError err) {
                    handleServerError(err, true);
                }

                @Override
                public void onSuccess(String response) {
                    MessageReplySettingsResponse replySettingsResponse = XmlParserUtil.parse(response, "GetMessageReplySettingsResponse", MessageReplySettingsResponse.class);
                    applyAttachmentSettings(replySettingsResponse.getAttachmentSettings());

                    if(organization != null && organization.isExternal() && ! StringUtils.isNullOrEmpty(replySettingsResponse.getMedicalAdviceHeader())){
                        messageHeaderText.setText(replySettingsResponse.getMedicalAdviceHeader());
                    }
                    // mark our settings load fully-loaded
                    isAnyDataLoaded = true;
                    onDataLoaded();
                }
            });
            try {
                task.setNamespace(Namespace.MyChart_2019_Service);
                String request = buildReplySettingsRequest(organization, originalMessageId);
                task.executeRequest("getMessageReplySettings", request, SessionStore.getLocalUserIndex());
            } catch (IOException e) {
                handleServerError(new ServerError(e), true);
            }
        } else {
            CustomAsyncTask<AttachmentSettings> attachmentTask = new CustomAsyncTask<AttachmentSettings>(this, new ResultCallback<AttachmentSettings>() {
                @Override
                public void onFailure(ServerError err) {
                    handleServerError(err, true);
                }

                @Override
                public void onSuccess(AttachmentSettings settings) {
                    applyAttachmentSettings(settings);
                    isAnyDataLoaded = true;
                    onDataLoaded();
                }
            });
            // No progress indicator is shown for this request.
            attachmentTask.setShowProgress(false);
            attachmentTask.setNamespace(Namespace.MyChart_2011_Service);
            attachmentTask.executeGet("message/replySettings", null, AttachmentSettings.class, "AttachmentSettings", SessionStore.getLocalUserIndex());
        }
    }

    /**
     * Return the text added by the user
     */
    private String getMessageText() {
        // Returns only the typed text, for saving. For Hi quoting X, the body is Hi, two newlines,
        // X (5 long) and the quote 3, so length is 2; the first 4 characters end with two newlines
        // and Hi is returned. If they do not, length plus one characters are kept. Without a quote
        // the whole body is returned, blurb included; an empty box gives an empty string.
        if (messageEdit == null) {
            return "";
        }
        String fullMsg = messageEdit.getText().toString();
        String result = "";
        int length = fullMsg.length() - originalMessageLength;
        if (length > 0 && length <= fullMsg.length()) {
            if (isReply) {
                int start = 2;
                if (start + length > fullMsg.length()) {
                    return "";
                }
                String tempResult = fullMsg.substring(0, start + length);
                // We check to make sure the length IS accounted for by the newlines
                // and we don't need them in our actual reply message.
                boolean appendMod = tempResult.endsWith("\n\n");
                int appendLen = appendMod ? length : start + length - 1;
                result = tempResult.substring(0, appendLen);
            } else {
                result = fullMsg.substring(0, length);
            }
        }
        return result;
    }

    /**
     * @return the viewer message type
     */
    private static String getViewerMessageType(MessageType messageType) {
        // Customer service uses 24; every other type sends an empty value.
        if (messageType == MessageType.kMessageTypeCustomerService) {
            return "24";
        } else {
            return "";
        }
    }

    /**
     * Handles focusing one of the views that was focused when the screen was rebuilt due to rotation.
     */
    private void restoreFocus() {
        // Reopens the picker or refocuses the box saved by saveState; Nothing leaves focus alone,
        // and the topic picker is reopened only for customer service.
        switch (initialFocus) {
            case SubjectSelection:
                subjectSpinner.showDialog(this, subjectSpinner.getButton());
                break;
            case ProviderSelection:
                providerSpinner.showDialog(this, providerSpinner.getButton());
                break;
            case SubjectBox:
                subjectEdit.requestFocus();
                break;
            case MessageBox:
                messageEdit.requestFocus();
                break;
            case ViewerBox:
                // Clicking the viewer label reopens the viewer dialog.
                viewerLabel.callOnClick();
                break;
            case RegardingBox:
                if (messageType == MessageType.kMessageTypeCustomerService) {
                    topicSpinner.showDialog(this, topicSpinner.getButton());
                }
                break;
        }
    }

    /**
     * Binds and filters the View objects which will be used to display and style the UI.
     */
    private void bindViews() {
        // Looks up the views and hides the rows that the loaders reveal later.
        subjectEdit = findViewById(R.id.Compose_SubjectNone);
        messageEdit = findViewById(R.id.Compose_Message);
        composeLayout = findViewById(R.id.Compose_LinearLayout);

        viewerLabel = findViewById(R.id.Compose_ViewerListLabel);
        viewerParent = findViewById(R.id.Compose_ViewerParent);
        viewerParent.setVisibility(View.GONE);

        topicText = findViewById(R.id.Compose_TopicText);
        topicParent = findViewById(R.id.Compose_TopicParent);
        topicParent.setVisibility(View.GONE);

        toButton = findViewById(R.id.Compose_ToButton);
        toButton.setVisibility(View.GONE);
        toParent = findViewById(R.id.wp_Compose_ToParent);
        toParent.setVisibility(View.GONE);
        toText = findViewById(R.id.Compose_ToText);
        providerImage = findViewById(R.id.wp_provider_image);

        attachmentGroup = findViewById(R.id.Compose_AttachmentGroup);
        attachmentGroup.setVisibility(View.GONE);
        attachmentList = findViewById(R.id.Compose_AttachmentList);
        attachmentScrollLabel = findViewById(R.id.Compose_AttachmentScrollLabel);
        attachmentScrollView = findViewById(R.id.Compose_AttachmentScrollView);
        attachmentLeftArrow = findViewById(R.id.Compose_AttachmentLeftArrow);
        attachmentRightArrow = findViewById(R.id.Compose_AttachmentRightArrow);
        attachmentLoading = findViewById(R.id.wp_compose_attachmentloading);

        h2gView = findViewById(R.id.Compose_h2g_view);
        externalOrgText = findViewById(R.id.Compose_external_org);
        externalDataIcon = findViewById(R.id.Compose_external_data_icon);

        TextView regardingText = findViewById(R.id.Compose_RegardingText);
        regardingText.setText(SessionStore.getCurrentPatientName());

        // Type and organization must be read before the header text is chosen, since it depends on
        // both.
        this.readMessageTypeExtra();
        this.readOrganizationExtra();

        messageHeaderText = findViewById(R.id.Compose_MessageHeader);
        messageHeaderText.setText(getHeaderText(messageType));
        IPETheme theme = ContextProvider.getCurrentTheme();
        // The header takes the theme's warning background when a theme is available.
        if (theme != null) {
            messageHeaderText.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        }

        TextView subjectSpinnerButton = findViewById(R.id.Compose_SubjectButton);
        // subjectSpinner is always created here, before any data loads.
        subjectSpinner = new SpinnerButton<>(subjectSpinnerButton, R.string.wp_compose_subjectspinnerprompt);

        // When attachments are already allowed at this point, tapping the hint label opens the
        // chooser.
        if (allowAttachments) {
            // Let the whole label get tapped
            attachmentScrollLabel.setOnClickListener(v -> chooseAttachmentFile());
        }
    }

    /**
     * A medical advice deep link (such as a question about a test result) carries the subject and
     * the "fromActivity" mode as query parameters; they become the extras that this screen reads.
     */
    private void readDeepLinkParameters() {
        // Only subject and fromActivity are read, case-insensitively; a later parameter overrides
        // an earlier one.
        ArrayList<Parameter> parameters = getIntent().getParcelableArrayListExtra("queryparameters");
        if (parameters == null) {
            return;
        }
        for (Parameter parameter : parameters) {
            if ("subject".equalsIgnoreCase(parameter.getName())) {
                getIntent().putExtra("extras_subject", parameter.getValue());
            } else if ("fromActivity".equalsIgnoreCase(parameter.getName())) {
                // The value is trimmed before parsing; a non-number leaves the extra as it was.
                try {
                    getIntent().putExtra("fromActivity", Integer.parseInt(parameter.getValue().trim()));
                } catch (NumberFormatException e) {
                    // Not a mode this screen knows: a plain new message
                }
            }
        }
    }

    /**
     * valueOf throws IllegalArgumentException for a name that is not a MessageType; a missing or
     * empty extra keeps medical advice.
     */
    private void readMessageTypeExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String type = extras.getString("extras_messagetype");
            if (!StringUtils.isNullOrEmpty(type)) {
                messageType = Message.MessageType.valueOf(type);
            }
        }
    }

    /**
     * Reads the organization info object from the extras
     */
    private void readOrganizationExtra() {
        // With extras present, a missing organization becomes a non-external OrganizationInfo;
        // without extras the field keeps its initial value.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            organization = extras.getParcelable("extras_msgOrganization");
            if (organization == null) {
                organization = new OrganizationInfo(false);
            }
        }
    }

    /**
     * Get the current label for the attachment at the specified index (or the default, if there's no label).
     */
    private String getAttachmentLabel(int attachmentIndex) {
        // A blank label falls back to the per-type default.
        String result = attachments.get(attachmentIndex).getLabel();
        if (StringUtils.isNullOrWhiteSpace(result)) {
            result = defaultAttachmentLabel(attachmentIndex);
        }
        return result;
    }

    /**
     * Customer service gets its configured header, an external organization a header naming it,
     * and anything else the medical advice header.
     */
    private String getHeaderText(MessageType messageType){
        if (messageType == MessageType.kMessageTypeCustomerService) {
            return CustomStrings.getString(this, CustomStrings.StringType.CUSTOMER_SERVICE_HEADER);
        } else {
            if(organization != null && organization.isExternal()){
                return getString(R.string.wp_compose_h2g_header, organization.getOrganizationName());
            }
            return CustomStrings.getString(this, CustomStrings.StringType.MEDICAL_ADVICE_HEADER);
        }
    }

    /**
     * The original message text that will appear as text in message body
     */
    private String buildOriginalMessageText(Bundle bundle) {
        // Fills the quote template with date sent, sender name from the first provider, recipient
        // name, subject and body from the extras, in English when the locale setting asks for it;
        // providers must hold at least one entry.
        String orgMessage;
        if (LocaleUtil.shouldUseEnglish()) {
            Context context = createEnglishContext();
            orgMessage = context.getString(R.string.wp_compose_origmsgtemplate, bundle.getString("extras_datesent"), MessageFormatter.getRecipientName(providers.get(0)),
                    bundle.getString("extras_to_name"), bundle.getString("extras_subject"), bundle.getString("extras_body"));
        } else {
            orgMessage = getString(R.string.wp_compose_origmsgtemplate, bundle.getString("extras_datesent"), MessageFormatter.getRecipientName(providers.get(0)),
                    bundle.getString("extras_to_name"), bundle.getString("extras_subject"), bundle.getString("extras_body"));
        }
        return orgMessage;
    }

    /**
     * Decides whether attachments are allowed and stores the settings. Customer service never
     * allows them, and a reply does not when its original forbids them. An internal organization
     * needs IMAGEUPLOADEVISIT for an eVisit original and IMAGEUPLOAD otherwise. Null settings also
     * turn them off; otherwise they need external storage, a limit above 0 and photos or videos
     * allowed.
     */
    private void applyAttachmentSettings(AttachmentSettings settings) {
        allowAttachments = true;

        // If this is a customer service message, do not
        // allow attachments no matter whether it is a reply
        // or not.
        if (messageType != null && messageType == MessageType.kMessageTypeCustomerService) {
            allowAttachments = false;
            return;

            // If this is a reply and the original message does not allow attachments
        } else if (isReply && !originalAllowsAttachments) {
            allowAttachments = false;
            return;
        }

        // Security points are only checked for internal organizations
        if (!organization.isExternal()) {
            boolean savedImageFeature = originalMessageType == MessageType.kMessageTypeEvisit;
            boolean eVisitFeatureEnabled = SessionStore.hasSecurityPoint("IMAGEUPLOADEVISIT");
            boolean imageFeatureEnabled = SessionStore.hasSecurityPoint("IMAGEUPLOAD");
            if (savedImageFeature ? !eVisitFeatureEnabled : !imageFeatureEnabled) {
                allowAttachments = false;
                return;
            }
        }

        if (settings != null) {
            attachmentSettings = settings;
            allowPhotos = attachmentSettings.allowsPhotos();
            allowVideos = attachmentSettings.allowsVideos();
            // Capture needs a camera and device support for capture.
            allowCapture = DeviceUtil.hasCamera(getApplicationContext()) && DeviceUtil.isCaptureSupported();
        } else {
            allowAttachments = false;
            return;
        }

        allowAttachments = DeviceUtil.isExternalStorageAvailable()
                && attachmentSettings.getMaxAttachments() > 0
                && (allowPhotos || allowVideos);
    }

    public static boolean isMedicalAdviceEnabled() {
        // Whether the user may send medical advice requests
        return SessionStore.hasSecurityPoint("MEDICALADVICE");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated only when the send item is not there yet, so repeated calls add no
        // second one.
        if(menu.findItem(R.id.ComposeMenu_Send) == null){
            inflater.inflate(R.menu.wp_compose, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void setupViews() {
        // The layout and loading views are looked up before bindViews fills the rest.
        parentLayout = findViewById(R.id.Compose_Parent);
        settingLoading = findViewById(R.id.wp_setting_loading);
        setTitle(R.string.wp_compose_title);
        bindViews();
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed so they do not outlive the window; temporary files are
        // deleted only when the screen is finishing, not on recreation.
        if (attachmentLabelDialog != null) {
            attachmentLabelDialog.dismiss();
        }
        if (attachmentOptionsDialog != null) {
            attachmentOptionsDialog.dismiss();
        }
        if (isFinishing()) {
            DeviceUtil.deleteTempFiles(this);
        }
        super.onDestroy();
    }

    /**
     * Update the scroll arrows after the configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Waits 100 ms so the arrows are measured against the new layout.
        attachmentScrollView.postDelayed(() -> updateScrollArrows(), 100L);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press writes a cancel audit entry for reply, medical advice and customer service
        // types; other keys and types pass straight through.
        if (keyCode == KeyEvent.KEYCODE_BACK && messageType == MessageType.kMessageTypeReply) {
            AppLauncher.logAudit(new AuditLogItem(AuditLogItem.LogType.Messaging, AuditLogItem.CommandActionType.Get, "reply-cancel"));
        } else if (keyCode == KeyEvent.KEYCODE_BACK && messageType == MessageType.kMessageTypeMedicalAdvice) {
            AppLauncher.logAudit(new AuditLogItem(AuditLogItem.LogType.MedicalAdviceRequest, AuditLogItem.CommandActionType.Get, "Cancel med advice request"));
        } else if (keyCode == KeyEvent.KEYCODE_BACK && messageType == MessageType.kMessageTypeCustomerService) {
            AppLauncher.logAudit(new AuditLogItem(AuditLogItem.LogType.CustomerServiceRequest, AuditLogItem.CommandActionType.Get, "Cancel customer service request"));
        }
        return super.onKeyDown(keyCode, event);
    }

    // This is where a user sends the message
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Send runs only after data has loaded and while replying is still possible; otherwise the
        // send error explains why.
        if (itemId == R.id.ComposeMenu_Send) {
            if (isAnyDataLoaded && canSendReply) {
                sendMessage();
            } else {
                showSendError();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The saved bundle goes straight to restoreState.
        restoreState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go to FileUtil with the current user context and are dropped when
        // there is none.
        UserContext user = ContextProvider.getInstance().getUserContext(SessionStore.getServer(), SessionStore.getUser());
        if (user != null) {
            FileUtil.onRequestPermissionsResult(requestCode, permissions, grantResults, this, user);
        }

    }

    @Override
    public void onFileChooserTypeSelected(FileChooserType chooserType) {
        // Builds the intent for the chosen source: pickers filter by the allowed extensions, the
        // camera writes to a new temporary jpg, and video capture uses its own intent.
        if (chooserType == null) {
            return;
        }

        Intent intent = null;

        switch (chooserType) {
            case ImageChooser:
                intent = FileUtil.getImageChooserIntent(getImageTypes());
                break;
            case VideoChooser:
                intent = FileUtil.getVideoChooserIntent(getVideoTypes());
                break;
            case ImageTaker:
                // The file's URI string goes into both tempImageFiles and preferences before the
                // camera starts, so the result can find it even after recreation.
                ExternalFile tempImageFile = new ExternalFile(this, ExternalFile.FileType.TEMPORARY, "jpg");
                if (!tempImageFile.exists()) {
                    // The external storage is not available
                    Toast.makeText(this, R.string.wp_generic_toast_extstoragenotavailable, Toast.LENGTH_SHORT).show();
                    return;
                }

                Uri savedUri = tempImageFile.getUri(this);
                String savedUriStr = savedUri.toString();
                tempImageFiles.put(savedUriStr, tempImageFile);
                SharedPrefs.putString("imageUri", savedUriStr);
                intent = FileUtil.getImageCaptureIntent(this, savedUri);
                break;
            case VideoTaker:
                intent = FileUtil.getVideoCaptureIntent();
                break;
        }

        if (intent != null) {
            try {
                // The chooser type's value becomes the request code, which
                // onActivityResultReceived maps back.
                startActivityForResult(intent, chooserType.getValue());
            } catch (Exception e) {
                // Starting the chooser can fail; nothing to do then
            }
        }
    }

    /**
     * Which control to restore after recreation; saveState stores it by name.
     */
    private enum FocusOn { ProviderSelection, SubjectSelection, RegardingBox, SubjectBox, ViewerBox, MessageBox, Nothing }
}
