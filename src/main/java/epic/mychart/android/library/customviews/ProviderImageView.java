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
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * A provider's photo, loaded from the server; a message recipient's round portrait shows the
 * initials of the name while the photo loads or when there is none.
 */
public class ProviderImageView extends ImageLoaderImageView {
    public ProviderImageView(Context context) {
        super(context);
    }

    public ProviderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProviderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * True when the server shows provider photos and has one of this provider.
     */
    public static boolean hasPhoto(Provider provider) {
        // All three must hold: a provider, a photo URL, and a server that supports provider
        // photos.
        return provider != null && provider.getImageURL() != null && SessionStore.supportsProviderPhotos();
    }

    /**
     * Shows the provider's photo, described by the name for accessibility.
     */
    public void setProvider(Provider provider, String name) {
        setContentDescription(name);
        // Unlike the recipient overload, this passes no initials portrait, so nothing stands in
        // for the photo.
        setImageDataSource(provider, null, null, null, null);
    }

    /**
     * Shows the recipient of a message; a null recipient shows the name's initials only.
     */
    public void setProvider(MessageRecipient recipient, String name) {
        final String photoUrl = recipient == null ? null : recipient.getPhotoUrl();
        setContentDescription(name);
        // Built up front because both branches use it.
        BitmapDrawable initials = portrait(null, name);
        // A blank URL counts as no photo, so nothing is requested and only the initials show.
        if (StringUtils.isNullOrWhiteSpace(photoUrl)) {
            setImageDataSource(null, null, initials, null, null);
            return;
        }
        // The lambda captures photoUrl, which is why the variable is final.
        ICacheableImageDataSource photo = () -> photoUrl;
        // The loaded photo goes through the same portrait builder, so it has the same size and
        // shape as the initials it replaces.
        setImageDataSource(photo, initials, initials, null, loaded -> portrait(loaded.getBitmap(), name));
    }

    private BitmapDrawable portrait(Bitmap photo, String name) {
        // The size is in pixels from a dimension resource, so it follows the screen density.
        int size = getResources().getDimensionPixelSize(R.dimen.wp_provider_image_size);
        int color = ContextCompat.getColor(getContext(), R.color.wp_provider_image_background);
        return new BitmapDrawable(getResources(), UiUtil.createPortrait(getContext(), photo, color, name, size));
    }
}
