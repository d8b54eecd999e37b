/*
 * Warms the image cache off the main thread. For each Item it passes the first image URL and the
 * mixer icon URL to MImageLoader.loadImage, which does the loading.
 */
package com.valtetro.android;

import android.content.Context;
import android.os.AsyncTask;

import com.valtetro.android.data.Item;
import com.valtetro.android.widget.MImageLoader;

/** Background downloader used for downloading images on background
 *   to cache them for faster usage */
public class BackgroundImageDownloader extends AsyncTask<Item, Void, Void> {

    final private Context mContext;

    public BackgroundImageDownloader(Context context){
        this.mContext = context;
    }

    @Override
    protected Void doInBackground(Item... items) {
        for(Item item : items){

            // Only the first image is loaded. A null or empty image list, a zero-length first URL,
            // and a null or empty icon URL are each skipped.
            if(item.getImages() != null && item.getImages().size() > 0){
                if(item.getImages().get(0).getImage().length() > 0)
                    MImageLoader.loadImage(mContext, item.getImages().get(0).getImage(), 0);
            }

            if(item.getMixer_icon_url() != null && item.getMixer_icon_url().length() > 0){
                MImageLoader.loadImage(mContext, item.getMixer_icon_url(), 0);
            }

        }
        return null;
    }
}
