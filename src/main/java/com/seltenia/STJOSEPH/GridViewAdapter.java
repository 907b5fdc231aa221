/*
 * Fills each grid cell with an ImageItem's title and bitmap, using the layout id passed in. That
 * layout must contain views with the ids text and image.
 */
package com.seltenia.STJOSEPH;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class GridViewAdapter extends ArrayAdapter<ImageItem> {
    private int layoutResourceId;

    public GridViewAdapter(Context context, int layoutResourceId, ArrayList<ImageItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A view is inflated only when no recycled one is given, so scrolling does not create a
        // view per cell. A reused cell has both of its fields overwritten, so nothing stale
        // remains.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        ImageItem item = getItem(position);
        ((TextView) row.findViewById(R.id.text)).setText(item.getTitle());
        ((ImageView) row.findViewById(R.id.image)).setImageBitmap(item.getImage());
        return row;
    }
}
