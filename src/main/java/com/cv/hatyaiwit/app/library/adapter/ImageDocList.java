/*
 * Shows a document's images as a RecyclerView list built from plain path or URL strings. Each row
 * loads its image with Glide. Tapping a row serialises the whole list to JSON and opens
 * FullscreenInternalActivity at that row's position. The table and uploadkey values are stored
 * through setInit and read back through their getters, but the adapter itself does not use them.
 */
package com.cv.hatyaiwit.app.library.adapter;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.library.Object.ImageListObject;
import com.cv.hatyaiwit.app.main.FullscreenInternalActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ImageDocList extends RecyclerView
        .Adapter<ImageDocList
        .ViewHolder> {

    List<ImageListObject> slo;

    private FragmentActivity parent_view;
    private String json,table,uploadkey;
    private View v;
    protected static String LOG = "ImageList";

    private Gson gson;

    public ImageDocList(FragmentActivity v) {
        this.parent_view = v;
        slo = new ArrayList<>();
    }

    public ImageDocList(FragmentActivity v,ArrayList<String> al) {
        this.parent_view = v;
        slo = new ArrayList<>();
        addDataArray(al);
    }

    /**
     * Only stores the two values for callers to read back. Until it is called, both getters return
     * null.
     */
    public void setInit(String table,String uploadkey){
        this.table = table;
        this.uploadkey = uploadkey;
    }

    public String getTable(){
        return this.table;
    }

    public String getUploadkey(){
        return this.uploadkey;
    }


    /**
     * Each string becomes one entry's image source, and no id is set. The list is refreshed after
     * every append.
     */
    public void addDataArray(ArrayList<String> al) {

        for (int i = 0; i < al.size(); i++) {
            String entry = al.get(i);

            ImageListObject s  = new ImageListObject();
            s.setImg(entry);

            slo.add(s);
            notifyDataSetChanged();

        }
    }


    @Override
    public ImageDocList.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_image, viewGroup, false);
        return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(ImageDocList.ViewHolder holder, final int position) {

        final ImageListObject sl = slo.get(position);

        // Same Glide setup as the complaint list: a half-size thumbnail first, then the
        // center-cropped image with a crossfade, with everything cached on disk.
        Glide.with(parent_view)
                .load(sl.getImg())
                .centerCrop()
                .thumbnail(0.5f)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img);

        holder.img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openImage(position);
            }
        });
    }

    /*
    * Open image view gallery
    * */
    private void openImage(int pos){
        // The viewer gets the full list as JSON together with the start index. For example,
        // tapping the third image passes position 2.
        Intent intent = new Intent(parent_view, FullscreenInternalActivity.class);
        intent.putExtra("images", getDataToString() );
        intent.putExtra("position", pos);
        parent_view.startActivity(intent);
    }

    public String getDataToString() {
        gson = new Gson();

        json = gson.toJson(this.slo);
        return json;
    }


    @Override
    public int getItemCount() {
        return slo.size();
    }


    /**
     * Holds the row's root view and its single image view, which are looked up once when the row
     * is inflated.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView img;
        public View view;

        public ViewHolder(View v) {
            super(v);

            view = v;
            img = (ImageView)v.findViewById(R.id.img_view);

        }
    }
}
