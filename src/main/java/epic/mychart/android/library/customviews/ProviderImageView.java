package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;

import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * A provider's photo, loaded from the server.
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
        return provider != null && provider.getImageURL() != null && SessionStore.supportsProviderPhotos();
    }

    /**
     * Shows the provider's photo, described by the name for accessibility.
     */
    public void setProvider(Provider provider, String name) {
        setContentDescription(name);
        setImageDataSource(provider, null, null, null, null);
    }
}
