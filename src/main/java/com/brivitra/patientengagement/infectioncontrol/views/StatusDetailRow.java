package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * One status of the COVID-19 status screen: an icon, a title and subtitle, the details below them
 * (a subtext or a view of its own, where the data comes from), a message banner and an info banner
 * with up to two buttons. A tap on the title folds the details away and back.
 */
public class StatusDetailRow extends LinearLayout {

    /**
     * The look of a banner.
     */
    public enum BannerStyle {
        /**
         * Each style holds a color resource that is used as the banner background.
         */
        WARNING(R.color.wp_infection_control_banner_warning),
        INFORMATIONAL(R.color.wp_infection_control_banner_informational),
        SUCCESS(R.color.wp_infection_control_banner_success);

        private final int colorResId;

        BannerStyle(int colorResId) {
            this.colorResId = colorResId;
        }
    }

    protected ImageView iconImageView;
    protected TextView titleTextView;
    protected View infoBanner;

    private View divider;
    private TextView subtitleTextView;
    private ImageView vaccineIconView;
    private View details;
    private TextView subtextView;
    private ViewGroup customSubtextContainer;
    private TextView orgTextView;
    private TextView dateTextView;
    private TextView messageBanner;
    private TextView bannerTitle;
    private TextView bannerMessage;
    private ProgressBar bannerProgress;
    private Button bannerPrimaryButton;
    private Button bannerSecondaryButton;

    private IPETheme theme;
    /**
     * Rows start unfolded. Only a tap on the header changes this flag.
     */
    private boolean collapsed;
    private boolean hideInfoBannerWhenCollapsed;
    /**
     * Kept apart from the view's visibility, so that unfolding the row brings back a banner that
     * folding had hidden.
     */
    private boolean infoBannerShown;

    public StatusDetailRow(Context context) {
        super(context);
        init(context);
    }

    public StatusDetailRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StatusDetailRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // Inflating with this row as the root attaches the layout to it; the lookups below only
        // find views after this step.
        inflate(context, R.layout.status_detail_row, this);
        divider = findViewById(R.id.status_row_divider);
        iconImageView = findViewById(R.id.status_row_icon);
        titleTextView = findViewById(R.id.status_row_title);
        subtitleTextView = findViewById(R.id.status_row_subtitle);
        vaccineIconView = findViewById(R.id.status_row_vaccine_icon);
        details = findViewById(R.id.status_row_details);
        subtextView = findViewById(R.id.status_row_subtext);
        customSubtextContainer = findViewById(R.id.status_row_custom_subtext);
        orgTextView = findViewById(R.id.status_row_org);
        dateTextView = findViewById(R.id.status_row_date);
        messageBanner = findViewById(R.id.status_row_message_banner);
        infoBanner = findViewById(R.id.status_row_info_banner);
        bannerTitle = findViewById(R.id.status_row_banner_title);
        bannerMessage = findViewById(R.id.status_row_banner_message);
        bannerProgress = findViewById(R.id.status_row_banner_progress);
        bannerPrimaryButton = findViewById(R.id.status_row_banner_primary);
        bannerSecondaryButton = findViewById(R.id.status_row_banner_secondary);
        findViewById(R.id.status_row_header).setOnClickListener(v -> setCollapsed(!collapsed));
    }

    /**
     * The organization's theme, which colors the banner buttons.
     */
    public void setTheme(IPETheme theme) {
        this.theme = theme;
    }

    /**
     * Names the organization the status comes from, or hides the line when there is none.
     */
    public void setOrg(PEOrganizationInfo organization) {
        String name = organization == null ? null : organization.getOrganizationName();
        // A name that is null or made only of whitespace counts as none and hides the line.
        orgTextView.setText(StringUtils.isNullOrWhiteSpace(name) ? "" : getContext().getString(R.string.wp_infection_control_status_from_organization, name));
        orgTextView.setVisibility(StringUtils.isNullOrWhiteSpace(name) ? GONE : VISIBLE);
    }

    /**
     * Shows a status without subtitle.
     *
     * @param textColor the title's color, or null to keep it
     * @param showDate  whether to show when the status was checked, as on a detail screen
     */
    public void setStatusDetails(String text, String subtext, int iconResId, Integer textColor, boolean showDate) {
        // false puts a divider above this row.
        setDetails(text, null, subtext, iconResId, textColor, false);
        // The date shown is the current time when the row is bound, not a time taken from the
        // status.
        dateTextView.setText(showDate ? getContext().getString(R.string.wp_infection_control_status_checked_at,
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date())) : "");
        dateTextView.setVisibility(showDate ? VISIBLE : GONE);
    }

    /**
     * Shows a status. Empty texts hide their lines; a custom subtext set before stays.
     *
     * @param titleColor    the title's color, or null to keep it
     * @param isFirstInList the first row of a list has no divider above it
     */
    public void setDetails(String title, String subtitle, String subtext, int iconResId, Integer titleColor, boolean isFirstInList) {
        titleTextView.setText(title);
        // Without a color, the title keeps whatever color an earlier call gave it.
        if (titleColor != null) {
            titleTextView.setTextColor(titleColor);
        }
        setText(subtitleTextView, subtitle);
        setText(subtextView, subtext);
        iconImageView.setImageResource(iconResId);
        divider.setVisibility(isFirstInList ? GONE : VISIBLE);
    }

    /**
     * Puts a view of its own below the title, in place of any earlier one.
     */
    public void setCustomSubtext(View view) {
        // Only one custom view is held at a time. Nothing in this class hides the container again,
        // and setDetails leaves it as it is.
        customSubtextContainer.removeAllViews();
        customSubtextContainer.addView(view);
        customSubtextContainer.setVisibility(VISIBLE);
    }

    /**
     * Marks the row as holding vaccine doses that changed or need the patient's attention.
     */
    public void showVaccineIcon() {
        // Nothing in this class hides the icon again once it has been shown.
        vaccineIconView.setVisibility(VISIBLE);
    }

    public void setMessageBanner(String message, BannerStyle style) {
        messageBanner.setText(message);
        messageBanner.setBackgroundResource(style.colorResId);
        // Nothing in this class hides the message banner again once it has been shown.
        messageBanner.setVisibility(VISIBLE);
    }

    /**
     * Whether folding the row away also hides its info banner.
     */
    public void setHideInfoBannerWhenCollapsed(boolean hide) {
        hideInfoBannerWhenCollapsed = hide;
        // Applied at once, so the setting also affects a row that is already folded.
        updateInfoBannerVisibility();
    }

    /**
     * An info banner with one button, or none when the button text is null.
     */
    public void setInfoBanner(String title, String message, String buttonText, View.OnClickListener listener, BannerStyle style) {
        setInfoBannerWithTwoButtons(title, message, buttonText, listener, null, null, style);
    }

    /**
     * An info banner; each button shows only with its text.
     */
    public void setInfoBannerWithTwoButtons(String title, String message, String primaryButtonText, View.OnClickListener primaryListener,
                                            String secondaryButtonText, View.OnClickListener secondaryListener, BannerStyle style) {
        // This order is required: the call above clears the secondary button, and only then is it
        // set.
        setLoadingInfoBanner(title, message, primaryButtonText, primaryListener, style, false);
        setButton(bannerSecondaryButton, secondaryButtonText, secondaryListener);
    }

    /**
     * An info banner with one button, and a spinner while something loads.
     */
    public void setLoadingInfoBanner(String title, String message, String buttonText, View.OnClickListener listener,
                                     BannerStyle style, boolean isLoading) {
        setText(bannerTitle, title);
        setText(bannerMessage, message);
        bannerProgress.setVisibility(isLoading ? VISIBLE : GONE);
        setButton(bannerPrimaryButton, buttonText, listener);
        // Clears a secondary button left over from an earlier two-button banner.
        setButton(bannerSecondaryButton, null, null);
        infoBanner.setBackgroundResource(style.colorResId);
        infoBannerShown = true;
        updateInfoBannerVisibility();
    }

    public void dismissInfoBanner() {
        infoBannerShown = false;
        updateInfoBannerVisibility();
    }

    private void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        details.setVisibility(collapsed ? GONE : VISIBLE);
        updateInfoBannerVisibility();
    }

    private void updateInfoBannerVisibility() {
        // Visible only while a banner is set, unless the row is folded and set to hide the banner
        // when folded.
        infoBanner.setVisibility(infoBannerShown && !(collapsed && hideInfoBannerWhenCollapsed) ? VISIBLE : GONE);
    }

    private void setButton(Button button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(listener);
        // Only null hides the button; an empty string shows a button with no text.
        button.setVisibility(text == null ? GONE : VISIBLE);
        // Colors are applied only when the buttons are set, so setTheme must come before the
        // banner call to take effect.
        if (theme != null) {
            button.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        // Null or empty text hides the line, but whitespace still shows it, unlike in setOrg.
        view.setVisibility(StringUtils.isNullOrEmpty(text) ? GONE : VISIBLE);
    }
}
