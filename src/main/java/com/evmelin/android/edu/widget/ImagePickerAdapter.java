/*
 * Feeds a grid with one cell per folder bean: a reduced decode of the bean's thumbnail, the last
 * part of its path and its picture count. A cell handed back by the grid is reused rather than
 * inflated again. showThumbnail is shared with ImagePickerItemAdapter for its picture cells.
 */
package com.evmelin.android.edu.widget;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmelin.android.edu.R;

import java.io.File;
import java.util.List;

/** The image picker's folders, a cell each: the first picture, the folder's name and its count. */
public class ImagePickerAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<ImagePickerBean> beans;

    public ImagePickerAdapter(Activity activity, List<ImagePickerBean> beans, GridView gridView) {
        this.activity = activity;
        this.beans = beans;
    }

    @Override
    public int getCount() {
        return beans.size();
    }

    @Override
    public Object getItem(int position) {
        return beans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is refilled in full, so every view in it is set on every call.
        View cell = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.image_picker_item, parent, false);
        ImagePickerBean bean = beans.get(position);
        showThumbnail((ImageView) cell.findViewById(R.id.image_picker_thumbnail), bean.getThumbnail());
        ((TextView) cell.findViewById(R.id.image_picker_name)).setText(new File(bean.getPath()).getName());
        ((TextView) cell.findViewById(R.id.image_picker_count)).setText(String.valueOf(bean.getCount()));
        return cell;
    }

    /** A small copy of the picture at path, so that a grid of them fits in memory. */
    static void showThumbnail(ImageView view, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps every eighth pixel each way, a sixty-fourth of the pixels: a 4000x3000 photo is
        // decoded as 500x375.
        options.inSampleSize = 8;
        // A file that can't be decoded gives null, which clears the view instead of leaving a
        // recycled cell's old picture.
        view.setImageBitmap(BitmapFactory.decodeFile(path, options));
    }
}
