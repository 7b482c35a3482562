/*
 * Declares how another component gets an Intent for the app's own compose screen, addressed to a
 * message provider such as an OutpatientProvider.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The app's own message screens.
 */
public interface INativeMessagesComponentAPI extends IComponentAPI {
    Intent getComposeMessageIntent(PatientContext patientContext, Context context, IMessagingComponentAPI.IMessageProvider provider);
}
