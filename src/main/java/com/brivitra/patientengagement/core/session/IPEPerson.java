package com.brivitra.patientengagement.core.session;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Someone whose record can be open: the user or a patient they have access to.
 */
public interface IPEPerson {
    /**
     * ContextProvider.find matches users and patients by this; a person with null never matches.
     */
    String getIdentifier();

    String getName();

    String getFullname();

    String getNickname();

    String getNickname(Context context, boolean forceLoad);

    int getColor(Context context);

    int getTextColor(Context context);

    Bitmap getPhoto(Context context);

    /**
     * With defaultIfUnavailable set, a default image is returned when no photo exists.
     */
    Bitmap getPhoto(Context context, boolean defaultIfUnavailable);

    void updateColorIndex(int index);

    void updateNickname(String nickname);

    void updatePhoto(Bitmap photo);

    boolean hasSecurityPoint(String securityPoint);
}
