/*
 * Shows a list of Items as gallery cells, each holding the item's mixer icon. getView loads the
 * icon through MImageLoader over a blank bottle placeholder and shows a spinner that the callback
 * hides when loading finishes. Items with no icon URL get the placeholder directly and no spinner.
 * A selected position is kept for callers through setSelected and getSelected.
 */
package com.valtetro.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.valtetro.android.R;
import com.valtetro.android.data.Item;

import java.util.ArrayList;

public class AlcoholAdapter extends ArrayAdapter<Item> {

    private final LayoutInflater mInflater;
    private final Context mContext;

    /**
     * Holds -1 until setSelected is called.
     */
    private int mSelected = -1;

    public AlcoholAdapter(Context context, ArrayList<Item> objects) {
        super(context, 0, objects);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = mInflater.inflate(R.layout.gallery_item, parent, false);
        }
        ProgressBar spinner = (ProgressBar) row.findViewById(R.id.obmevex_item_details_spinner);
        // Null and empty URLs both take the placeholder branch; recycled rows get their spinner
        // visibility reset in either branch.
        if(getItem(position).getMixer_icon_url() != null && getItem(position).getMixer_icon_url().length() > 0){
            spinner.setVisibility(View.VISIBLE);
            MImageLoader.displayImage(mContext, getItem(position).getMixer_icon_url(), (ImageView) row.findViewById(R.id.cover_page), R.drawable.blank_bottle_yellow, new MImageLoader.HideOnFinishCallback(spinner));
        }else{
            ((ImageView) row.findViewById(R.id.cover_page)).setImageResource(R.drawable.blank_bottle_yellow);
            spinner.setVisibility(View.GONE);
        }
        return row;
    }

    public void setSelected(int position){
        mSelected = position;
    }

    public int getSelected(){
        return  mSelected;
    }
}
