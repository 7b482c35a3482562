/*
 * Shows the user's preferred organizations, lets them add one through WebServerListActivity,
 * remove one, drag to reorder in edit mode, and pick one to return to the login screen.
 * preferredServers is the shared state: the adapter shows it, saveServers persists it through
 * ServerStorage, and the state bundle carries it across recreation. loadData reads the saved
 * organization ids and loadServers rebuilds the list in that order from PhonebookLoader results.
 * Drag callbacks from ReorderableOrganizationListView arrive through OnReorderListener. Local
 * broadcasts can add or remove the custom-server entry, or flag a phonebook change that is handled
 * when a request-code-0 result comes back.
 */
package epic.mychart.android.library.prelogin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.custominterfaces.OnReorderListener;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ResultWrapper;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.prelogin.WebServer.CustomServerType;
import epic.mychart.android.library.utilities.SharedPrefs;
import epic.mychart.android.library.utilities.AppPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the preferred organizations and lets the user add, remove, reorder and select one.
 */
public class PreferredProvidersActivity extends PreLoginMyChartActivity implements OnReorderListener {

    /**
     * Bundle keys for the list and the firstLoad flag, so a recreated activity keeps its list and
     * does not prompt for a search again.
     */
    private static final String SAVE_PREFERRED_SERVERS = "PreferredProvidersActivity#preferredList";
    private static final String SAVE_IS_FIRST_LOAD     = "PreferredProvidersActivity#isFirstLoad";

    /**
     * Extra key written by createIntent and read back by isAutoAddRequested.
     */
    private static final String AUTO_ADD_REQUESTED = "epic.mychart.android.library.prelogin.PreferredProvidersActivity.AutoAdd";

    /**
     * Ordered list of displayed organizations; it is given to the adapter in setupViews, and every
     * change to it is followed by notifyDataSetChanged, so list indexes and adapter positions stay
     * in step.
     */
    private final ArrayList<WebServer> preferredServers = new ArrayList<>();
    private ServerListAdapter adapter;
    /**
     * Index the list scrolls to in onDataLoaded and the index passed to selectServer after an add;
     * addServer sets it to a duplicate's index or to the size before insertion.
     */
    private int serverPosition = 0;
    /**
     * Adapter index the dragged row currently occupies; onDragMove compares against it so moveItem
     * runs only when the target changes.
     */
    private int dragPosition = -1;
    private MenuItem editMenuItem;
    private ReorderableOrganizationListView organizationList;
    private View loadingView;
    /**
     * Kept in step with the list view and adapter flags, and changed only by toggleEditMode.
     */
    private boolean editMode = false;
    /**
     * True until loadData first runs, so the automatic search screen opens at most once per fresh
     * start.
     */
    private boolean firstLoad = true;
    /**
     * Set by the phonebook broadcast; the reload itself waits until a request-code-0 result
     * arrives.
     */
    private boolean phonebookChanged;
    private BroadcastReceiver statusReceiver;

    //region Class methods

    /**
     * Creates a new intent to start the <code>PreferredProvidersActivity</code>.
     * @param context The context with which to create the intent with.
     * @param isAutoAddRequested Specifies whether the user was directed to the activity to add an organization.
     *                           The activity will automatically query the user for additional organizations
     *                           on launch when this value is set to <code>true</code>.
     * @return A new intent that has been configured to start the <code>PreferredProvidersActivity</code>.
     */
    public static Intent createIntent(@NonNull Context context, boolean isAutoAddRequested){
        Intent intent = new Intent(context, PreferredProvidersActivity.class);
        // The flag is read only on the first loadData, which then opens the search screen on top
        // of the loaded list.
        intent.putExtra(AUTO_ADD_REQUESTED, isAutoAddRequested);
        return intent;
    }

    public static boolean shouldExit() {
        // True for branded apps unless the custom server type is phonebook; onStart finishes the
        // activity in that case.
        return MyChartManager.isBrandedApp() && WebServer.getCustomServerType() != WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK;
    }
    //endregion

    //region Activity overrides

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected boolean shouldShowTitle() {
        return true;
    }

    /**
     * No retained object is kept, so restoreRetainedState reports false and state comes back only
     * through the saveState and restoreState bundle.
     */
    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean restoreRetainedState(Object customState) {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setupViews() {
        organizationList =  findViewById(R.id.PreferredProviders_List);
        loadingView =  findViewById(R.id.PreferredProviders_Loading);

        // The add-organization row is a selectable footer, so any position at or beyond the
        // adapter count means the footer, both for clicks and for the context menu.
        View footer = getLayoutInflater().inflate(R.layout.wp_add_organization_list_item, null, false);
        organizationList.addFooterView(footer, null, true);

        // Reused if setupViews runs again, so the adapter stays bound to the same list.
        if (adapter == null) {
            adapter = new ServerListAdapter(this, preferredServers, false);
        }

        setTitle(R.string.wp_prelogin_selected_organization_list_title);
    }

    //endregion

    //region State

    @Override
    protected void saveState(Bundle outState) {
        outState.putParcelableArrayList(SAVE_PREFERRED_SERVERS, preferredServers);
        outState.putBoolean(SAVE_IS_FIRST_LOAD, firstLoad);
    }

    @Override
    protected void restoreState(Bundle inState) {
        ArrayList<? extends Parcelable> preferredList = inState.getParcelableArrayList(SAVE_PREFERRED_SERVERS);

        // With no saved list the current contents stay, and loadData rebuilds them.
        if(preferredList != null) {
            preferredServers.clear();
            preferredServers.addAll((ArrayList<WebServer>) preferredList);
        }

        // Defaults to true when the key is absent, which treats the restore as a first load.
        firstLoad = inState.getBoolean(SAVE_IS_FIRST_LOAD, true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.wp_preferred_providers);

        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(findViewById(R.id.PreferredProviders_List));
        // Without a base context neither registration nor unregistration in onDestroy takes place,
        // and statusReceiver stays null.
        if (getBaseContext() == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("MyChart.Preferences.CustomServerStatusChanged");
        filter.addAction("MyChart.Preferences.InternalPhonebookChanged");

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    return;
                }

                if (action.equals("MyChart.Preferences.CustomServerStatusChanged")) {
                    // A new custom-server entry is built on each broadcast; added at index 0 only
                    // when registration is enabled and the type is webserver, removed only when
                    // disabled and the type is none, with removal matching through WebServer
                    // equality.
                    CustomServerType selectedServerType = WebServer.getCustomServerType();
                    boolean isRegistrationEnabled = intent.getBooleanExtra("MyChart.Preferences.CustomServerStatus", true);
                    WebServer webServer = WebServer.createCustomServer(PreferredProvidersActivity.this, "Custom Server", "Username", "Password");
                    if (isRegistrationEnabled && selectedServerType == CustomServerType.CUSTOM_SERVER_WEBSERVER) {
                        addServer(webServer, 0);
                    }
                    else if (!isRegistrationEnabled && selectedServerType == CustomServerType.CUSTOM_SERVER_NONE) {
                        removeServer(webServer);
                    }
                }
                else if (action.equals("MyChart.Preferences.InternalPhonebookChanged")) {
                    // Only records the change; onActivityResult with request code 0 clears and
                    // reloads.
                    phonebookChanged = true;
                }
            }
        };

        // LocalBroadcastManager delivers only in-process broadcasts; onDestroy unregisters the
        // receiver.
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(statusReceiver, filter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the search screen started by openServerSearch; code 0 is where a
        // pending phonebook change is applied.
        switch(requestCode){
            case 1:
                if(resultCode == Activity.RESULT_OK){
                    WebServer orgToAdd = data.getParcelableExtra("epic.mychart.android.library.prelogin.PreferredProvidersActivity.Extra_addorgid");
                    // Appended at the end (null index), then selectServer gets serverPosition; for
                    // a list of two and a new org that is 2, and if the org was already at index 0
                    // it is 0. addServer ignores a null org.
                    addServer(orgToAdd, null);
                    selectServer(orgToAdd, serverPosition);
                    onOrganizationAdded();

                }
                else if(preferredServers != null && preferredServers.size() == 0) {
                    //in this case you clicked the add button, but didn't add anything
                    openServerSearch();
                }
                break;
            case 0:
                // The list is emptied first; branded apps or non-webserver custom types go back to
                // search, otherwise loadServers with no ids keeps only the fixed entry it
                // prepends.
                if(phonebookChanged) {
                    preferredServers.clear();
                    adapter.notifyDataSetChanged();
                    if(MyChartManager.isBrandedApp() || WebServer.getCustomServerType() != CustomServerType.CUSTOM_SERVER_WEBSERVER) {
                        openServerSearch();
                    }
                    else {
                        List<String> emptyList = new ArrayList<>();
                        loadServers(emptyList);
                    }
                }
                else if (preferredServers.size() == 0) {
                    //the list is empty, bring them back to the add server screen
                    openServerSearch();
                }
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        if(v.getId() == R.id.PreferredProviders_List){
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // With 3 orgs and one footer the count is 4, so position 3 or more is the footer.
            if(info.position >= organizationList.getCount() - organizationList.getFooterViewsCount()){
                //if the user clicked the footer, no context menu available
                return;
            }

            WebServer org = adapter.getItem(info.position);
            menu.setHeaderTitle(org.getName());

            // Custom and branding organizations offer only Select; item ids 1 and 2 are matched in
            // onContextItemSelected.
            boolean isCustom = org.getIdentifier().contains("custom");
            boolean isBrandedDemo = MyChartManager.isBrandedApp() && org.getIdentifier().equals(getResources().getString(R.string.Branding_OrganizationID));

            if(!isCustom && !isBrandedDemo) {
                menu.add(0, 1, 1, R.string.wp_webserver_remove_from_defaults);
            }
            menu.add(0, 2, 2, R.string.wp_webserver_select);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch(item.getItemId()){
            case 1:
                // After removal, a branded app left with one row leaves edit mode, and an empty
                // list reopens the search screen.
                removeServerAt(info.position);
                if (!editMode) {
                    // Do nothing
                }
                //Take branding out of edit mode if it is the only org
                else if (MyChartManager.isBrandedApp() && adapter.getCount() == 1) {
                    toggleEditMode(editMenuItem);
                }
                if(preferredServers.size() == 0) {//is the list empty
                    openServerSearch();
                }
                return true;
            case 2:
                selectServer(adapter.getItem(info.position), info.position);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflated only when the edit item is missing, keeping editMenuItem for toggleEditMode
        // calls from onStop and row deletion.
        if(menu.findItem(R.id.myc_preferredprovidersmenu_edit) == null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.wp_preferred_providers, menu);
            editMenuItem = menu.findItem(R.id.myc_preferredprovidersmenu_edit);
            //accessibility text for the edit button
            MenuItemCompat.setContentDescription(editMenuItem, getString(R.string.wp_prelogin_edit_organization_accessibility_text));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // A branded app whose only row is the branding organization hides the edit button, since
        // nothing can be reordered or removed.
        if (MyChartManager.isBrandedApp() && adapter.getCount() == 1) {
            WebServer org = (WebServer) organizationList.getItemAtPosition(0);
            String brandServerOrgId = getString(R.string.Branding_OrganizationID);
            if (org.getIdentifier().equals(brandServerOrgId)) {
                menu.removeItem(R.id.myc_preferredprovidersmenu_edit);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDataLoaded() {
        //refresh the adapter
        organizationList.setEditMode(editMode);

        // The adapter is attached here, after the load completes, rather than in setupViews.
        organizationList.setAdapter(adapter);

        organizationList.setOnItemClickListener((parent, view, position, id) -> {
            // adapter.getCount excludes the footer, so the footer's position equals it; rows are
            // not selectable while editing.
            if (position >= adapter.getCount()) {
                //if they clicked the footer to add a server
                openServerSearch();
            } else if (!editMode) {
                WebServer org = adapter.getItem(position);
                selectServer(org, position);
            }
        });

        loadingView.setVisibility(View.GONE);
        organizationList.setOnDragListener(this);

        // Scrolls to serverPosition, leaving it 10 pixels below the top.
        organizationList.setSelectionFromTop(serverPosition, 10);

        // Every load persists the list and sets the default result.
        saveServers();
    }

    //endregion

    //region onClick

    public void openServerSearch(){
        Intent addIntent = new Intent(this, WebServerListActivity.class);
        // Handled under request code 1 in onActivityResult.
        startActivityForResult(addIntent, 1);
    }

    public void onDeleteItem(View view) {
        if(view != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof View) {
                // The delete button sits inside the row view, so the row's list position is used;
                // removeServerAt ignores an out-of-range result such as -1.
                int p = organizationList.getPositionForView((View) parent);
                removeServerAt(p);
                //Take branding out of edit mode if it is the only org
                if (MyChartManager.isBrandedApp() && adapter.getCount() == 1) {
                    toggleEditMode(editMenuItem);
                }
                if (preferredServers.size() == 0) {//is the list empty
                    openServerSearch();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        if(id == R.id.myc_preferredprovidersmenu_add)
        {
            openServerSearch();
            return true;
        }
        else if(id == R.id.myc_preferredprovidersmenu_edit)
        {
            toggleEditMode(item);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void toggleEditMode(MenuItem item){
        // The flag changes together in the activity, list view and adapter; leaving edit mode
        // saves the new order.
        editMode = !editMode;
        organizationList.setEditMode(editMode);
        adapter.setEditMode(editMode);

        if (editMode)
        {
            item.setTitle(R.string.wp_generic_button_title_done);
            //accessibility text for the edit button
            MenuItemCompat.setContentDescription(editMenuItem, getString(R.string.wp_generic_button_title_done));
            item.setIcon(R.drawable.wp_icon_action_accept);
        }
        else
        {
            item.setTitle(R.string.wp_generic_button_title_edit);
            //accessibility text for the edit button
            MenuItemCompat.setContentDescription(editMenuItem, getString(R.string.wp_prelogin_edit_organization_accessibility_text));
            item.setIcon(R.drawable.wp_icon_action_edit);
            saveServers();
        }

        adapter.notifyDataSetChanged();
    }
    //endregion

    //region ListView population

    /**
     * Called to load (or reload) all of the organizations.
     */
    @Override
    protected void loadData() {
        List<String> orgIds = ServerStorage.getOrganizationIds();

        // An empty store on the first load opens search without loading; later loads go ahead even
        // when empty.
        if (orgIds.isEmpty() && firstLoad) {
            firstLoad = false;
            openServerSearch();
        } else {
            // Search opens above the list while the load still runs, so cancelling it returns to
            // the loaded list.
            if(isAutoAddRequested() && firstLoad){
                openServerSearch();
            }
            firstLoad = false;
            loadServers(orgIds);
        }
    }

    /**
     * Determines whether the activity has any preferred servers.
     * @return <code>true</code> if the activity has preferred servers; otherwise <code>false</code>.
     */
    @Override
    protected boolean isDataLoaded() {
        // Empty only when nothing is loaded yet or every row was removed.
        return !preferredServers.isEmpty();
    }

    //endregion

    //region Edit mode

    /**
     * Loads the web servers with the given organization IDs, keeping the order of the IDs.
     * @param orgIds The list of organizational IDs of the servers to load.
     */
    private void loadServers(final List<String> orgIds){
        PhonebookLoader.load(this, new PhonebookLoader.ServerLoadCallback() {
            @Override
            public void onError(ServerError error) {
                handleServerError(error);
            }

            @Override
            public void onSuccess(ResultWrapper<WebServer> resultWrapper) {
                // Each result goes into the slot of its id in orgIds, keeping the saved order; for
                // ids B, A and results A, B, C the array becomes B, A and C is dropped, while ids
                // with no result leave null slots that are skipped.
                int size = orgIds.size();
                WebServer[] servers = new WebServer[size];
                for (WebServer server : resultWrapper.getItems()) {
                    int index = orgIds.indexOf(server.getIdentifier());
                    if (index >= 0) {
                        servers[index] = server;
                    }
                }
                // The branding or custom entry goes first, which is why branded apps pin position
                // 0 against dragging.
                if (MyChartManager.isEpicSubmittedApp()) {
                    preferredServers.add(WebServer.fromBranding(PreferredProvidersActivity.this));
                } else if (!MyChartManager.isBrandedApp() && WebServer.getCustomServerType() == CustomServerType.CUSTOM_SERVER_WEBSERVER) {
                    // There is a custom server type
                    preferredServers.add(WebServer.createCustomServer(PreferredProvidersActivity.this, "Custom Server", "Username", "Password"));
                }
                for (int i = 0; i < size; i++) {
                    WebServer server = servers[i];
                    // The contains check keeps an entry already in the list from appearing twice.
                    if (server != null && !preferredServers.contains(server)) {
                        preferredServers.add(server);
                    }
                }

                onDataLoaded();
            }
        });
    }

    /**
     * Handles drag completion event by moving the org being dragged to the desired spot
     */
    @Override
    public void onDragDrop(int pos1, int pos2) {
        // The list order has already changed through onDragMove, so only the adapter's drag state
        // is ended here.
        adapter.finishDrag();
    }

    /**
     * Handles drag drop event which continously moves the data locations in an ArrayList to display to the user the drag of the item
     */
    @Override
    public void onDragMove(int pos) {
        if (pos != dragPosition) {
            // One move per target change; dragging from row 2 to row 4 via 3 calls moveItem(2, 3)
            // then moveItem(3, 4).
            adapter.moveItem(dragPosition, pos);
            dragPosition = pos;
        }
    }

    /**
     * Handles drag start event and grabs the drag coordinate location to store the dragPosition
     */
    @Override
    public boolean onDragStart(int pos) {
        //don't let the user drag the branding org
        if (!MyChartManager.isBrandedApp() || pos != 0) {
            // Refused only when a branded app tries to drag position 0, the pinned branding
            // organization.
            dragPosition = pos;
            adapter.setDraggedPosition(pos);
            return true;
        }
        return false;
    }
    //endregion

    //region Helper methods

    /**
     * Saves the organizational information to disk.
     */
    private void saveServers() {
        // The default result carries the current list with index -1 as RESULT_CANCELED, so leaving
        // by back still passes the updated list; selectServer replaces it with RESULT_OK.
        LoginActivity.needsOrgReload = true;
        ServerStorage.savePreferredServers(preferredServers);
        setResult(RESULT_CANCELED, LoginActivity.createIntent(PreferredProvidersActivity.this, -1, preferredServers));
    }

    /**
     * Adds an org to the list of servers, preserving any existing orgs
     * @param org the org to add
     * @param index the index to add it at
     */
    private void addServer(WebServer org, Integer index) {
        if (org == null) {
            return;
        }
        // Duplicates are found by identifier; a duplicate only moves serverPosition to it, and the
        // list is still saved.
        boolean serverAlreadyAdded = false;
        for (int i = 0; i < preferredServers.size(); ++i) {
            WebServer existingServer = preferredServers.get(i);
            if (existingServer.getIdentifier().equals(org.getIdentifier())) {
                serverPosition = i;
                serverAlreadyAdded = true;
                break;
            }
        }

        if (!serverAlreadyAdded) {
            serverPosition = preferredServers.size();
            if (index != null) {
                preferredServers.add(index, org);
            }
            else {
                preferredServers.add(org);
            }
            adapter.notifyDataSetChanged();
            LoginActivity.needsOrgReload = true;
        }
        saveServers();
    }

    /**
     * Removes an org from the list of servers
     * @param org the org to remove
     */
    private void removeServer(WebServer org) {
        if (org == null) {
            return;
        }
        // Removal clears the saved username, organization preferences and settings, and a prelogin
        // COVID status token when it belongs to this organization.
        org.clearSaveUsername();
        AppPreferences.clearOrgPreferences(this, org.getIdentifier());
        AppPreferences.clearOrgSettings(this, org.getIdentifier());

        IAuthenticationComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        // The authentication component may not be registered, in which case the token step is
        // skipped.
        if (componentAPI != null && componentAPI.hasRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, org.getIdentifier())) {
            componentAPI.removeRestrictedAccessTokenFromDevice(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
        }

        preferredServers.remove(org);
        saveServers();
        adapter.notifyDataSetChanged();
        LoginActivity.needsOrgReload = true;
        // The stored preferred organization id is cleared only when it names the removed
        // organization.
        if (SharedPrefs.getString("PrefOrgId", "").equals(org.getIdentifier())) {
            SharedPrefs.putString("PrefOrgId", "");
        }
    }

    /**
     * Removes org from list at the given index
     * @param index the index to remove from
     */
    private void removeServerAt(int index) {
        // Out-of-range indexes, such as a footer or invalid position, are ignored.
        if (index >= 0 && index < preferredServers.size()) {
            removeServer(preferredServers.get(index));
        }
    }

    /**
     * Determines whether the activity was started with a request to add an organization automatically.
     */
    private boolean isAutoAddRequested(){
        Intent intentThatStartedActivity = getIntent();
        // Reports false when the activity has no intent or the extra is absent.
        if (intentThatStartedActivity != null && intentThatStartedActivity.hasExtra(AUTO_ADD_REQUESTED))
        {
            return intentThatStartedActivity.getBooleanExtra(AUTO_ADD_REQUESTED, false);
        }

        return false;
    }

    //endregion

    @Override
    protected void onStart()
    {
        // finish is requested before super.onStart, which still runs.
        if (shouldExit()) {
            finish();
        }
        super.onStart();
    }

    /**
     * Returns the selected organization to the login screen and closes this activity.
     * @param org The selected organization.
     */
    private void selectServer(WebServer org, int index) {
        // Stores this organization as the preferred one and returns RESULT_OK with the list, the
        // chosen index and its id, then closes.
        SharedPrefs.putString("PrefOrgId", org.getIdentifier());
        Intent intent = LoginActivity.createIntent(PreferredProvidersActivity.this, index, preferredServers);
        intent.putExtra("LoginFragment.Extras_Selected_Org_Id", org.getIdentifier());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onStop() {
        // Leaving edit mode here saves the order through toggleEditMode.
        if (editMode) {
            toggleEditMode(editMenuItem);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getBaseContext() == null) {
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getBaseContext());
        // statusReceiver is null when onCreate returned before registering it.
        if (statusReceiver != null) {
            broadcastManager.unregisterReceiver(statusReceiver);
        }
    }

    @Override
    protected void onPause() {
        // Saves the order while editing, so reordering persists even if edit mode is never toggled
        // off.
        if (editMode) {
            saveServers();
        }
        super.onPause();
    }
}
