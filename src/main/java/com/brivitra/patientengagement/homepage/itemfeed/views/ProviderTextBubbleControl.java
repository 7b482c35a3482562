/*
 * Builds a chat-style row in code: a 40dp portrait, then a weighted column holding the sender's
 * name, a tinted text bubble and an optional caption. setViewModel sets each property both ways
 * rather than only when it applies: italic or normal, limited or unlimited lines, tinted or
 * untinted, shown or hidden. For a sender other than the patient, it draws an initials portrait in
 * the branded tint. It then asks the image loader for the sender's photo, resolving a relative
 * address against the patient's web services.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.homepage.ImageSourceResolver;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ProviderTextBubbleViewModel;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A sender's portrait and name beside a bubble of their text. The patient's own bubble sits at
 * the other side, without a portrait.
 */
public class ProviderTextBubbleControl extends LinearLayout {
    private final ImageLoaderImageView portraitView;
    private final TextView senderView;
    private final TextView bubbleView;
    private final TextView captionView;
    /**
     * Portrait side in pixels, kept so that the initials bitmap matches the view's 40dp size.
     */
    private final int portraitSize;

    public ProviderTextBubbleControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        portraitSize = (int) UiUtil.convertDpToPixels(context, 40);
        portraitView = new ImageLoaderImageView(context);
        portraitView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(portraitView, new LayoutParams(portraitSize, portraitSize));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        int padding = (int) UiUtil.convertDpToPixels(context, 8);
        column.setPadding(padding, 0, padding, 0);
        // Zero width with weight 1 lets the column take whatever width the portrait leaves.
        addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        senderView = new TextView(context);
        column.addView(senderView);
        bubbleView = new TextView(context);
        bubbleView.setBackgroundResource(R.drawable.wp_text_bubble_background);
        bubbleView.setPadding(padding, padding, padding, padding);
        column.addView(bubbleView);
        captionView = new TextView(context);
        column.addView(captionView);
    }

    public void setViewModel(ProviderTextBubbleViewModel viewModel) {
        senderView.setText(viewModel.getSenderName());
        bubbleView.setText(viewModel.getText());
        bubbleView.setTypeface(null, viewModel.isPlaceholderText() ? Typeface.ITALIC : Typeface.NORMAL);
        // A positive limit cuts the bubble off with an ellipsis at the end. Zero or less removes
        // both the limit and the ellipsis, undoing any limit that an earlier model set on this
        // view.
        if (viewModel.getMaxLines() > 0) {
            bubbleView.setMaxLines(viewModel.getMaxLines());
            bubbleView.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            bubbleView.setMaxLines(Integer.MAX_VALUE);
            bubbleView.setEllipsize(null);
        }
        // A null bubble color clears the tint, leaving the background drawable's own color.
        ViewCompat.setBackgroundTintList(bubbleView, viewModel.getBubbleColor() == null ? null : ColorStateList.valueOf(viewModel.getBubbleColor()));
        setGravity(viewModel.isFromPatient() ? Gravity.END : Gravity.START);
        captionView.setText(viewModel.getCaption());
        captionView.setVisibility(viewModel.getCaption() == null ? GONE : VISIBLE);
        portraitView.setVisibility(viewModel.isFromPatient() ? GONE : VISIBLE);
        if (!viewModel.isFromPatient()) {
            // A branded color of 0 falls back to gray for the initials background.
            int color = ContextProvider.getInstance().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
            BitmapDrawable initials = new BitmapDrawable(getResources(), UiUtil.createPortrait(getContext(), null,
                    color == 0 ? Color.GRAY : color, viewModel.getSenderName(), portraitSize));
            String photoUrl = viewModel.getPhotoSource() == null ? null : viewModel.getPhotoSource().getSenderPhotoUrl();
            // The initials bitmap is passed as both the placeholder and the error image, so it
            // shows while the photo loads and if loading fails.
            portraitView.setImageDataSource(ImageSourceResolver.getImageDataSource(getContext(), absoluteUrl(photoUrl, viewModel.getPatientContext())),
                    initials, initials, null, null);
        }
    }

    /**
     * A photo address relative to the record's web services made absolute; others as they are.
     */
    private static String absoluteUrl(String url, PatientContext patientContext) {
        // Without an address, a patient context or its patient, the address is returned unchanged.
        // A malformed base or address also returns the address as given.
        if (url == null || patientContext == null || patientContext.getPatient() == null) {
            return url;
        }
        try {
            // The base gets a trailing slash so that its last path segment is kept. Against the
            // base ".../ic", the relative address "img/p.png" resolves to ".../ic/img/p.png",
            // while an absolute address resolves to itself.
            return new URL(new URL(patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect) + "/"), url).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }
}
