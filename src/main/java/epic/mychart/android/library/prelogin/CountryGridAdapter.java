/*
 * Backs a grid of country cells from a list of two-letter codes. Each cell is a reused or newly
 * inflated one-line text view that shows the country's name in the device's language, with a
 * leading flag icon.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import epic.mychart.android.library.R;

/**
 * The countries that organizations are in, by their names in the user's language, each with its
 * flag.
 */
public class CountryGridAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> countryCodes;

    public CountryGridAdapter(Context context, ArrayList<String> countryCodes) {
        this.context = context;
        this.countryCodes = countryCodes;
    }

    @Override
    public int getCount() {
        return countryCodes.size();
    }

    @Override
    public String getItem(int position) {
        return countryCodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes if the code list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        String code = getItem(position);
        // An empty language with the code as region makes a Locale whose display country is
        // localized, e.g. "FR" shows "France" on an English device.
        cell.setText(new Locale("", code).getDisplayCountry());
        // Only "US" has its own flag; every other code gets the no-flag drawable.
        cell.setCompoundDrawablesRelativeWithIntrinsicBounds("US".equals(code) ? R.drawable.wp_flag_icon_us : R.drawable.wp_flag_icon_none, 0, 0, 0);
        return cell;
    }
}
