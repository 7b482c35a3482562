package epic.mychart.android.library.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.messages.MessageRecipient;

/**
 * A provider's round portrait: the photo when the provider has one, else the initials of the
 * name, which also show while the photo loads.
 */
public class ProviderImageView extends ImageLoaderImageView {
    public ProviderImageView(Context context) {
        super(context);
    }

    public ProviderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the recipient of a message; a null recipient shows the name's initials only.
     */
    public void setProvider(MessageRecipient recipient, String name) {
        showProvider(recipient == null ? null : recipient.getPhotoUrl(), name);
    }

    private void showProvider(final String photoUrl, final String name) {
        setContentDescription(name);
        BitmapDrawable initials = portrait(null, name);
        if (StringUtils.isNullOrWhiteSpace(photoUrl)) {
            setImageDataSource(null, null, initials, null, null);
            return;
        }
        ICacheableImageDataSource photo = () -> photoUrl;
        setImageDataSource(photo, initials, initials, null, loaded -> portrait(loaded.getBitmap(), name));
    }

    private BitmapDrawable portrait(Bitmap photo, String name) {
        int size = getResources().getDimensionPixelSize(R.dimen.wp_provider_image_size);
        int color = ContextCompat.getColor(getContext(), R.color.wp_provider_image_background);
        return new BitmapDrawable(getResources(), UiUtil.createPortrait(getContext(), photo, color, name, size));
    }
}
