/*
 * Holds the portal's answer about the record's Google Fit link, parsed once from its JSON or
 * rebuilt from a Parcel when it is passed between screens. Both constructors fill the same fields,
 * and the Parcel constructor must read values in exactly the order writeToParcel writes them. The
 * getters hand out the internal array, maps and list themselves, so a caller's changes show in
 * this object and in any later parcel.
 */
package epic.mychart.android.library.googlefit;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What the portal tells of the record's Google Fit link: whether this device is linked, the rows
 * that readings can go to (with their names, decimals and weight units), how many days back a sync
 * reaches, and the user's other linked devices.
 */
public class GoogleFitInfo implements Parcelable {
    private final ConnectionStatus connectionStatus;
    /**
     * This is 0 when the answer has no MaxSyncDays.
     */
    private final int maxSyncDays;
    /**
     * Row ids keep the order of the answer's Rows array. Each id is a key of rowNames and
     * decimals, and of weightUnits when its row had a unit.
     */
    private final int[] rowIds;
    private final HashMap<Integer, String> rowNames = new HashMap<>();
    private final HashMap<Integer, Integer> decimals = new HashMap<>();
    private final HashMap<Integer, String> weightUnits = new HashMap<>();
    private final List<LinkedDevice> otherConnections = new ArrayList<>();

    /**
     * Whether the record is linked to Google Fit on this device, and whether this device is
     * connected to a Google account for it.
     */
    public static class ConnectionStatus {
        private boolean linked;
        private boolean connected;

        public boolean isLinked() {
            return linked;
        }

        public void setLinked(boolean linked) {
            this.linked = linked;
        }

        public boolean isConnected() {
            return connected;
        }

        public void setConnected(boolean connected) {
            this.connected = connected;
        }
    }

    /**
     * Missing keys fall back to optBoolean's false and optInt's 0, so an empty object gives an
     * unlinked, unconnected link with no rows.
     */
    GoogleFitInfo(JSONObject json) {
        connectionStatus = new ConnectionStatus();
        connectionStatus.setLinked(json.optBoolean("Linked"));
        connectionStatus.setConnected(json.optBoolean("Connected"));
        maxSyncDays = json.optInt("MaxSyncDays");
        JSONArray rows = json.optJSONArray("Rows");
        // With no Rows array the length is 0, and the loop below is skipped.
        rowIds = new int[rows == null ? 0 : rows.length()];
        for (int i = 0; i < rowIds.length; i++) {
            JSONObject row = rows.optJSONObject(i);
            rowIds[i] = row.optInt("ID");
            rowNames.put(rowIds[i], row.optString("Name"));
            decimals.put(rowIds[i], row.optInt("Decimals"));
            // The check keeps rows without a Unit out of the map, where optString would otherwise
            // have put an empty string.
            if (row.has("Unit")) {
                weightUnits.put(rowIds[i], row.optString("Unit"));
            }
        }
        JSONArray others = json.optJSONArray("OtherConnections");
        // The null check sits in the loop condition, so a missing OtherConnections array leaves
        // the list empty.
        for (int i = 0; others != null && i < others.length(); i++) {
            otherConnections.add(new LinkedDevice(others.optJSONObject(i)));
        }
    }

    /**
     * readSerializable gives a Serializable, which is cast unchecked to the map types that
     * writeToParcel wrote.
     */
    @SuppressWarnings("unchecked")
    private GoogleFitInfo(Parcel in) {
        connectionStatus = new ConnectionStatus();
        // Booleans travel as ints: 1 for true, 0 for false.
        connectionStatus.setLinked(in.readInt() != 0);
        connectionStatus.setConnected(in.readInt() != 0);
        maxSyncDays = in.readInt();
        rowIds = in.createIntArray();
        rowNames.putAll((HashMap<Integer, String>) in.readSerializable());
        decimals.putAll((HashMap<Integer, Integer>) in.readSerializable());
        weightUnits.putAll((HashMap<Integer, String>) in.readSerializable());
        in.readTypedList(otherConnections, LinkedDevice.CREATOR);
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public int getMaxSyncDays() {
        return maxSyncDays;
    }

    public int[] getRowIds() {
        return rowIds;
    }

    public HashMap<Integer, String> getRowNames() {
        return rowNames;
    }

    public HashMap<Integer, Integer> getDecimals() {
        return decimals;
    }

    /**
     * The unit ("kg" or "lb") of each weight row.
     */
    public HashMap<Integer, String> getWeightUnits() {
        return weightUnits;
    }

    /**
     * The user's other linked devices; the screen removes the ones it unlinks.
     */
    public List<LinkedDevice> getOtherConnections() {
        return otherConnections;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is linked, connected, max days, row ids, names, decimals, units, then other
        // devices, and the Parcel constructor reads them in the same order.
        dest.writeInt(connectionStatus.isLinked() ? 1 : 0);
        dest.writeInt(connectionStatus.isConnected() ? 1 : 0);
        dest.writeInt(maxSyncDays);
        dest.writeIntArray(rowIds);
        dest.writeSerializable(rowNames);
        dest.writeSerializable(decimals);
        dest.writeSerializable(weightUnits);
        dest.writeTypedList(otherConnections);
    }

    public static final Creator<GoogleFitInfo> CREATOR = new Creator<GoogleFitInfo>() {
        @Override
        public GoogleFitInfo createFromParcel(Parcel source) {
            return new GoogleFitInfo(source);
        }

        @Override
        public GoogleFitInfo[] newArray(int size) {
            return new GoogleFitInfo[size];
        }
    };
}
