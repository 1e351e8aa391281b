/*
 * Feeds a grid with one cell per picture path and keeps the selection as a list of positions,
 * which the grid's click listener toggles. Each tap redraws the grid so every check box follows
 * the list. getSelectItems hands out that same list, so a caller holding it sees later taps too.
 */
package com.evmelin.android.edu.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.evmelin.android.edu.R;

import java.util.ArrayList;
import java.util.List;

/** One folder's pictures, a cell each; a tap on a cell selects or unselects it. */
public class ImagePickerItemAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> paths;
    private final ArrayList<Integer> selected = new ArrayList<Integer>();

    public ImagePickerItemAdapter(Context context, List<String> paths, GridView gridView) {
        this.context = context;
        this.paths = paths;
        // The adapter takes the grid's click listener for itself; setting another one later drops
        // this toggling.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Boxing makes this remove(Object), which drops the value; a bare int would pick
                // remove(int) and drop by index. False means the position wasn't selected, so it
                // is added at the end.
                if (!selected.remove(Integer.valueOf(position))) {
                    selected.add(position);
                }
                notifyDataSetChanged();
            }
        });
    }

    /** The positions of the selected pictures, in the order they were chosen. */
    public List<Integer> getSelectItems() {
        return selected;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.image_picker_grid_item, parent, false);
        // The check box is set from the list on every bind, so a recycled cell never keeps another
        // picture's tick.
        ImagePickerAdapter.showThumbnail((ImageView) cell.findViewById(R.id.image_picker_grid_image), paths.get(position));
        ((CheckBox) cell.findViewById(R.id.image_picker_grid_check)).setChecked(selected.contains(position));
        return cell;
    }
}
