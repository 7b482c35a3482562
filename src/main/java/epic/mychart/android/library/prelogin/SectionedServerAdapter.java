/*
 * Feeds an expandable list with one group per region key of the given map and, under each group,
 * that region's organizations by name. The region names are copied and sorted once in the
 * constructor, so group indexes map to sorted keys, while child lists are read from the map on
 * each call. Group and child rows both go through one helper that reuses or inflates a standard
 * text row.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Organizations under the regions (states) they serve, regions in alphabetical order.
 */
public class SectionedServerAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<String> regions;
    private final HashMap<String, ArrayList<WebServer>> serversByRegion;

    public SectionedServerAdapter(Context context, HashMap<String, ArrayList<WebServer>> serversByRegion) {
        this.context = context;
        this.serversByRegion = serversByRegion;
        // The key set is copied here, so a region added to the map later gets no group.
        this.regions = new ArrayList<>(serversByRegion.keySet());
        // Natural String order compares character codes, so "Texas" sorts before "alabama".
        Collections.sort(regions);
    }

    @Override
    public int getGroupCount() {
        return regions.size();
    }

    @Override
    public int getChildrenCount(int group) {
        return serversByRegion.get(regions.get(group)).size();
    }

    @Override
    public Object getGroup(int group) {
        return regions.get(group);
    }

    @Override
    public Object getChild(int group, int child) {
        return serversByRegion.get(regions.get(group)).get(child);
    }

    @Override
    public long getGroupId(int group) {
        return group;
    }

    @Override
    public long getChildId(int group, int child) {
        // Child ids repeat across groups (the first child of every group is 0), and hasStableIds
        // reports false.
        return child;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent) {
        return text(convertView, parent, android.R.layout.simple_expandable_list_item_1, regions.get(group));
    }

    @Override
    public View getChildView(int group, int child, boolean isLastChild, View convertView, ViewGroup parent) {
        return text(convertView, parent, android.R.layout.simple_list_item_1, ((WebServer) getChild(group, child)).getName());
    }

    private View text(View convertView, ViewGroup parent, int layout, String text) {
        // Both standard layouts hold their text in android.R.id.text1, so one lookup serves groups
        // and children.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(text);
        return view;
    }

    @Override
    public boolean isChildSelectable(int group, int child) {
        return true;
    }
}
