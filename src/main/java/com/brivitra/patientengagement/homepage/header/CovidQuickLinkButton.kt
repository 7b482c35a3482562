package com.brivitra.patientengagement.homepage.header

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.utilities.UiUtil
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinkButton
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinkItem

/**
 * A [QuickLinkButton] that uses the Covid quick link icon.
 *
 * @param context The context.
 */
class CovidQuickLinkButton(context: Context) : QuickLinkButton(context) {

    /**
     * The JVM getter is named explicitly so callers see "getQRCodeIconSource" rather than the
     * default "getQrCodeIconSource".
     */
    @get:JvmName("getQRCodeIconSource")
    val qrCodeIconSource = LocalImageDataSource(context, R.drawable.qr_code)
    val covidIconSource = LocalImageDataSource(context, R.drawable.covid_status_white_circle_background)

    /**
     * Sets the content to the Covid button with an icon and title.
     */
    override fun bindCovidContent() {
        super.bindCovidContent()
        // The title is cleared because this button shows icons only; the content description set
        // below carries the accessible label.
        titleTextView.text = ""
        // The primary icon is tinted with the quick link item's color once it loads, while the
        // secondary covid icon below is left untinted.
        iconImageView.setImageDataSource(qrCodeIconSource, null, null, null, ::applyIconTint)
        // Both counts are zeroed so no badge counts from a previously bound item remain on this
        // reused button.
        primaryCount = 0
        secondaryCount = 0
        val secondaryIcon: ImageLoaderImageView = findViewById(R.id.wp_quicklink_secondary_icon)!!
        secondaryIcon.setImageDataSource(covidIconSource, null, null, null, null)
        iconImageView.visibility = VISIBLE
        secondaryIcon.visibility = VISIBLE
        // The tile background is reset here so that any background left over from a previous
        // binding is replaced.
        contentView.background = backgroundDrawable
        contentView.contentDescription =
            resources.getString(R.string.wp_home_onboarding_covid_quick_access_title)
    }

    /**
     * Applies the quick link's icon color to the icon.
     *
     * @param drawable The drawable to tint.
     * @return the tinted drawable.
     */
    private fun applyIconTint(drawable: BitmapDrawable?): Drawable? {
        // The property is copied to a local so the null check and the use below see the same
        // value.
        val quickLinkItem: QuickLinkItem? = quickLinkItem
        if (quickLinkItem != null && drawable != null) {
            UiUtil.tintDrawable(drawable,
                quickLinkItem.iconTintColor())
        }
        // The drawable is returned even when there is no item or tint, so loading never drops the
        // image.
        return drawable
    }
}
