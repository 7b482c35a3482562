/*
 * Holds the shown organizations in servers and the searchable set in allServers, which start as
 * the same list. getView shows or hides the delete button and drag handle according to editMode,
 * hides them always in search mode, and blanks the dragged row. A drag goes setDraggedPosition,
 * then moveItem for each step, then finishDrag. The filter ranks allServers against the typed text
 * and swaps the matches into servers.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;

/**
 * A list of organizations. In the user's own list it can be edited (rows deleted and dragged into
 * another order); in search mode it filters all organizations by the search text, best matches
 * first.
 */
public class ServerListAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final boolean searchMode;
    /**
     * Shares its list with allServers until setServers or a filter result replaces it, so a move
     * made before then also reorders the list the filter searches.
     */
    private ArrayList<WebServer> servers;
    private ArrayList<WebServer> allServers;
    private boolean editMode;
    /**
     * -1 means no row is being dragged.
     */
    private int draggedPosition = -1;

    public ServerListAdapter(Context context, ArrayList<WebServer> servers, boolean searchMode) {
        this.context = context;
        this.servers = servers;
        this.allServers = servers;
        this.searchMode = searchMode;
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public WebServer getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.wp_server_list_item, parent, false);
        WebServer server = getItem(position);
        ((TextView) row.findViewById(R.id.wp_server_item_name)).setText(server.getName());
        ((TextView) row.findViewById(R.id.wp_server_item_locations)).setText(android.text.TextUtils.join(", ", server.getLocationArray()));
        int editing = editMode && !searchMode ? View.VISIBLE : View.GONE;
        row.findViewById(R.id.wp_server_item_delete).setVisibility(editing);
        row.findViewById(R.id.ListItem_Draggable).setVisibility(editing);
        // INVISIBLE rather than GONE keeps the dragged row's space, leaving a gap where the row
        // will land.
        row.setVisibility(position == draggedPosition ? View.INVISIBLE : View.VISIBLE);
        return row;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    /**
     * The row being dragged, which stays empty until it is dropped.
     */
    public void setDraggedPosition(int position) {
        draggedPosition = position;
        notifyDataSetChanged();
    }

    public void moveItem(int from, int to) {
        // The target index applies to the list after removal: moving 1 to 3 in [a, b, c, d] gives
        // [a, c, d, b]. The dragged marker follows the item to its new place.
        servers.add(to, servers.remove(from));
        draggedPosition = to;
        notifyDataSetChanged();
    }

    public void finishDrag() {
        draggedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Shows these organizations (a subset of all).
     */
    public void setServers(ArrayList<WebServer> servers) {
        this.servers = servers;
        notifyDataSetChanged();
    }

    /**
     * All organizations, which the filter searches; they are shown until a search.
     */
    public void setAllServers(ArrayList<WebServer> servers) {
        this.allServers = servers;
        setServers(servers);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                List<WebServer> matches = new ArrayList<>();
                List<WebServer.CustomerSearchRank> ranks = new ArrayList<>();
                for (WebServer server : allServers) {
                    // Runs on the filter's worker thread. The text is trimmed before ranking, so
                    // spaces around the search text do not change the matches.
                    WebServer.CustomerSearchRank rank = server.searchRank(text.toString().trim());
                    if (rank != WebServer.CustomerSearchRank.NO_MATCH) {
                        int i = 0;
                        // Insertion sort by rank: the new match goes after every match whose rank
                        // compares lower or equal. With ranks [A, A, B], where A ranks lower than
                        // B, a new A lands at index 2, so ties keep the order of allServers.
                        while (i < ranks.size() && ranks.get(i).compareTo(rank) <= 0) {
                            i++;
                        }
                        matches.add(i, server);
                        ranks.add(i, rank);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = new ArrayList<>(matches);
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                // Replaces the shown list with the filter's fresh copy, so later moves no longer
                // touch allServers.
                servers = (ArrayList<WebServer>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
