/*
 * Backs a ViewPager of images. The constructor turns a list of path strings into ImageListObject
 * items, and instantiateItem inflates one page per item and loads its image with Glide. Tapping an
 * image opens FullscreenInternalActivity with the whole list as JSON plus the tapped position. The
 * items list slo is the one source for getCount, page loading and that fullscreen hand-off.
 */
package com.cv.hatyaiwit.app.library.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.library.Object.ImageListObject;
import com.cv.hatyaiwit.app.main.FullscreenInternalActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class TopDetailImageAdapter extends PagerAdapter {

    private Activity _activity;

    private String json;
    private Gson gson;

    private LayoutInflater inflater;
    private String table;
    private String uploadkey;

    /**
     * Pager items in display order; each item's index equals its page position.
     */
    List<ImageListObject> slo;

    public TopDetailImageAdapter(Activity activity, ArrayList<String> imagePaths) {
        this._activity = activity;
        slo = new ArrayList<>();
        addDataArray(imagePaths);
    }

    public void setInit(String table,String uploadkey) {
        this.table = table;
        this.uploadkey = uploadkey;
    }

    /**
     * Appends one item per path and asks the pager to refresh. Each id is the path's index within
     * the list passed to this call, e.g. ["a.jpg","b.jpg"] become ids 0 and 1.
     */
    public void addDataArray(ArrayList<String> al){
        Log.e("size"," "+al.size());
        String path = null;
        for(int i =0;i<al.size();i++){
            path = al.get(i);
            ImageListObject item = new ImageListObject();
            item.setId(i);
            item.setImg(path);
            slo.add(item);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return this.slo.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are identified by their root view, so the topscreen_image layout root must be a
        // RelativeLayout or this cast and the one in destroyItem fail.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        inflater = (LayoutInflater) _activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.topscreen_image, container,
                false);

        ImageView imgDisplay = (ImageView) viewLayout.findViewById(R.id.imgDisplay);

        // Shows a half-resolution thumbnail first, cross-fades to the full image, and caches on
        // disk so revisiting a page reloads faster.
        Glide.with(this._activity)
                .load(slo.get(position).getImg())
                .thumbnail(0.5f)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imgDisplay);

        // position is final so the listener keeps the page index it was built for.
        imgDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImage(position);
            }
        });

        ((ViewPager) container).addView(viewLayout);

        // The returned root view is the key object later passed to isViewFromObject and
        // destroyItem.
        return viewLayout;
    }


    private void openImage(int pos){
        Intent i = new Intent(_activity, FullscreenInternalActivity.class);
        i.putExtra("images",getDataToString());
        i.putExtra("position",pos);
        _activity.startActivity(i);
    }

    /**
     * Serializes every item, not just the tapped one, so the fullscreen screen can page through
     * all of them starting at "position".
     */
    public String getDataToString(){
        gson = new Gson();
        json = gson.toJson(slo);
        return json;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

}
