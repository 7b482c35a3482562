package com.brivitra.patientengagement.infectioncontrol.models

import android.content.Context

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.IPhonebookEntry
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.IRestrictedAccessTokenLoginListener
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.RestrictedAccessTokenType
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI
import com.brivitra.patientengagement.core.model.LiveModel
import com.brivitra.patientengagement.core.model.LiveModel.LoadingStatus
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.utilities.nullIfTrue
import com.brivitra.patientengagement.infectioncontrol.R

import java.lang.ref.WeakReference

/**
 * A model that obtains a patient's covid status through a pre-login flow
 * that uses a restricted access token.
 *
 * @param context The context to use when requesting pre-login access.
 * @param lifecycleOwner The owner used to observe the covid status view model data.
 * @param covidStatusViewModel The [CovidStatusViewModel] through which the covid status should be requested.
 * @param phonebookEntry The phonebook entry of the patient for whom covid status must be obtained.
 * @param theme The theme to use during the pre-login flow.
 * @param changeListener The model's change listener.
 */

class CovidStatusModel(
    context: Context,
    private var lifecycleOwner: LifecycleOwner,
    private var covidStatusViewModel: CovidStatusViewModel,
    private var phonebookEntry: IPhonebookEntry,
    private var theme: IPETheme,
    private var changeListener: ChangeListener
) : LiveModel(),
    Observer<CovidPatientStatus?> {
    /**
     * This stays null until the first fetch; afterwards later fetches ask the view model to
     * refresh instead of observing a second time.
     */
    private var statusData: LiveData<CovidPatientStatus?>? = null
    /**
     * The context is held weakly so this model does not keep an activity alive while login is in
     * progress.
     */
    private var contextRef: WeakReference<Context>

    var patientContext: PatientContext? = null
        private set
    var covidStatus: CovidPatientStatus? = null
        private set

    /**
     * Once set, a failed state is no longer retried when a new change listener is attached.
     */
    private var lostAccess = false
    private var loadingStatus: LoadingStatus
    var accessMessage: String? = null
        private set

    init {
        contextRef = WeakReference<Context>(context)
        loadingStatus = LoadingStatus.UNSPECIFIED
        // Login starts as soon as the model is built, so the change listener is notified during
        // construction.
        startRestrictedLogin()
    }

    /**
     * Triggers a fetch for covid status data using the covid status view model.
     * Requires a patient context to be acquired from a previous pre-login flow.
     */
    private fun fetchCovidStatus() {
        // nullIfTrue yields null when a patient context exists, so a null value here means the
        // fetch can proceed.
        val missingPatientContext: Boolean? =
            nullIfTrue(patientContext != null)
        if (missingPatientContext == null) {
            val validPatientContext = patientContext!!
            // A status that is already cached is reported as success without another request.
            if (covidStatus != null) {
                updateLoadingStatus(LoadingStatus.SUCCESS)
            } else if (statusData != null) {
                covidStatusViewModel.refreshCovidStatus(validPatientContext)
            } else {
                statusData =
                    covidStatusViewModel.getCovidStatus(validPatientContext)
                // Observation is tied to lifecycleOwner, so updates stop when that owner is
                // destroyed.
                statusData!!.observe(lifecycleOwner, this)
            }
        } else {
            // Without a patient context from login there is nothing to fetch for, so this is a
            // failure.
            updateLoadingStatus(LoadingStatus.FAILURE)
        }
    }

    /**
     * Triggers pre-login and requests a restricted access token for the user given in [phonebookEntry].
     * Upon successful login and validation of the token, [fetchCovidStatus] is called.
     */
    private fun startRestrictedLogin() {
        // Listeners see LOADING before either API lookup, so a missing API moves the state
        // straight from LOADING to FAILURE.
        updateLoadingStatus(LoadingStatus.LOADING)

        // Request the Authentication and InfectionControl API's
        val authenticationComponentAPI: IAuthenticationComponentAPI? =
            ComponentAPIProvider.getInstance()
                .getComponentAPI(
                    ComponentAPIKey.Authentication,
                    IAuthenticationComponentAPI::class.java
                )
        val infectionControlComponentAPI: IInfectionControlComponentAPI? =
            ComponentAPIProvider.getInstance()
                .getComponentAPI(
                    ComponentAPIKey.InfectionControl,
                    IInfectionControlComponentAPI::class.java
                )

        // Both the Authentication and InfectionControl APIs are needed to continue
        if (authenticationComponentAPI != null && infectionControlComponentAPI != null) {

            // Create the listener that will be called when pre-login either succeeds or fails
            val preloginStatusLoginListener: IRestrictedAccessTokenLoginListener =
                object : IRestrictedAccessTokenLoginListener {
                    override fun onLoginSuccess(patientContext: PatientContext) {
                        // The context is stored before the access check so that the token removal
                        // below can refer to it.
                        setPatientContext(patientContext)
                        val result: ComponentAccessResult =
                            infectionControlComponentAPI.getCovidStatusAccessResult(patientContext)
                        if (result === ComponentAccessResult.ACCESS_ALLOWED) {
                            fetchCovidStatus()
                        } else {
                            // When access is denied, the restricted token is removed from both
                            // device and server, and lostAccess stops later automatic retries.
                            authenticationComponentAPI.removeRestrictedAccessTokenFromDeviceAndServer(
                                RestrictedAccessTokenType.PreloginCovidStatus,
                                this@CovidStatusModel.patientContext
                            )
                            // The message is null if the context has already been collected.
                            setAccessMessage(
                                contextRef.get()
                                    ?.getString(R.string.wp_infection_control_prelogin_covid_lost_access)
                            )
                            setLostAccess(true)
                            updateLoadingStatus(LoadingStatus.FAILURE)
                        }
                    }

                    override fun onLoginError(errorMessage: String?) {
                        // The error message may be null; it is stored as is and becomes
                        // accessMessage.
                        setAccessMessage(errorMessage)
                        updateLoadingStatus(LoadingStatus.FAILURE)
                    }
                }

            // Start the login flow
            authenticationComponentAPI.loginWithRestrictedAccessToken(
                contextRef.get(),
                RestrictedAccessTokenType.PreloginCovidStatus,
                phonebookEntry,
                theme,
                preloginStatusLoginListener
            )
        } else {
            // If we were unable to get access to APIs for pre-login/Covid status, report failure
            updateLoadingStatus(LoadingStatus.FAILURE)
        }
    }

    /**
     * Updates the model's loading status and notifies the changeListener
     *
     * @param loadingStatus The new loading status
     */
    private fun updateLoadingStatus(loadingStatus: LoadingStatus) {
        // Every status change is reported, even when the new status equals the old one.
        this.loadingStatus = loadingStatus

        // Model state has changed, propagate this to the listener
        changeListener.onStateChanged()
    }

    /**
     * Returns true if this model has retrieved covid status and the user of the
     * patient context can access covid status.
     *
     * @return True if the user has access to full covid status.
     */
    val isCovidStatusAccessible: Boolean
        get() {
            val patientContext = patientContext
            val user: IPEUser? = patientContext?.getUser()
            val isUserAccessible =
                patientContext != null && user != null && user.canAccessCovidStatus()
            // Both a loaded status and the user's permission are needed; either alone gives false.
            return covidStatus != null && isUserAccessible
        }

    override fun getLoadingStatus(): LoadingStatus {
        return loadingStatus
    }

    /**
     * A null emission from the view model is treated as a failed load and leaves any previous
     * covidStatus in place.
     */
    override fun onChanged(covidStatus: CovidPatientStatus?) {
        if (covidStatus != null) {
            setCovidStatus(covidStatus)
            updateLoadingStatus(LoadingStatus.SUCCESS)
        } else {
            updateLoadingStatus(LoadingStatus.FAILURE)
        }
    }

    /**
     * Resets the model and re-starts the login/request covid status flow.
     */
    fun reset() {
        // statusData is kept, so the next fetch calls refresh on the existing observation rather
        // than observing again.
        covidStatus = null
        patientContext = null
        startRestrictedLogin()
    }

    /**
     * Attaches the new change listener to the current
     * model. Also restarts the login if the model
     * currently has a failed state and has not lost access.
     *
     * @param changeListener The new change listener.
     */
    fun setChangeListener(changeListener: ChangeListener) {
        this.changeListener = changeListener
        // Only a failure caused by something other than lost access is retried when the listener
        // changes.
        if (loadingStatus === LoadingStatus.FAILURE) {
            if (!lostAccess) {
                startRestrictedLogin()
            }
        }
    }

    /**
     * Updates the covid status.
     * @param covidStatus The new covid status.
     */
    private fun setCovidStatus(covidStatus: CovidPatientStatus?) {
        this.covidStatus = covidStatus
    }

    /**
     * Updates the access message.
     * @param accessMessage The new access message.
     */
    private fun setAccessMessage(accessMessage: String?) {
        this.accessMessage = accessMessage
    }

    /**
     * Updates the patient context.
     * @param patientContext The new patient context.
     */
    private fun setPatientContext(patientContext: PatientContext?) {
        this.patientContext = patientContext
    }

    /**
     * Indicates that the model has lost access to covid status.
     * @param hasLostAccess Whether the model lost access.
     */
    private fun setLostAccess(hasLostAccess: Boolean) {
        this.lostAccess = hasLostAccess
    }

    /**
     * An interface for notifying when the CovidStatusModel has changed.
     */
    interface ChangeListener {
        /**
         * Triggered when the model has a state change.
         */
        fun onStateChanged()
    }
}
