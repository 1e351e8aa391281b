/*
 * Builds a vertical column of inflated rows from a JSON array of entries and wraps it in a
 * focusable popup that a touch outside closes. Entries that aren't objects are left out.
 * showAtLocation measures the column and places the popup so that its bottom edge meets the
 * anchor's top.
 */
package com.evmelin.android.edu.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evmelin.android.edu.Helper;
import com.evmelin.android.edu.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The popup of a menu bar item with "child" entries: a column of their titles, above the item.
 * Choosing one sends invokeAction ans_menu with its action and closes the popup.
 */
public class MenuPopUp extends PopupWindow {
    private final LinearLayout list;

    public MenuPopUp(final Context context, JSONArray children, int width, int height) {
        super(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < children.length(); i++) {
            final JSONObject child = children.optJSONObject(i);
            // optJSONObject gives null for an entry that isn't an object, so it gets no row and
            // the rows follow the objects only.
            if (child == null) {
                continue;
            }
            View item = LayoutInflater.from(context).inflate(R.layout.menu_item, list, false);
            ((TextView) item.findViewById(R.id.menu_item_name)).setText(child.optString("title"));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An entry without "action" only closes the popup.
                    if (child.has("action")) {
                        Helper.emitAppEvent(context, "invokeAction", "ans_menu", child.optString("action"));
                    }
                    dismiss();
                }
            });
            list.addView(item);
        }
        setContentView(list);
        setWidth(width);
        // A height of 0 or less lets the column decide its own height.
        setHeight(height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void showAtLocation(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // A view that hasn't been shown has no height yet; measuring it unconstrained gives the
        // column's natural height, which is subtracted from the anchor's top to lift the popup
        // above it.
        list.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1] - list.getMeasuredHeight());
    }
}
