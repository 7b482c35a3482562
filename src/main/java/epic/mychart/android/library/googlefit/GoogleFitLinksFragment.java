/*
 * Shows and manages the current person's Google Fit connection: Google Sign-In, the exchange of
 * the server auth code for tokens, linking with the server, per-row sync toggles, the Wi-Fi-only
 * switch, other linked devices and manual sync. In onCreate it reads the arguments and stored
 * prefs and builds the sign-in client. onViewCreated then either resumes sign-in or shows the
 * disconnected state. A sign-in result goes through handleAccount and the token request into
 * updateConnectionUi, which fetches a linked id, enables sync and saves the settings bundle
 * through GoogleFitPrefs. The helper callbacks read and reset package-private fields here:
 * syncing, connectedNow, linksRoot, syncingView, linkedId, decimals, wifiOnly and resultIntent.
 * Every change is reported to the host activity as extras on resultIntent, set with RESULT_OK.
 */
package epic.mychart.android.library.googlefit;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.fragments.BaseFragment;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.trackmyhealth.FlowsheetDataType;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SharedPrefs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fragment to display the status of the integration with Google Fit.
 */
public class GoogleFitLinksFragment extends BaseFragment
{
    /**
     * Prefix for argument keys, result extras and the first-time prompt key, so they stay distinct
     * from other keys in the same bundle or store.
     */
    private static final String PKG = GoogleFitLinksFragment.class.getName();

    /**
     * Request code that onActivityResult matches to send the sign-in intent's result to
     * handleSignInResult.
     */
    private static final int REQUEST_CODE_GFT_SIGNIN = 1979;

    /**
     * Package-private so SyncNowCallback and SyncResultCallback can show it again after a sync has
     * hidden it.
     */
    View linksRoot;

    private View linkContainer;
    private View signInContainer;
    private ImageView signInLogo;
    private TextView signInText;
    private TextView helpText;

    private ImageView profileImage;
    private ImageView connectingImage;
    private TextView mailText;
    private TextView patientName;
    private View dataSwitchRoot;
    private View dataSwitchContainer;
    private Switch dataSwitch;
    private LinearLayout linkedRowsRoot;
    private TextView linkedRowsHeader;
    private TextView lastSyncText;
    private LinearLayout linkedDevicesRoot;
    private TextView linkedDevicesHeader;

    /**
     * Stored connection state (tokens, linked id, disabled rows, Wi-Fi-only) that outlives this
     * screen.
     */
    private GoogleFitPrefs fitPrefs;
    /**
     * In-memory values from the latest sign-in and token exchange; clearAccountInfo resets them to
     * empty strings and zero.
     */
    private String accountEmail = "";
    private String refreshToken = "";
    private String accessToken = "";
    private long tokenExpiry = 0;
    private GoogleFitInfo fitInfo;
    /**
     * Set from GoogleFitApi in onCreate, then used by the sign-in options, the token exchange,
     * SyncTask and the sync bundle.
     */
    private String clientId = "";
    private String clientSecret = "";
    /**
     * Server id for this device's link; null or blank means not linked yet. It keys the last-sync
     * lookups and the saved row data.
     */
    String linkedId;
    /**
     * Display titles keyed by flowsheet row id; newInstance stores its auth map under the row-name
     * key, and onCreate reads that map back here.
     */
    private HashMap<Integer, String> rowNames;
    /**
     * Decimal places per row id; package-private so SyncNowCallback can pass it to the upload.
     */
    HashMap<Integer, Integer> decimals;
    /**
     * Unit per row id, flattened by getWeightUnitString for the sync bundle.
     */
    private HashMap<Integer, String> weightUnits;
    /**
     * Subtitle view of each row cell, so showRowLastReadings can update the text in place. Rows
     * that buildLinkedRows skips have no entry.
     */
    private final Map<Integer, TextView> rowSubtitles = new HashMap<>();
    /**
     * The row click handler keeps these two sets disjoint, moving a row id from one to the other.
     * Both go into the sync bundle.
     */
    private final Set<Integer> enabledRows = new HashSet<>();
    private final Set<Integer> disabledRows = new HashSet<>();
    /**
     * Mirrors the data switch and is persisted by saveSettings; package-private for the upload in
     * SyncNowCallback.
     */
    boolean wifiOnly;
    /**
     * Read from the arguments and consumed once in onViewCreated.
     */
    private boolean trySignIn;
    /**
     * Blocks overlapping startSync calls; set in startSync and cleared by the sync callbacks when
     * a sync ends.
     */
    boolean syncing;
    /**
     * Set true when a link is made on this screen; cleared by either sync callback once a sync
     * ends.
     */
    boolean connectedNow;
    View syncingView;
    private TextView syncingMessage;
    private GoogleSignInOptions signInOptions;
    private GoogleSignInClient signInClient;
    /**
     * Decides whether the sign-in button disconnects or signs in, and whether the sync-now menu
     * item is added.
     */
    private boolean signedIn = false;
    /**
     * Set when the user agrees to replace an existing connection. handleAccount then signs out
     * first, and signOut restarts sign-in after clearing it.
     */
    private boolean pendingReconnect;
    /**
     * Collects the connection status, other connections and reload flag; it is handed to the
     * activity with RESULT_OK after each change.
     */
    final Intent resultIntent = new Intent();

    /**
     * With a null fitInfo no arguments are set at all, so onCreate leaves fitInfo, rowNames,
     * decimals and weightUnits null and trySignIn false.
     */
    public static GoogleFitLinksFragment newInstance(GoogleFitInfo fitInfo, HashMap<Integer, String> auth, HashMap<Integer, Integer> decimals, HashMap<Integer, String> weightUnits, boolean trySignIn)
    {
        GoogleFitLinksFragment fragment = new GoogleFitLinksFragment();
        if (fitInfo != null)
        {
            Bundle args = new Bundle();
            args.putParcelable(PKG + "#KEY_GOOGLE_FIT_INFO", fitInfo);
            args.putSerializable(PKG + "#KEY_GOOGLE_FIT_ROW_NAME", auth);
            args.putSerializable(PKG + "#KEY_GOOGLE_FIT_DECIMALS", decimals);
            args.putSerializable(PKG + "#KEY_GOOGLE_FIT_WEIGHT_UNIT", weightUnits);
            args.putBoolean(PKG + "#KEY_GOOGLE_FIT_TRY_SIGN_IN", trySignIn);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Order matters: clientId must be loaded before configureSignIn requests the server auth code,
     * and the arguments must be read before loadEnabledRows uses fitInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Lets onCreateOptionsMenu add the sync-now item.
        setHasOptionsMenu(true);

        clientId = GoogleFitApi.getClientId(getContext());
        clientSecret = GoogleFitApi.getClientSecret(getContext());

        fitPrefs = new GoogleFitPrefs(getContext());
        wifiOnly = fitPrefs.isWifiOnly();
        Bundle args = getArguments();
        if (args != null)
        {
            fitInfo = args.getParcelable(PKG + "#KEY_GOOGLE_FIT_INFO");
            rowNames = (HashMap<Integer, String>)args.getSerializable(PKG + "#KEY_GOOGLE_FIT_ROW_NAME");
            decimals = (HashMap<Integer, Integer>)args.getSerializable(PKG + "#KEY_GOOGLE_FIT_DECIMALS");
            weightUnits = (HashMap<Integer, String>)args.getSerializable(PKG + "#KEY_GOOGLE_FIT_WEIGHT_UNIT");
            trySignIn = args.getBoolean(PKG + "#KEY_GOOGLE_FIT_TRY_SIGN_IN", false);
        }
        // Runs before the views exist because buildLinkedRows sets each toggle from enabledRows.
        loadEnabledRows();

        configureSignIn();
    }

    /**
     * Inflates the layout, finds the views, wires the click and accessibility handlers and applies
     * the theme; the connection state itself is applied later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wp_gft_google_fit_links, container, false);

        syncingView = view.findViewById(R.id.wp_google_fit_syncing);
        syncingMessage = syncingView.findViewById(R.id.wp_loading_message);
        syncingMessage.setText(R.string.wp_google_fit_syncing);

        linksRoot = view.findViewById(R.id.wp_google_fit_links_root);
        signInContainer = view.findViewById(R.id.wp_google_fit_sign_in_container);
        signInLogo = view.findViewById(R.id.wp_google_sign_in_logo);
        signInText = view.findViewById(R.id.wp_google_sign_in_text);
        helpText = view.findViewById(R.id.wp_google_fit_help_text_view);
        helpText.setText(getDisconnectHelpText());
        // One button serves both actions: once signedIn it asks to disconnect, otherwise it starts
        // the sign-in flow.
        signInContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (signedIn)
                {
                    confirmDisconnect();
                }
                else
                {
                    handleSignInClick();
                }
            }
        });
        profileImage = view.findViewById(R.id.wp_google_profile_image);
        connectingImage = view.findViewById(R.id.wp_google_mychart_connecting);
        // In right-to-left locales the connecting arrow is flipped on both axes, which turns the
        // image half a turn.
        if (LocaleUtil.isRightToLeft(getContext()))
        {
            connectingImage.setScaleX(-1);
            connectingImage.setScaleY(-1);
        }
        mailText = view.findViewById(R.id.wp_google_mail);
        patientName = view.findViewById(R.id.wp_patient_full_name);
        patientName.setText(SessionStore.getCurrentPerson().getName());

        dataSwitchRoot = view.findViewById(R.id.wp_data_switch_root);

        dataSwitchContainer = view.findViewById(R.id.wp_data_switch_container);
        dataSwitch = view.findViewById(R.id.wp_data_switch);
        // The switch starts from the stored Wi-Fi-only value read in onCreate.
        dataSwitch.setChecked(wifiOnly);
        // Taps on the whole container flip the switch by hand: the new value is the inverse of the
        // current check. It goes into wifiOnly and is saved at once, so the background sync sees
        // it.
        dataSwitchContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                wifiOnly = !dataSwitch.isChecked();
                dataSwitch.setChecked(wifiOnly);
                saveSettings();
            }
        });

        linkedRowsRoot = view.findViewById(R.id.wp_google_fit_linked_rows_root);
        linkedRowsHeader = view.findViewById(R.id.wp_google_fit_linked_rows_header);

        lastSyncText = view.findViewById(R.id.wp_google_fit_last_sync);

        linkedDevicesRoot = view.findViewById(R.id.wp_google_fit_linked_devices_root);
        linkedDevicesHeader = view.findViewById(R.id.wp_google_fit_linked_devices_header);

        linkContainer = view.findViewById(R.id.wp_google_fit_link_container);
        linkContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The description is rebuilt each time the node info is requested, so it reflects the
        // syncing flag at that moment.
        ViewCompat.setAccessibilityDelegate(linkContainer, new AccessibilityDelegateCompat(){
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat accessibilityNodeInfo)
            {
                super.onInitializeAccessibilityNodeInfo(host, accessibilityNodeInfo);

                if (syncing)
                {
                    accessibilityNodeInfo.setContentDescription(getString(R.string.wp_trackmyhealth_acc_healthapp_is_syncing, MyChartManager.getApplicationName(getContext())));
                }
                else
                {
                    accessibilityNodeInfo.setContentDescription(getString(R.string.wp_trackmyhealth_acc_healthapp_sync, MyChartManager.getApplicationName(getContext())));
                }
            }
        });

        //apply theme
        IPETheme theme = ContextProvider.getCurrentTheme();
        // With no current theme the layout's own colours are kept.
        if (theme != null)
        {
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));

            linkedRowsHeader.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            linkedDevicesHeader.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
        return view;
    }

    /**
     * Chooses the starting state. With a stored connection or a sign-in request, it shows the
     * connected UI first and starts sign-in, and the sign-in handlers make linksRoot visible
     * later. Otherwise it shows the disconnected UI and reveals linksRoot here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        buildLinkedRows();

        if (fitPrefs.isConnected() || trySignIn)
        {
            setConnectedUi(true);

            //If we're being told to sign in, but we already have tokens, reconfigure to use the account immediately.
            if (fitPrefs.isConnected() && trySignIn)
            {
                // Brings the stored refresh token and linked id back into memory and saves again,
                // so the sync bundle carries them.
                refreshToken = fitPrefs.getRefreshToken();
                linkedId = fitPrefs.getLinkedId();
                saveSettings();
            }
            // Cleared so the sign-in request acts only once.
            trySignIn = false;
            startSignIn();
        }
        else
        {
            setConnectedUi(false);
            linksRoot.setVisibility(View.VISIBLE);
        }

        // Built in both branches, since other linked devices are listed whatever this device's
        // state.
        buildLinkedDevices();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * The sync item is added only when signedIn. The findItem check keeps the item from being
     * inflated twice when invalidateOptionsMenu rebuilds the menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        if (signedIn && menu.findItem(R.id.wp_gft_sync_now) == null)
        {
            inflater.inflate(R.menu.wp_gft_sync, menu);
        }

        //apply theme to the menu
        IPETheme theme = ContextProvider.getCurrentTheme();
        UiUtil.tintMenuItems(getContext(), menu, theme);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.wp_gft_sync_now)
        {
            // false keeps the activity open, so the result appears as a Snackbar or dialog here.
            startSync(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears only the in-memory values; stored prefs are cleared separately through
     * fitPrefs.clear.
     */
    private void clearAccountInfo()
    {
        accountEmail = "";
        refreshToken = "";
        accessToken = "";
        tokenExpiry = 0;
    }

    /**
     * requestScopes takes one Scope plus varargs, so the enabled scopes are split into the first
     * one and the rest. With three enabled scopes, first gets the first one and others has length
     * 2. The server auth code is requested for clientId with forceCodeForRefreshToken set, so the
     * later exchange can return a refresh token.
     */
    private void configureSignIn()
    {
        List<GoogleFitScope> scopes = GoogleFitScope.getEnabledScopes();
        Scope first = null;
        Scope[] others = new Scope[scopes.size() - 1];
        int offset = 0;
        for (GoogleFitScope scope : scopes)
        {
            if (first == null)
            {
                first = new Scope(scope.getScope());
            }
            else
            {
                others[offset] = new Scope(scope.getScope());
                offset++;
            }
        }
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestScopes(first, others);
        builder.requestEmail();
        builder.requestServerAuthCode(clientId, true);
        signInOptions = builder.build();
        signInClient = GoogleSignIn.getClient(getContext(), signInOptions);
    }

    /**
     * If nothing is connected here but hasExistingConnection reports a connection, the user must
     * confirm before it is replaced, and only the positive button proceeds. Otherwise sign-in
     * starts directly.
     */
    private void handleSignInClick()
    {
        if (!fitPrefs.isConnected() && fitPrefs.hasExistingConnection())
        {
            AlertDialogHelper.showConfirmDialog(getContext(), getString(R.string.wp_google_fit_existing_title), getString(R.string.wp_google_fit_existing_message, SessionStore.getUser().getName(), SessionStore.getServer().getName()), getString(R.string.wp_google_fit_existing_positive_button),
                    getString(R.string.wp_google_fit_existing_negative_button), new AlertDialogHelper.ConfirmDialogListener()
                    {
                        @Override public void onPositiveClick(DialogInterface dialogInterface, int i)
                        {
                            onReconnectConfirmed();
                        }

                        @Override public void onNegativeClick(DialogInterface dialogInterface, int i)
                        {
                        }

                        @Override public void onDismiss(DialogInterface dialogInterface)
                        {
                        }
                    });
        }
        else
        {
            startSignIn();
        }
    }

    /**
     * A cached Google account is reused only when the stored tokens and a non-blank refresh token
     * are both present. It then goes to handleAccount without a token exchange. Otherwise the
     * Google sign-in screen is launched, and its result returns through onActivityResult.
     */
    private void startSignIn()
    {
        // Check for existing Google Sign In account, if the user is already signed in
        // the sign-in intent is not launched.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getContext());
        boolean hasTokens = fitPrefs.isConnected();
        boolean hasRefresh = !StringUtils.isNullOrWhiteSpace(fitPrefs.getRefreshToken());
        if (account != null && hasTokens && hasRefresh)
        {
            handleAccount(account, false);
        }
        else
        {
            startActivityForResult(signInClient.getSignInIntent(), REQUEST_CODE_GFT_SIGNIN);
        }
    }

    /**
     * pendingReconnect must be set before startSignIn, so that handleAccount signs out the account
     * that comes back. signOut then clears the flag and signs in again.
     */
    private void onReconnectConfirmed()
    {
        //clear our local settings and let them sign in.
        fitPrefs.clear();
        pendingReconnect = true;
        startSignIn();
    }

    /**
     * Only the positive button acts, by calling signOut; cancelling or dismissing leaves the
     * connection as it is.
     */
    private void confirmDisconnect()
    {
        //Confirm Disconnection
        AlertDialogHelper.showConfirmDialog(getContext(), getString(R.string.wp_google_fit_disconnect_title), getString(R.string.wp_google_fit_disconnect_message, SessionStore.getUser().getName(), SessionStore.getCurrentPerson().getName()),
                getString(R.string.wp_google_fit_disconnect_positive_button), getString(R.string.wp_google_fit_disconnect_negative_button),
                new AlertDialogHelper.ConfirmDialogListener()
        {
            @Override public void onPositiveClick(DialogInterface dialogInterface, int i)
            {
                signOut();
            }

            @Override public void onNegativeClick(DialogInterface dialogInterface, int i)
            {
            }

            @Override public void onDismiss(DialogInterface dialogInterface)
            {
            }
        });
    }

    /**
     * Stored prefs are cleared before the Google sign-out starts. The completion listener is bound
     * to the activity, so it is dropped once that activity stops.
     */
    final void signOut()
    {
        //Disconnect Google Fit
        fitPrefs.clear();

        signInClient.signOut().addOnCompleteListener(getActivity(), new OnCompleteListener<Void>()
        {
            @Override public void onComplete(Task<Void> task)
            {
                if (task.isSuccessful())
                {
                    // updateConnectionUi(false, …) also unlinks this device on the server when a
                    // linkedId is known.
                    updateConnectionUi(false, false);
                    clearAccountInfo();
                    if (pendingReconnect)
                    {
                        // The flag is cleared before startSignIn, so the next account is kept
                        // rather than signed out again.
                        pendingReconnect = false;
                        startSignIn();
                    }
                }
                else
                {
                    // If the sign-out fails, the content is shown again but the signed-in UI and
                    // signedIn stay as they were.
                    linksRoot.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Tells the UI to reflect whether the user is currently signed in.  This doesn't change anything in the backend (ie doesn't actually sign in or out the
     * user) and is just to toggle the appearance of the option.
     *
     * @param signedIn True if the user should be given the option to sign out, or False if they should be given the option to sign in.
     */
    private void setConnectedUi(boolean signedIn)
    {
        // handleSignInClick and onCreateOptionsMenu later read the field written here.
        this.signedIn = signedIn;
        if (signedIn)
        {
            signInText.setText(R.string.wp_disconnect_from_google_fit);
            signInLogo.setVisibility(View.GONE);
        }
        else
        {
            signInText.setText(R.string.wp_sign_in_with_google);
            signInLogo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A failed or cancelled sign-in leaves the account null and shows the connection that is stored.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask)
    {
        GoogleSignInAccount account = null;
        try
        {
            // getResult throws ApiException when the sign-in task failed, including when the user
            // cancelled.
            account = completedTask.getResult(ApiException.class);
        }
        catch (ApiException e)
        {
            // Sign-in failed; the account stays null.
        }
        if (account != null)
        {
            handleAccount(account, true);
        }
        else
        {
            // After a failed sign-in the UI falls back to the stored connection, so an earlier
            // connection still shows as connected.
            setConnectedUi(fitPrefs.isConnected());
            linksRoot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * There are three outcomes. With no Android account it shows the disconnected UI. With a
     * reconnect pending it signs out, which then restarts sign-in. Otherwise it records the email
     * and either updates the UI directly or first exchanges the server auth code for tokens.
     * retrieveTokens is false for a cached account, so no exchange happens and no settings are
     * saved.
     */
    private void handleAccount(GoogleSignInAccount account, boolean retrieveTokens)
    {
        if (account.getAccount() == null)
        {
            //The user didn't sign in or something went wrong
            setConnectedUi(false);
            linksRoot.setVisibility(View.VISIBLE);
        }
        else if (pendingReconnect)
        {
            //A reconnect is pending, so sign out first
            signOut();
        }
        else
        {
            accountEmail = account.getEmail();
            final String code = account.getServerAuthCode();

            // Without a code there is nothing to exchange, so it only shows the connected state
            // and passes false so no settings are saved.
            if (!retrieveTokens || StringUtils.isNullOrWhiteSpace(code))
            {
                updateConnectionUi(true, false);
                return;
            }

            //Now request the refresh and access tokens
            GoogleFitApi.requestTokens(clientId, clientSecret, code, new GoogleFitApi.TokenCallback()
            {
                @Override public void onSucceeded(GoogleFitTokens result)
                {
                    refreshToken = result.getRefreshToken();
                    accessToken = result.getAccessToken();
                    // The expires-in value is kept as returned and later handed to
                    // GoogleFitApi.enableSync.
                    tokenExpiry = result.getExpiresIn();
                    // true makes updateConnectionUi save settings with the new tokens.
                    updateConnectionUi(true, true);
                }

                @Override public void onFailed()
                {
                    // A failed token exchange ends the screen: dismissing the generic error
                    // finishes the activity.
                    AlertDialogHelper.showAlert(getContext(), 0, R.string.wp_generic_servererror, 0, new AlertDialogHelper.DismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface)
                        {
                            getActivity().finish();
                        }

                        @Override
                        public void onButtonClick(DialogInterface dialogInterface, int i)
                        {

                        }
                    });
                }

            });

        }
    }

    /**
     * Applies the signed-in or signed-out state to the views and syncs the link with the server.
     * When signed in, it reuses a known link or asks for a new linked id. When signed out, it
     * clears prefs and unlinks a known linkedId. In both cases it rebuilds the menu and posts the
     * result.
     */
    private void updateConnectionUi(boolean signedIn, boolean saveSettings)
    {
        setConnectedUi(signedIn);
        linksRoot.setVisibility(View.VISIBLE);

        if (signedIn)
        {
            //Update the UI
            helpText.setText(getConnectHelpText());
            connectingImage.setImageResource(R.drawable.wp_gft_arrow);

            mailText.setText(accountEmail);

            dataSwitchRoot.setVisibility(View.VISIBLE);

            //remember which user is linked
            if (fitInfo.getConnectionStatus().isLinked() && fitInfo.getConnectionStatus().isConnected() && !StringUtils.isNullOrWhiteSpace(linkedId = fitPrefs.getLinkedId()))
            {
                refreshSyncStatus();
                // The linked-user value is the org id joined directly to the current person's
                // account id.
                SharedPrefs.putString("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER", CustomStrings.getOrgId() + SessionStore.getCurrentPerson().getAccountId());
                if (saveSettings)
                {
                    saveSettings();
                }
                linkedRowsRoot.setVisibility(View.VISIBLE);
                showFirstTimePrompt();
            }

            if (StringUtils.isNullOrWhiteSpace(linkedId))
            {
                //no linked id yet, so request one from the server
                linkedRowsRoot.setVisibility(View.INVISIBLE);
                GoogleFitApi.requestLinkedId(new GoogleFitApi.ResultCallback()
                {
                    @Override
                    public void onSucceeded(String finalResult)
                    {
                        linkedId = finalResult;
                        // With the new linkedId the row and overall last-sync texts can be looked
                        // up.
                        refreshSyncStatus();

                        // Skip the initial background sync
                        SharedPrefs.putBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", true);

                        //remember which user is linked
                        SharedPrefs.putString("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER", CustomStrings.getOrgId() + SessionStore.getCurrentPerson().getAccountId());
                        fitInfo.getConnectionStatus().setLinked(true);
                        fitInfo.getConnectionStatus().setConnected(true);
                        // Status 1 marks a new link; the unlink path writes -1 under the same key.
                        resultIntent.putExtra(PKG + "#KEY_CONNECTION_STATUS", 1);
                        getActivity().setResult(Activity.RESULT_OK, resultIntent);
                        connectedNow = true;

                        //enable automatic sync and save out preferences
                        GoogleFitApi.enableSync(getContext(), linkedId, accessToken, tokenExpiry);
                        saveSettings();
                        linkedRowsRoot.setVisibility(View.VISIBLE);
                        showFirstTimePrompt();

                        signInText.setText(R.string.wp_disconnect_from_google_fit);
                    }

                    @Override
                    public void onFailed(ServerError error)
                    {
                        // The rows were hidden while the request ran, so they are shown again
                        // before the error is handled.
                        linkedRowsRoot.setVisibility(View.VISIBLE);
                        onWebServiceTaskFailed(error, true);
                    }
                });
            }
        }
        else
        {
            // Prefs are cleared here too, so every path into the signed-out state leaves no stored
            // tokens.
            fitPrefs.clear();

            helpText.setText(getDisconnectHelpText());
            connectingImage.setImageResource(R.drawable.wp_gft_arrow_dotted);
            mailText.setText(R.string.wp_google_fit_name);

            dataSwitchRoot.setVisibility(View.GONE);

            profileImage.setImageResource(R.drawable.wp_gft_device);

            if (!StringUtils.isNullOrWhiteSpace(linkedId))
            {
                // The unlink uses this device's id. Only if it succeeds is linkedId forgotten, the
                // linked-user key removed and status -1 reported.
                GoogleFitApi.unlink(AppPreferences.getDeviceId(), new GoogleFitApi.ResultCallback()
                {
                    @Override
                    public void onSucceeded(String finalResult)
                    {
                        //Clear out the linked user if they were previously connected
                        linkedId = null;
                        SharedPrefs.remove("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER");

                        fitInfo.getConnectionStatus().setLinked(false);
                        fitInfo.getConnectionStatus().setConnected(false);
                        resultIntent.putExtra(PKG + "#KEY_CONNECTION_STATUS", -1);
                        getActivity().setResult(Activity.RESULT_OK, resultIntent);

                        signInText.setText(R.string.wp_sign_in_with_google);
                    }

                    @Override
                    public void onFailed(ServerError error)
                    {
                        onWebServiceTaskFailed(error, true);
                    }
                });
            }
            linkedRowsRoot.setVisibility(View.GONE);
        }

        // Makes onCreateOptionsMenu run again with the new signedIn value.
        getActivity().invalidateOptionsMenu(); //to update the "sync now" option
        // Posts the result now, so the activity has the current extras even if the async callbacks
        // above never finish.
        getActivity().setResult(Activity.RESULT_OK, resultIntent);
    }

    /**
     * The flag is keyed with the user key prefix and defaults to true. The first call shows the
     * alert and stores false, so later calls show nothing.
     */
    private void showFirstTimePrompt()
    {
        final String IS_FIRST_TIME_PROMPT = PKG + "#ARG_FIRST_TIME_PROMPT";
        String key = SharedPrefs.getUserKeyPrefix()  + IS_FIRST_TIME_PROMPT;
        if (SharedPrefs.getBoolean(key, true))
        {
            String titleText = getString(R.string.wp_google_fit_sync_enabled, getString(R.string.wp_google_fit_data_switch_text));
            AlertDialogHelper.showAlert(getContext(), titleText);
            SharedPrefs.putBoolean(key, false);
        }
    }

    /**
     * Returns the text we should display at the top of the links page if the user is currently disconnected from Google Fit.
     *
     * @return The text to display at the top of the links page when Google Fit is disconnected.
     */
    private String getDisconnectHelpText()
    {
        String orgName = MyChartManager.getApplicationName(getContext());
        return getString(R.string.wp_connect_to_google_fit_help_text_off, orgName);
    }

    /**
     * Returns the text we should display at the top of the links page when the user is currently connected to Google Fit.
     *
     * @return The text to display at the top of the links page when Google Fit is connected.
     */
    private String getConnectHelpText()
    {
        String orgName = MyChartManager.getApplicationName(getContext());
        return getString(R.string.wp_connect_to_google_fit_help_text_on, orgName);
    }

    /**
     * Prepares the linked rows cells for display.
     */
    private void buildLinkedRows()
    {
        // Clears the subtitle map so it only holds cells built in this pass.
        rowSubtitles.clear();

        LayoutInflater inflater = getActivity().getLayoutInflater();

        for (int rowId : fitInfo.getRowIds())
        {
            final FlowsheetDataType dataType = FlowsheetDataType.toDataType(rowId);
            // Diastolic gets no cell of its own because the systolic cell toggles both. Rows whose
            // type has no image are skipped too, so they have no subtitle entry.
            if (dataType == FlowsheetDataType.DIASTOLIC || dataType.getImageResourceId() == 0)
            {
                continue;
            }
            final LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.wp_gft_linked_row_cell, linkedRowsRoot, false);
            final ImageView imageView = layout.findViewById(R.id.wp_google_fit_connected_row_image);
            imageView.setImageResource(dataType.getImageResourceId());

            final TextView titleTextView = layout.findViewById(R.id.wp_google_fit_linked_row_title);
            titleTextView.setText(rowNames.get(rowId));

            final TextView subtitleTextView = layout.findViewById(R.id.wp_google_fit_linked_row_subtitle);
            rowSubtitles.put(rowId, subtitleTextView);
            final Switch toggle = layout.findViewById(R.id.wp_google_fit_row_switch);
            toggle.setChecked(enabledRows.contains(rowId));

            // A last-sync time above zero is shown as a date-time; otherwise the layout's default
            // subtitle stays.
            long lastSync = SyncTask.getLastRowSyncTime(linkedId, rowId);
            if (lastSync > 0)
            {
                String date = DateUtil.formatDate(getContext(), new Date(lastSync), DateUtil.DateFormatType.DATETIME);
                subtitleTextView.setText(getString(R.string.wp_google_fit_linked_rows_has_readings, date));
            }

            // Each tap flips the toggle and moves the row between the two sets. Systolic and
            // diastolic always move together: disabling systolic also adds DIASTOLIC's value to
            // disabledRows and removes it from enabledRows. The settings are saved at once.
            layout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    boolean isEnabled = !toggle.isChecked();
                    toggle.setChecked(isEnabled);
                    if (isEnabled)
                    {
                        enabledRows.add(rowId);
                        disabledRows.remove(rowId);
                        FlowsheetDataType dataType = FlowsheetDataType.toDataType(rowId);
                        if (dataType == FlowsheetDataType.SYSTOLIC)
                        {
                            int otherRowId = FlowsheetDataType.DIASTOLIC.getValue();
                            enabledRows.add(otherRowId);
                            disabledRows.remove(otherRowId);
                        }
                        else if (dataType == FlowsheetDataType.DIASTOLIC)
                        {
                            int otherRowId = FlowsheetDataType.SYSTOLIC.getValue();
                            enabledRows.add(otherRowId);
                            disabledRows.remove(otherRowId);
                        }
                    }
                    else
                    {
                        enabledRows.remove(rowId);
                        disabledRows.add(rowId);
                        FlowsheetDataType dataType = FlowsheetDataType.toDataType(rowId);
                        if (dataType == FlowsheetDataType.SYSTOLIC)
                        {
                            int otherRowId = FlowsheetDataType.DIASTOLIC.getValue();
                            enabledRows.remove(otherRowId);
                            disabledRows.add(otherRowId);
                        }
                        else if (dataType == FlowsheetDataType.DIASTOLIC)
                        {
                            int otherRowId = FlowsheetDataType.SYSTOLIC.getValue();
                            enabledRows.remove(otherRowId);
                            disabledRows.add(otherRowId);
                        }
                    }
                    saveSettings();
                }
            });

            linkedRowsRoot.addView(layout);
        }
    }

    /**
     * Returns early with no rows, leaving both sets empty. When connected, a row is enabled unless
     * it appears in the per-user stored list or in fitPrefs' disabled rows. For example, rows
     * {1,2,3}, a stored list "2" and fitPrefs [3] give enabled {1} and disabled {2,3}. When not
     * connected, every row is enabled. Either way the per-user list is then removed, so it is read
     * only once.
     */
    private void loadEnabledRows()
    {
        int[] rows = fitInfo.getRowIds();
        if (rows == null || rows.length == 0)
        {
            return;
        }
        enabledRows.clear();
        disabledRows.clear();
        Set<Integer> preferenceDisabledRows = loadDisabledRows();
        if (fitPrefs.isConnected())
        {
            int[] connectedDisabledRows = fitPrefs.getDisabledRows();
            for (int row : rows)
            {
                if (!preferenceDisabledRows.contains(row) && !containsInt(row, connectedDisabledRows))
                {
                    enabledRows.add(row);
                }
                else
                {
                    disabledRows.add(row);
                }
            }
        }
        else
        {
            for (int row : rows)
            {
                enabledRows.add(row);
            }
        }
        clearDisabledRows();
    }

    /**
     * Prepares the linked device cells for display.
     */
    private void buildLinkedDevices()
    {
        if (fitInfo == null)
        {
            return;
        }
        // fitInfo's list is used directly, so removeOtherDevice later removes devices from this
        // same list.
        List<LinkedDevice> otherConnections = fitInfo.getOtherConnections();

        if (!otherConnections.isEmpty())
        {
            linkedDevicesRoot.setVisibility(View.VISIBLE);

            LayoutInflater inflater = getActivity().getLayoutInflater();

            // Cells are added from the end of the list backwards, so the last device appears at
            // the top.
            for (int i = otherConnections.size() - 1; i >= 0; i--)
            {
                LinkedDevice device = otherConnections.get(i);
                final LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.wp_gft_linked_device_cell, linkedDevicesRoot, false);
                final ImageView imageView = layout.findViewById(R.id.wp_google_fit_linked_device_image);

                // Non-Android devices get the iOS image; Android devices keep the layout's default
                // image.
                if (!device.isAndroid())
                {
                    imageView.setImageResource(R.drawable.wp_gft_linked_device_ios);
                }

                final TextView titleTextView = layout.findViewById(R.id.wp_google_fit_linked_device_title);
                titleTextView.setText(device.getName());

                String subtitle = device.getDescription();
                // Only non-Android devices with a non-blank description show a subtitle.
                if (!device.isAndroid() && !StringUtils.isNullOrWhiteSpace(subtitle))
                {
                    final TextView subtitleTextView = layout.findViewById(R.id.wp_google_fit_linked_device_subtitle);
                    subtitleTextView.setText(subtitle);
                    subtitleTextView.setVisibility(View.VISIBLE);
                }

                final ImageButton button = layout.findViewById(R.id.wp_google_fit_unlink);
                // The listener keeps the device and its cell, so a confirmed unlink can remove
                // exactly that cell.
                button.setOnClickListener(new UnlinkDeviceClickListener(this, device, layout));

                linkedDevicesRoot.addView(layout);
            }
        }
    }

    /**
     * Starts the server unlink and the slide-out animation together. The cell is removed when the
     * animation ends, whatever the server answers.
     */
    final void removeOtherDevice(final LinkedDevice device, final LinearLayout layout)
    {
        final List<LinkedDevice> otherConnections = fitInfo.getOtherConnections();
        GoogleFitApi.unlink(device.getId(), new GoogleFitApi.ResultCallback()
        {
            @Override
            public void onSucceeded(String finalResult)
            {
                // On success the device leaves the shared list, a copy of the remaining list is
                // posted in the result, and the header hides once the list is empty.
                otherConnections.remove(device);
                resultIntent.putParcelableArrayListExtra(PKG + "#KEY_OTHER_CONNECTIONS", new ArrayList<>(otherConnections));
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                if (otherConnections.isEmpty())
                {
                    linkedDevicesHeader.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailed(ServerError error)
            {
                // Failures are ignored.
            }
        });

        // Slides the cell left by its own width over 500 ms.
        layout.animate().translationXBy(-layout.getWidth()).setDuration(500).setListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {

            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                linkedDevicesRoot.removeView(layout);
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {

            }
        });
    }

    /**
     * Returns whether a new connection to Google Fit was made from this screen.
     *
     * @return True if a new connection was made, or false if not.
     */
    public boolean isConnectedNow()
    {
        return connectedNow;
    }

    /**
     * Starts a sync operation with the associated Google Fit account.
     */
    public void startSync(final boolean finishActivity)
    {
        // Ignores a second request while a sync is running; the flag is cleared by
        // SyncNowCallback.onNoNewData or SyncResultCallback.onSyncComplete.
        if (syncing)
        {
            return;
        }

        syncing = true;

        // Reset the skip-initial-sync flag
        SharedPrefs.putBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", false);
        // The progress view replaces the content until a sync callback swaps them back. When
        // finishActivity is true, the content is not restored and the activity is finished.
        syncingView.setVisibility(View.VISIBLE);
        linksRoot.setVisibility(View.INVISIBLE);

        if (StringUtils.isNullOrWhiteSpace(refreshToken))
        {
            //Load the stored refresh token if we don't have one
            refreshToken = fitPrefs.getRefreshToken();
        }

        syncData(finishActivity);
    }

    /**
     * The anchor is captured now for the Snackbar. Enabled rows go to SyncTask as null when none
     * are enabled, and SyncNowCallback receives this fragment and the finish flag.
     */
    private void syncData(final boolean finishActivity)
    {
        final View anchor = getView();
        (new SyncTask(getContext(), linkedId, refreshToken, clientId, clientSecret, fitInfo.getMaxSyncDays(), getEnabledRowsArray(), weightUnits, null, new SyncNowCallback(this, finishActivity, anchor))).execute();
    }

    private int[] getEnabledRowsArray()
    {
        return toIntArray(enabledRows);
    }

    private int[] getDisabledRowsArray()
    {
        return toIntArray(disabledRows);
    }

    /**
     * Returns null for an empty set rather than an empty array, so callers must check for null.
     * The order follows HashSet iteration, not numeric order.
     */
    private int[] toIntArray(Set<Integer> intSet)
    {
        if (intSet.isEmpty())
        {
            return null;
        }

        int[] array = new int[intSet.size()];
        int i = 0;
        for (int val : intSet)
        {
            array[i] = val;
            i++;
        }
        return array;
    }

    /**
     * Stores the ids comma-joined under the per-user key, for example {4,7} as "4,7" in set order.
     * A null or empty set writes nothing and leaves any earlier value in place.
     */
    public static void saveDisabledRows(Set<Integer> disabledRows)
    {
        if (disabledRows != null && !disabledRows.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            boolean isFirst = true;
            for (int disabledRow : disabledRows)
            {
                if (isFirst)
                {
                    isFirst = false;
                }
                else
                {
                    sb.append(",");
                }
                sb.append(disabledRow);
            }
            SharedPrefs.putString(disabledRowsKey(), sb.toString());
        }
    }

    /**
     * Reverses saveDisabledRows: a blank or missing value gives an empty set, and pieces that are
     * not integers are skipped, so "4,x,7" gives {4,7}.
     */
    public static Set<Integer> loadDisabledRows()
    {
        Set<Integer> disabledRows = new HashSet<>();
        String value = SharedPrefs.getString(disabledRowsKey(), "");
        if (StringUtils.isNullOrWhiteSpace(value))
        {
            return disabledRows;
        }
        for (String val : value.split(","))
        {
            try
            {
                disabledRows.add(Integer.parseInt(val));
            }
            catch (NumberFormatException ignored)
            {

            }
        }
        return disabledRows;
    }

    /**
     * loadEnabledRows calls this after reading the list, so a stored list applies only once.
     */
    public static void clearDisabledRows()
    {
        SharedPrefs.remove(disabledRowsKey());
    }

    /**
     * Prefixed with SharedPrefs.getUserKeyPrefix(), so each prefix has its own list.
     */
    private static String disabledRowsKey()
    {
        return SharedPrefs.getUserKeyPrefix() + "disabledrows";
    }

    /**
     * Joins the enum constant names with ", " in set order, for example "SYSTOLIC, DIASTOLIC". It
     * returns an empty string when nothing is enabled. SyncNowCallback passes the result to the
     * upload.
     */
    final String getEnabledRowNames()
    {
        if (enabledRows.isEmpty())
        {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (int enabledRow : enabledRows)
        {
            if (isFirst)
            {
                isFirst = false;
            }
            else
            {
                sb.append(", ");
            }
            sb.append(FlowsheetDataType.toDataType(enabledRow).name());
        }
        return sb.toString();
    }

    /**
     * Collects everything the background sync needs into a PersistableBundle, keyed by the
     * scheduler prefix, and saveSettings stores it. The row arrays are left out when empty, since
     * toIntArray then returns null. Wi-Fi-only and multi-row are stored as 1 or 0.
     */
    private PersistableBundle buildSyncBundle()
    {
        PersistableBundle vitalsData = new PersistableBundle();
        vitalsData.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#serverurl", MyChartManager.getUrlForWebServices());
        vitalsData.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#linkedid", linkedId);
        vitalsData.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#multirow", getMultiRowFlag());
        vitalsData.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#refreshtoken", refreshToken);
        vitalsData.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientid", clientId);
        vitalsData.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientsecret", clientSecret);
        vitalsData.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#maxsyncdays", fitInfo.getMaxSyncDays());
        int[] enabledRows = getEnabledRowsArray();
        if (enabledRows != null && enabledRows.length > 0)
        {
            vitalsData.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows", enabledRows);
        }
        int[] disabledRows = getDisabledRowsArray();
        if (disabledRows != null && disabledRows.length > 0)
        {
            vitalsData.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#disabledrows", disabledRows);
        }
        vitalsData.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wifionly", wifiOnly ? 1 : 0);
        vitalsData.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#decimals", getDecimalsArray());
        vitalsData.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#unit", getWeightUnitString());
        vitalsData.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#orgid", CustomStrings.getOrgId());
        vitalsData.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wprid", SessionStore.getCurrentPerson().getAccountId());
        return vitalsData;
    }

    /**
     * Flattens the map into pairs of row id and decimal count, in map order: {5→1, 9→0} gives
     * [5,1,9,0]. A null or empty map gives an empty array, not null.
     */
    private int[] getDecimalsArray()
    {
        if (decimals == null || decimals.isEmpty())
        {
            return new int[0];
        }
        int[] returnArray = new int[decimals.size() * 2];
        int i = 0;
        for (int rowId : decimals.keySet())
        {
            returnArray[i++] = rowId;
            returnArray[i++] = decimals.get(rowId);
        }
        return returnArray;
    }

    private int getMultiRowFlag()
    {
        return GoogleFitApi.isMultiRow() ? 1 : 0;
    }

    /**
     * Linear search; a null or empty array contains nothing.
     */
    private boolean containsInt(int searchValue, int[] nums)
    {
        if (nums == null || nums.length == 0)
        {
            return false;
        }
        for (int num : nums)
        {
            if (num == searchValue)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes row id and unit pairs, all joined by ":". For example {6→"lb", 8→"kg"} becomes
     * "6:lb:8:kg", and an empty map gives "".
     */
    private String getWeightUnitString()
    {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (int integer : weightUnits.keySet())
        {
            if (isFirst)
            {
                isFirst = false;
            }
            else
            {
                sb.append(":");
            }
            sb.append(integer);
            sb.append(":");
            sb.append(weightUnits.get(integer));
        }
        return sb.toString();
    }

    /**
     * Package-private so SyncResultCallback can refresh both texts after a sync.
     */
    final void refreshSyncStatus()
    {
        showRowLastReadings();
        showLastSync();
    }

    /**
     * Shows the overall last sync time when it is above zero, otherwise hides the line.
     */
    final void showLastSync()
    {
        long lastSync = SyncTask.getLastSyncTime(linkedId);
        if (lastSync > 0)
        {
            String date = DateUtil.formatDate(getContext(), new Date(lastSync), DateUtil.DateFormatType.DATETIME);
            String value = getString(R.string.wp_google_fit_last_sync_date_time, date);
            lastSyncText.setText(value);
            lastSyncText.setVisibility(View.VISIBLE);
        }
        else
        {
            lastSyncText.setVisibility(View.GONE);
        }
    }

    /**
     * Updates only rows whose time is above zero; other subtitles keep their current text.
     */
    private void showRowLastReadings()
    {
        for (int rowId : fitInfo.getRowIds())
        {
            final TextView subtitleTextView = rowSubtitles.get(rowId);
            if (subtitleTextView == null)
            {
                // Rows without a cell (such as diastolic) have no subtitle to update
                continue;
            }
            long lastSync = SyncTask.getLastRowSyncTime(linkedId, rowId);
            if (lastSync > 0)
            {
                String date = DateUtil.formatDate(getContext(), new Date(lastSync), DateUtil.DateFormatType.DATETIME);
                subtitleTextView.setText(getString(R.string.wp_google_fit_linked_rows_has_readings, date));
            }
        }
    }

    /**
     * Saves the sync settings used by the background sync.
     */
    private void saveSettings()
    {
        // Builds the bundle fresh on each call, so it stores the rows, switch and link values as
        // they are right then.
        fitPrefs.saveSettings(wifiOnly, buildSyncBundle());
    }

    /**
     * Other request codes only reach super. The sign-in result is turned into a task, which
     * handleSignInResult unpacks, including failures and cancels.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_GFT_SIGNIN)
        {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }
}
