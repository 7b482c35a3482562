/*
 * Builds a provider's row in code, with no layout resource, inside the constructor: an optional
 * photo followed by a vertical column holding the name and the specialty. The finished row is kept
 * and getView returns that same View on every call.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ProviderImages;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.AppLauncher;

/**
 * A provider's row as other components show it: the photo (where the server gives provider
 * photos), the name and the specialty.
 */
public class SpringboardItemView {
    /**
     * Built once in the constructor and never replaced.
     */
    private final View view;

    /**
     * @param hideSpecialty leave the provider's specialty out
     * @param centered      lay the photo above the texts, centered, instead of beside them
     */
    public SpringboardItemView(Context context, Provider provider, boolean hideSpecialty, boolean centered) {
        LinearLayout row = new LinearLayout(context);
        // Centered stacks the photo above the texts and centers them across; otherwise they sit
        // side by side, centered vertically.
        row.setOrientation(centered ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setGravity(centered ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
        // One dimension pads all four sides of the row and the sides of the text column.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.wp_springboard_item_padding);
        row.setPadding(padding, padding, padding, padding);

        // When provider images are off, the row holds only the text column.
        if (ProviderImages.isEnabled()) {
            int size = context.getResources().getDimensionPixelSize(R.dimen.wp_provider_image_size);
            ProviderImageView photo = new ProviderImageView(context);
            // The photo is given getName while the label below shows getDisplayName.
            photo.setProvider(provider, provider.getName());
            row.addView(photo, new LinearLayout.LayoutParams(size, size));
        }

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Only side padding, which keeps the texts apart from the photo.
        texts.setPadding(padding, 0, padding, 0);
        TextView name = new TextView(context);
        name.setText(provider.getDisplayName());
        texts.addView(name);
        TextView specialty = new TextView(context);
        // hideSpecialty passes null in place of the specialty, yet the TextView is still added, so
        // the column always has two children.
        AppLauncher.setTextOrHide(specialty, hideSpecialty ? null : provider.getSpecialty());
        texts.addView(specialty);
        row.addView(texts);
        view = row;
    }

    public View getView() {
        return view;
    }
}
