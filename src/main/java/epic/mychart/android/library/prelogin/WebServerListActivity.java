/*
 * Lets the user pick an organization (a WebServer) from a list loaded through PhonebookLoader and
 * returns the choice to the caller as the activity result. Servers are grouped by country code: US
 * servers appear in an expandable list grouped by region, and every other country appears in a
 * flat list that the search box can also filter. loadData starts a location request and the server
 * load side by side; onSuccess fills servers, then onDataLoaded builds the adapters and the sorted
 * country list, applies a location or default country, and sets listReady last. listReady gates
 * the text watcher, location handling and the toolbar, and reloadServers clears it again when a
 * phonebook-changed broadcast arrives.
 */
package epic.mychart.android.library.prelogin;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.android.gms.common.api.Result;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ResultWrapper;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.location.LocationHelper;
import epic.mychart.android.library.location.LocationListener;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Lists the available organizations by country and lets the user pick one.
 */
public class WebServerListActivity extends PreLoginMyChartActivity
        implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, TextWatcher, LocationListener.Callback {

    /**
     * Bundle key for locationPending, so that a location lookup still running at save time makes
     * onDataLoaded show the finding-location progress dialog again.
     */
    private static final String locationPendingKey = "WebServerListActivity#locationPending";

    /**
     * Full organization list, filled by the loader callback or by restoreRetainedState and emptied
     * by reloadServers; the country list and both adapters are built from it.
     */
    private final ArrayList<WebServer> servers = new ArrayList<>();
    /**
     * Distinct country codes of the loaded servers, sorted by display name, with the selected
     * country moved to index 0; the country grid click reads countries.get(position), so the grid
     * shows the same order.
     */
    private final ArrayList<String> countries = new ArrayList<>();
    /**
     * An empty code means no country is selected, which makes showCountry show the error layout
     * instead of the data.
     */
    private String selectedCountry = "";

    /**
     * Most recent fix from onLocationUpdate, kept when it arrives before the list is ready so that
     * onDataLoaded can geocode it later; handleLocationUnavailable resets it to null.
     */
    private Location location;
    private boolean locationPending;
    /**
     * Country restored from the "cc" bundle entry; the value "empty" stands for a saved selection
     * of no country.
     */
    private String savedCountry = "";
    private boolean hasRestoredData;
    private boolean dataLoaded;
    /**
     * Set true only as the last step of onDataLoaded and cleared by reloadServers; until then text
     * changes are ignored, location updates are only stored, and isToolbarEnabled returns true.
     */
    private boolean listReady;

    /**
     * True after an explicit location request (menu item or the dialog's location button), so the
     * geocoded result may overwrite text already typed; geocodeLocation resets it once the result
     * is applied.
     */
    protected boolean useLocation;
    /**
     * Set by the broadcast receiver registered in onCreate and consumed by onResume, which then
     * reloads the servers.
     */
    private boolean phonebookChanged;
    private BroadcastReceiver phonebookReceiver;

    private ImageButton countryButton;
    private ListView serverList;
    private ExpandableListView sectionedList;
    private EditText searchBox;
    private LinearLayout errorLayout;
    private LinearLayout dataLayout;
    private ServerListAdapter serverAdapter;
    private SectionedServerAdapter sectionedAdapter;
    /**
     * Inflated in buildSectionedAdapter; updateEmptyFooter adds it to serverList when a non-empty
     * search matches nothing.
     */
    private View noResultsFooter;

    /**
     * Filters the server list as the user types in the search box.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Until onDataLoaded finishes, the adapters and country list are not filled, so typing is
        // ignored rather than filtered.
        if (!listReady) { return; }

        // count is the number of characters just inserted, so a pure deletion leaves the error or
        // data layout as it was; deleting everything then goes through filterServers to
        // showCountry, which sets the layouts for the selected country.
        if (count != 0) {
            //If we're searching, show the results if they exist
            errorLayout.setVisibility(View.INVISIBLE);
            dataLayout.setVisibility(View.VISIBLE);
        }
        // The search icon replaces the flag on every change, including a clear; an empty filter
        // calls showCountry, which puts the country flag back.
        countryButton.setImageResource(R.drawable.wp_flag_icon_search);
        filterServers(s.toString());
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    public void afterTextChanged(Editable s) { }

    /**
     * Displays the servers from the specified country.
     * @param countryCode The ISO Alpha-2 code of the country being displayed
     */
    private void showCountry (String countryCode){

        //If the new country is valid, show the country. If not, show the error.
        ArrayList<WebServer> newWebServers = new ArrayList<>();
        // The empty code and any code with no loaded servers get the same handling: the error
        // layout is shown and the data layout is removed from layout.
        if (countryCode.equals("") || !countries.contains(countryCode)){
            countryButton.setImageResource(R.drawable.wp_flag_icon_none);
            errorLayout.setVisibility(View.VISIBLE);
            dataLayout.setVisibility(View.GONE);
        }
        else {
            errorLayout.setVisibility(View.INVISIBLE);
            dataLayout.setVisibility(View.VISIBLE);
        }
        int flagResId;

        flagResId = LocaleUtil.getFlagResourceId(countryCode);
        countryButton.setImageResource(flagResId);
        // US servers are shown by region in the sectioned list built by buildSectionedAdapter. Any
        // other code gets a flat list of the servers whose country equals it exactly; for example,
        // "CA" keeps only the servers whose getCountry() is "CA".
        if (!countryCode.equals("US")) {

            //Get non-US servers for this country
            for (WebServer server : servers) {
                if (server.getCountry().equals(countryCode)) {
                    newWebServers.add(server);
                }
            }

            searchBox.setHint(R.string.wp_webserver_internationalhelptext);
            // Replaces what the flat list shows with this country's subset only; the full list was
            // handed to the adapter through setAllServers in the loader callback.
            serverAdapter.setServers(newWebServers);

            //Show the servers list as-is
            showFilteredList();
        } else {

            searchBox.setHint(R.string.wp_webserver_ushelptext);
            showSectionedList();
        }
    }

    /**
     * Selects the country of the device locale, or no country if that country has no servers.
     */
    private void selectDefaultCountry()
    {
        // For a default locale such as fr_FR this is "FR"; a locale with no country gives an empty
        // code, and either way a code not found in countries becomes "" and shows the error
        // layout.
        String country = Locale.getDefault().getCountry();
        selectCountry(countries.contains(country) ? country : "");
    }

    private boolean hasLocationPermission()
    {

        // Only fine location is checked here, so with coarse location alone geocodeLocation
        // reports the location as unavailable.
        return PermissionUtil.isPermissionGranted(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Clear the search box
     */
    private void clearSearch() {

        // Clearing the text also fires onTextChanged; once the list is ready that filters with an
        // empty string and so calls showCountry as well. Removing the footer keeps a stale
        // no-results row from showing under the country list.
        searchBox.setText("");
        serverList.removeFooterView(noResultsFooter);
        AccessibilityUtil.announceForAccessibility(this, R.string.wp_webserver_clearsearch_update);
        showCountry(selectedCountry);
    }

    /**
     * Gets the address result for the location found and fills in the search field and country button.
     */
    private void geocodeLocation(){
        // Cleared first so that a state saved from here on no longer asks onDataLoaded to show the
        // finding-location dialog.
        locationPending = false;

        if (!hasLocationPermission()) {
            handleLocationUnavailable();
        }

        // Without a fix there is nothing to geocode, so only the progress dialog is closed.
        if (location != null) {

            // Geocoder lookups can block, so the address is fetched in doInBackground on a worker
            // thread, and the result is applied to the views in onPostExecute on the UI thread.
            new AsyncTask<Location, Void, Address>() {
                @Override
                protected Address doInBackground(Location... params) {
                    try {

                        Location loc = params[0];
                        Geocoder geocoder = new Geocoder(WebServerListActivity.this, Locale.getDefault());
                        // Asks for at most one address and takes index 0; an empty result throws
                        // IndexOutOfBoundsException and a lookup failure throws IOException, and
                        // both are caught below and turned into null.
                        return geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1).get(0);

                    }
                    catch (Exception e){
                        return null;
                    }
                }

                protected void onPostExecute(Address address) {

                    // The result is applied only if the search box is empty or the user asked for
                    // the location explicitly; otherwise the user's own search text is kept and
                    // only the progress dialog is closed.
                    if (StringUtils.isNullOrEmpty(searchBox.getText().toString()) || useLocation){
                        if (address != null){

                            // Cleared first so that the region typed below replaces any earlier
                            // text instead of adding to it.
                            searchBox.setText("");
                            // For a US address the admin area, such as "Ohio", is written into the
                            // search box, and onTextChanged then filters the flat list by it. The
                            // text is selected so that typing replaces it at once.
                            if ("US".equals(address.getCountryCode())){
                                //If they're in the US, get their state and search that state
                                String region = address.getAdminArea();
                                if (!StringUtils.isNullOrEmpty(region)) {
                                    //The District of Columbia is searched as Maryland
                                    if (region.equals("District of Columbia")) {
                                        region = "Maryland";
                                    }
                                    searchBox.setText(region);
                                    searchBox.setSelection(0, region.length());
                                    // The country is set directly rather than through
                                    // selectCountry, because selectCountry calls clearSearch and
                                    // would erase the region just written into the box.
                                    selectedCountry = address.getCountryCode();
                                    countries.remove(selectedCountry); //Move US to the top of the list
                                    Collections.sort(countries, new CountryComparator());
                                    countries.add(0, selectedCountry);
                                    countryButton.setImageResource(R.drawable.wp_flag_icon_us);
                                } else {
                                    // A US address with no admin area falls back to the whole US
                                    // sectioned list.
                                    selectCountry("US");
                                }
                            }
                            else {
                                // A non-US country is selected only if some server lists it;
                                // otherwise the device locale picks the country, as it does when
                                // geocoding returned no address.
                                if (countries.contains(address.getCountryCode())) {
                                    selectCountry(address.getCountryCode());
                                } else {
                                    selectDefaultCountry();
                                }
                            }
                        }
                        else {
                            selectDefaultCountry();
                        }
                        // Reset so that a later automatic location update again respects text the
                        // user has typed.
                        useLocation = false;
                        serverList.removeFooterView(noResultsFooter);
                    }

                    dismissProgressDialog();

                }
            }.execute(location);
        }
        else {
            dismissProgressDialog();
        }
    }

    /**
     * Begins displaying the list as sectioned.
     */
    private void showSectionedList(){
        serverList.setVisibility(View.GONE);
        sectionedList.setVisibility(View.VISIBLE);
    }

    /**
     * Begins displaying the list as a filtered list.
     */
    private void showFilteredList(){
        sectionedList.setVisibility(View.GONE);
        serverList.setVisibility(View.VISIBLE);
    }

    /**
     * An empty filter restores the selected country's view. Otherwise the adapter's Filter runs
     * the match on a worker thread and calls the listener back on the UI thread, so the switch to
     * the flat list and the footer update wait until the results are in.
     */
    private void filterServers(String filter){

        if (StringUtils.isNullOrEmpty(filter)) {
            showCountry(selectedCountry);
        }
        else {
            serverAdapter.getFilter().filter(filter, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int resultCount) {

                    showFilteredList();
                    updateEmptyFooter(filter);
                }
            });
        }

    }

    /**
     * Groups US servers by each entry of getLocationArray, so a server listing {"Ohio", "Indiana"}
     * appears under both groups, and a server with a null array goes under "Other". The method
     * then hides the loading view, wires the click handlers for both lists, inflates the footer
     * and installs both adapters.
     */
    private void buildSectionedAdapter(){

        HashMap<String, ArrayList<WebServer>> usavailableLocations = new HashMap<>();
        ArrayList<WebServer> webServers;
        for (WebServer server: servers) {
            if (server.getCountry().equals("US")) {

                String[] locations = server.getLocationArray();
                if (locations == null) {
                    locations = new String[]{"Other"};
                }

                // The group list is created on the first server naming a region and reused for
                // every later server in that region.
                for (String region : locations) {
                    if (!usavailableLocations.containsKey(region)){
                        usavailableLocations.put(region, new ArrayList<WebServer>());
                    }
                    webServers = usavailableLocations.get(region);
                    webServers.add(server);
                }
            }
        }

        //The adapters are now ready for filling
        View loading = findViewById(R.id.wp_WebServers_Loading);
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
        sectionedAdapter = new SectionedServerAdapter(this, usavailableLocations);
        sectionedList.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                selectServer((WebServer)sectionedAdapter.getChild(groupPosition, childPosition));
                return true;
            }
        });

        serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer is added as not selectable in updateEmptyFooter, so every clickable
                // position maps to an adapter item.
                selectServer(serverAdapter.getItem(position));
            }

        });

        // The footer is inflated with serverList as parent only for its layout parameters; it is
        // not attached here.
        noResultsFooter = getLayoutInflater().inflate(R.layout.wp_no_org_results_found, serverList, false);

        sectionedList.setAdapter(sectionedAdapter);
        serverList.setAdapter(serverAdapter);
        // The sectioned list stays hidden until showCountry selects "US".
        sectionedList.setVisibility(View.GONE);
    }

    /**
     * Loads the web servers through {@link PhonebookLoader}
     */
    private void loadWebServers(){

        PhonebookLoader.load(this, new PhonebookLoader.ServerLoadCallback() {
            @Override
            public void onSuccess(ResultWrapper<WebServer> webServerList) {
                // Cleared first so that a repeated load replaces the list instead of adding
                // duplicates.
                servers.clear();
                // In a branded app the entry whose identifier matches the branding organization ID
                // is replaced by the WebServer built from branding, and every other entry is
                // copied unchanged, keeping the loader's order.
                if (MyChartManager.isBrandedApp()) {
                    ArrayList<WebServer> orgs = webServerList.getItems();
                    WebServer appOrg = WebServer.fromBranding(WebServerListActivity.this);
                    for (WebServer org : orgs) {
                        if (org.getIdentifier().equals(getString(R.string.Branding_OrganizationID))) {
                            servers.add(appOrg);
                        } else {
                            servers.add(org);
                        }
                    }
                } else {
                    servers.addAll(webServerList.getItems());
                }
                // The adapter gets the full list for filtering before onDataLoaded builds the
                // country list from the same servers.
                serverAdapter.setAllServers(servers);

                // dataLoaded is set only after onDataLoaded returns, so the location refresh in
                // onResume starts only once the adapters and the country list exist.
                onDataLoaded();
                dataLoaded = true;
            }

            @Override
            public void onError(ServerError error) {
                handleServerError(error);
            }
        });
    }

    @Override
    public void onLocationStarted() {
        //unused
    }

    /**
     * Shows a toast, drops any stored fix so that a later onDataLoaded does not geocode it, and
     * closes the progress dialog if one is open.
     */
    private void handleLocationUnavailable() {
        Toast.makeText(this, R.string.wp_webserver_nolocation, Toast.LENGTH_LONG).show();
        location = null;
        dismissProgressDialog();
    }

    @Override
    public void onLocationUpdate(Location result) {
        // Stored before the readiness check, because onDataLoaded reads this field when the list
        // finishes loading.
        location = result;

        // A location is geocoded at once only when the list is ready; otherwise it is kept and
        // onDataLoaded geocodes it after loading.
        if (listReady && result != null){
            geocodeLocation();
        }
        else if (location == null){
            // A null result is reported as an unavailable location; a non-null result that arrives
            // before the list is ready is only kept.
            handleLocationUnavailable();
        }
    }

    @Override
    protected Object getRetainedState() {
        // An empty list is never retained, so restoreRetainedState receives null and leaves
        // hasRestoredData unchanged.
        if (servers.size() == 0) {
            return null;
        }
        return servers;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

        // "cc" is the key that saveState writes the selected country under.
        locationPending = savedInstanceState.getBoolean(locationPendingKey, false);
        // Missing on the first run, in which case this is null; onDataLoaded treats null and empty
        // alike and keeps its default choice.
        savedCountry = savedInstanceState.getString("cc");
    }

    @Override
    protected void saveState(Bundle stateBuild) {

        stateBuild.putBoolean(locationPendingKey, locationPending);

        // An empty selection is saved as the string "empty" because onDataLoaded skips a null or
        // empty saved country, which would otherwise bring back the locale default.
        if (StringUtils.isNullOrEmpty(selectedCountry)) {
            //There's a special sentinel in the empty country case, to ensure it retains its empty-ness
            stateBuild.putString("cc", "empty");
        }
        else {
            stateBuild.putString("cc", selectedCountry);
        }
    }

    @Override
    protected boolean restoreRetainedState(Object customState) {
        // Restored servers replace the current list, and the flag stays true once set, which
        // isDataLoaded also reads.
        if (customState != null) {
            servers.clear();
            // customState is the list that getRetainedState returned, so its contents replace the
            // current servers.
            servers.addAll((Collection<WebServer>) customState);
            hasRestoredData = true;
        }
        return hasRestoredData;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Returns true while the list is loading, including again after reloadServers, and false
        // once onDataLoaded has finished.
        return !listReady;
    }

    @Override
    protected boolean shouldShowTitle() {
        return true;
    }

    @Override
    protected void setupViews() {

        setContentView(R.layout.wp_web_servers);
        setTitle(R.string.wp_prelogin_organization_search_title);

        serverList = (ListView) findViewById(R.id.wp_WebServers_ServerList);
        sectionedList = (ExpandableListView) findViewById(R.id.wp_WebServers_SectionedList);

        // The adapter starts with a copy of whatever servers holds at this point; the loader
        // callback later passes the full list in through setAllServers.
        serverAdapter = new ServerListAdapter(this, new ArrayList<>(servers), true);

        // The search box lives in the action bar's custom view, so it is only found and wired when
        // an action bar exists.
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.wp_web_server_search);
            searchBox = (EditText) actionBar.getCustomView().findViewById(R.id.wp_webserversearch_searchbox);
             /* Reads the current search text before the search box description. */
            View.AccessibilityDelegate delegate = new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    String searchBoxAccessibilityText = getString(R.string.wp_webserver_searchbox_accessibilitytext);

                    // With "Ohio" typed, the spoken text is the current-text string formatted with
                    // "Ohio", followed by the normal search box description.
                    if (!(StringUtils.isNullOrEmpty(searchBox.getText()))) {
                        searchBoxAccessibilityText = getString(R.string.wp_webserver_searchbox_currenttext, searchBox.getText()) + searchBoxAccessibilityText;
                    }

                    info.setText(searchBoxAccessibilityText);
                }
            };
            searchBox.setAccessibilityDelegate(delegate);
            searchBox.addTextChangedListener(this);
        }

        LinearLayout countryLink = (LinearLayout) findViewById(R.id.wp_WebServers_countryLink);
        countryButton = (ImageButton) findViewById(R.id.wp_WebServers_countryButton);
        LinearLayout nameLink = (LinearLayout) findViewById(R.id.wp_WebServers_nameLink);
        errorLayout = (LinearLayout) findViewById(R.id.wp_WebServers_errorText);
        dataLayout = (LinearLayout) findViewById(R.id.wp_WebServers_Data);

        countryButton.setOnClickListener(countryClickListener);

        // The country and name links are optional in the layout. When present, their icons are
        // tinted with the theme's colorPrimary; the country link opens the same dialog as the flag
        // button, and the name link focuses the search box.
        if (countryLink != null) {
            ImageView countryImage = (ImageView) findViewById(R.id.wp_WebServers_countryImage);
            UiUtil.tintDrawable(countryImage.getDrawable(), UiUtil.getColorFromAttribute(this, R.attr.colorPrimary));
            countryLink.setOnClickListener(countryClickListener);
        }

        if (nameLink != null) {
            ImageView nameImage = (ImageView) findViewById(R.id.wp_WebServers_nameImage);
            UiUtil.tintDrawable(nameImage.getDrawable(), UiUtil.getColorFromAttribute(this, R.attr.colorPrimary));
            nameLink.setOnClickListener(searchFocusListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 999 must match the request code passed to startResolutionForResult in
        // onResolutionRequired. If the user accepted the resolution, location is requested again
        // without the never-ask-again explanation; any other result counts as no location.
        switch (requestCode) {
            // Check for the integer request code originally supplied to startResolutionForResult().
            case 999:
                if (resultCode == RESULT_OK){
                    //Start location update again
                    requestLocationPermission(false);
                }
                else{
                    onLocationUnavailable();
                }
                break;
        }
    }

    @Override
    public void onLocationUnavailable() {
        handleLocationUnavailable();
    }

    @Override
    public void onResolutionRequired(Result result) {
        com.google.android.gms.common.api.Status status = result.getStatus();

        // Show the dialog by calling startResolutionForResult(), and check the result
        // in onActivityResult().
        try {
            // If the resolution intent cannot be sent, the location is treated as unavailable
            // instead of waiting for a result that never comes.
            status.startResolutionForResult(this, 999);
        } catch (IntentSender.SendIntentException e) {
            handleLocationUnavailable();
        }
    }

    /**
     * Sorts country codes by their localized names with a Collator. Canonical decomposition makes
     * composed and decomposed accented letters equal, and SECONDARY strength keeps accent
     * differences but ignores case.
     */
    class CountryComparator implements Comparator<String> {

        private final Collator collator = Collator.getInstance(Locale.getDefault());

        public CountryComparator() {
            collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            collator.setStrength(Collator.SECONDARY);
        }

        /**
         * Compares two country codes by their display names in the default locale.
         */
        public int compare(String object1, String object2) {
            // getDisplayCountry() names the country in the default display locale, so in English
            // "DE" becomes "Germany" and sorts after "FR" ("France"); a code with no known name is
            // returned as the code itself.
            object1 = new Locale(Locale.getDefault().getLanguage(), object1).getDisplayCountry();
            object2 = new Locale(Locale.getDefault().getLanguage(), object2).getDisplayCountry();

            return collator.compare(object1, object2);
        }
    }

    /**
     * Records the choice with ServerSelection, returns the server as RESULT_OK in the result
     * intent under the extra key below, and finishes, replacing the RESULT_CANCELED default set in
     * onCreate.
     */
    private void selectServer(WebServer server) {
        ServerSelection.onSelected(server);
        Intent intent = new Intent();
        intent.putExtra("epic.mychart.android.library.prelogin.PreferredProvidersActivity.Extra_addorgid", server);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The footer is always removed first so that it is never added twice; it is added back only
     * when the adapter holds no items and the search text is not empty.
     */
    private void updateEmptyFooter(String text) {
        serverList.removeFooterView(noResultsFooter);
        if (serverAdapter.getCount() == 0 && !text.isEmpty()) {
            serverList.addFooterView(noResultsFooter, null, false);
        }
    }

    /**
     * Clears both ready flags so that the text watcher and geocoding wait again, empties the
     * server and country lists, shows the loading view, and starts a new load; its success
     * callback runs onDataLoaded, which rebuilds the adapters and the country list.
     */
    private void reloadServers() {

        dataLoaded = false;
        listReady = false;
        servers.clear();
        countries.clear();

        View loading = findViewById(R.id.wp_WebServers_Loading);
        if (loading != null){
            loading.setVisibility(View.VISIBLE);
        }

        if (sectionedList != null){
            sectionedList.setVisibility(View.GONE);
        }

        loadWebServers();
    }

    /**
     * Cancelling the dialog ends the wait for a location in the same way as a failed lookup.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        //They cancelled the location request before it was done
        handleLocationUnavailable();
    }

    /**
     * The positive button opens the system location settings in a new task, with an alert if no
     * activity can show them; the negative and neutral buttons give up on location.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (which)
        {

            case DialogInterface.BUTTON_POSITIVE:
                //Open the system location settings
                Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try
                {
                    startActivity(settingsIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    //Show a message when no settings page is available
                    showAlert(R.string.wp_webserver_nosettings);
                }
                dialog.dismiss();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
            case DialogInterface.BUTTON_NEUTRAL:
                //Treat the location as unavailable
                handleLocationUnavailable();
                break;
        }

    }

    /**
     * An empty country list means the servers are still loading or are being reloaded, so only a
     * toast is shown. Otherwise a two-column grid of countries is shown in a dialog, where tapping
     * a cell selects countries.get(position) and the location button starts an explicit location
     * request that may show the never-ask-again explanation.
     */
    private final View.OnClickListener countryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (countries.size() == 0){
                Toast.makeText(WebServerListActivity.this, R.string.wp_webservers_still_loading, Toast.LENGTH_SHORT).show();
                return;
            }

            Dialog dialog;
            final AlertDialog.Builder aBuilder = new AlertDialog.Builder(WebServerListActivity.this);
            GridView view = new GridView(WebServerListActivity.this);
            view.setNumColumns(2);
            aBuilder.setTitle(R.string.wp_webserver_selectcountry);
            view.setAdapter(new CountryGridAdapter(WebServerListActivity.this, countries));
            aBuilder.setView(view);
            aBuilder.setPositiveButton(R.string.wp_webserver_uselocation, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    useLocation = true;
                    requestLocationPermission(true);
                    dialog.cancel();
                }
            });
            aBuilder.setNegativeButton(R.string.wp_webserver_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog = aBuilder.create();
            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectCountry(countries.get(position));
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    };

    /**
     * Selects a country, clears the search and moves the country to the front of the country list.
     * @param newCountryCode the 2 character country code.
     */
    public void selectCountry(String newCountryCode){

        // The new code is set before clearSearch, which shows selectedCountry. For example, with
        // the English names [CA, FR, GB] and "GB" chosen, "GB" is removed, the rest sorted to [CA,
        // FR], and "GB" put first, giving [GB, CA, FR]; the previously first country is sorted
        // back into place. An empty code leaves the order unchanged.
        selectedCountry = newCountryCode;
        clearSearch();

        if (!StringUtils.isNullOrEmpty(selectedCountry)) {

            countries.remove(selectedCountry); //Move the selected country to the top of the list
            Collections.sort(countries, new CountryComparator());
            countries.add(0, selectedCountry);
        }
    }

    @Override
    protected boolean isDataLoaded() {
        // True once servers came either from retained state or from a completed load.
        return hasRestoredData || dataLoaded;
    }

    @Override
    protected void onDataLoaded() {

        // The adapters and the footer must exist first, because selectCountry and showCountry use
        // serverAdapter and clearSearch removes noResultsFooter.
        buildSectionedAdapter();
        // Codes are appended without clearing the list first; the contains check keeps each code
        // once.
        for (WebServer server: servers){
            if (!countries.contains(server.getCountry())) { countries.add(server.getCountry()); }
        }

        Collections.sort(countries, new CountryComparator());

        // A stored fix is geocoded first. Otherwise, a lookup still pending from saved state shows
        // the progress dialog until onLocationUpdate arrives. Failing both, the device locale
        // picks the country.
        if (location != null) {

            //Geocode location and begin searching
            geocodeLocation();
        } else if (locationPending) {
            showProgressDialog(getString(R.string.wp_webserver_findinglocation),
                    this, true, this);
        }
        else {
            selectDefaultCountry();
        }

        // The saved country is applied after the default choice and so replaces it; "empty" is
        // turned into "", which restores a selection of no country.
        if (!StringUtils.isNullOrEmpty(savedCountry)) {

            if (savedCountry.equals("empty")) {
                savedCountry = "";
            }

            selectCountry(savedCountry);
        }

        // Set last so that the setText("") calls made by clearSearch above are ignored by
        // onTextChanged; those calls reach showCountry directly instead.
        listReady = true;
    }

    private final View.OnClickListener searchFocusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchBox.requestFocus();
            // Focusing the box alone does not bring up the keyboard, so the input method is asked
            // to show it.
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The result is set to RESULT_CANCELED first so that leaving without a choice returns that
        // code. A local broadcast receiver then watches for the phonebook-changed action and only
        // sets a flag; onResume does the reload, and onDestroy unregisters the receiver.
        super.onCreate(savedInstanceState);

        //Overwritten to set a default return code in case the user cancels out.
        setResult(RESULT_CANCELED, new Intent());

        if (getBaseContext() == null){ return; }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MyChart.Preferences.InternalPhonebookChanged");
        phonebookReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent == null) {
                    return;
                }

                String action = intent.getAction();

                if (action != null && action.equals("MyChart.Preferences.InternalPhonebookChanged")) {
                    phonebookChanged = true;
                }
            }
        };
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(phonebookReceiver, intentFilter);
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is inflated only if its filter item is not already present, so repeated calls
        // do not add duplicate items.
        if (menu.findItem(R.id.wp_WebserverList_FilterByLocation) == null){
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.wp_web_server_list, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Uses the same base-context guard as onCreate before unregistering the receiver.
        if (getBaseContext() == null){ return; }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getBaseContext());
        if (phonebookReceiver != null)
        {
            broadcastManager.unregisterReceiver(phonebookReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // Works like the dialog's location button: an explicit request that may show the
        // never-ask-again explanation, followed by a spoken update for accessibility.
        if (itemId == R.id.wp_WebserverList_FilterByLocation) {
            useLocation = true;
            requestLocationPermission(true);
            AccessibilityUtil.announceForAccessibility(WebServerListActivity.this, R.string.wp_webserver_filterbylocation_update);
            return true;
        }
        else if (itemId == R.id.wp_WebserverList_Clear) {
            clearSearch();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A changed phonebook reloads the list and skips the location refresh. Otherwise, once
        // data is loaded and some location provider is enabled (getBestProvider with enabledOnly
        // true returns null when none is), location is requested quietly, without the
        // never-ask-again explanation.
        if (phonebookChanged) {
            // the phonebook has changed - request the new data
            phonebookChanged = false;
            reloadServers();
        }

        else if (dataLoaded){

            if (StringUtils.isNullOrEmpty(((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getBestProvider(new Criteria(), true))) {
                return;
            }

            requestLocationPermission(false);
        }
    }

    @Override
    protected void onStart() {
        // In a branded app the activity finishes at start unless the custom server type is the
        // phonebook type.
        if (MyChartManager.isBrandedApp() && WebServer.getCustomServerType() != WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
            finish();
        }
        super.onStart();
    }

    /**
     * Requests fine location through PermissionUtil. showIfNeverAskAgain chooses whether a
     * permanent denial shows an explanation, and above Android R the message asks for precise
     * location. When the permission is granted, LocationHelper reports back to this activity's
     * callbacks.
     */
    private void requestLocationPermission(final boolean showIfNeverAskAgain){

        // An explicit request always asks. An implicit one asks when coarse location is not
        // granted or fine location already is, so only the case of coarse-but-not-fine without an
        // explicit request falls to the else branch.
        if (showIfNeverAskAgain || !PermissionUtil.isPermissionGranted(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                || PermissionUtil.isPermissionGranted(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            PermissionUtil.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    showIfNeverAskAgain ? PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN
                            : PermissionUtil.DeniedPermissionBehaviorEnum.NEVER_SHOW_ERROR,
                    R.string.wp_permissions_location_error_title,
                    android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R ? R.string.wp_permissions_location_error_message_precise : R.string.wp_permissions_location_error_message,
                    new PermissionUtil.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            // The finding-location dialog is shown only for explicit requests made
                            // after the list is ready; during loading, onDataLoaded decides what
                            // to show.
                            if (listReady && showIfNeverAskAgain) {
                                showProgressDialog(getString(R.string.wp_webserver_findinglocation), WebServerListActivity.this, true, WebServerListActivity.this);
                            }
                            LocationHelper.getInstance(WebServerListActivity.this).requestLocation(WebServerListActivity.this);
                        }

                        @Override
                        public void onDenied() {

                        }

                        @Override
                        public void onRetry() {

                        }

                        @Override
                        public void onDismissed() {

                        }
                    });

        }
        else {
            // Only coarse location is granted and the user did not ask for the location explicitly.
            handleLocationUnavailable();
        }


    }

    @Override
    protected void loadData() {

        // The location request and the server load start together; if the fix arrives first,
        // onLocationUpdate only stores it and onDataLoaded geocodes it after the list is built.
        requestLocationPermission(false);
        loadWebServers();
    }

}
