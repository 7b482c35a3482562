package com.brivitra.patientengagement.authentication.login.models.loginmethods;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.sources.LoginMethodSource;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * The model for the Org Login methods, falling back to a default icon
 */
public class DefaultIconLoginMethod extends LoginMethod {

    /**
     * Initializes this object
     *
     * @param loginMethodSource [The raw source data]
     * @param language          [The desired language]
     */
    public DefaultIconLoginMethod(LoginMethodSource loginMethodSource, String language) {
        super(loginMethodSource, language);
    }

    /**
     * Retrieves an image data source for the login method's icon, or a default icon if there is none.
     *
     * @param context [An android context]
     * @return [The IImageDataSource for the icon]
     */
    @Override
    public IImageDataSource getIconDataSource(Context context) {
        // The parent's null result means there is no icon to show. It is replaced here, so this
        // method never returns null.
        IImageDataSource dataSource = super.getIconDataSource(context);
        if (dataSource == null) {
            // The question-mark drawable is tinted white before being wrapped, so the fallback
            // matches the white color used for URL icons.
            BitmapDrawable defaultIconDrawable = UiUtil.loadBitmapDrawable(context, R.drawable.wp_circle_with_question_mark);
            UiUtil.tintDrawable(defaultIconDrawable, context.getResources().getColor(R.color.wp_White));
            return new LocalImageDataSource(defaultIconDrawable);
        }

        return dataSource;
    }
}
