/*
 * Shows the images picked for a complaint as a RecyclerView list of ImageListObject entries.
 * Images come from the picker's Image objects through addDataArray, or from plain paths through
 * addDataArrayPath. Both give each new entry an id equal to its index at the time it is added.
 * Tapping a thumbnail serialises the whole list to JSON and opens FullscreenInternalActivity at
 * that position. Tapping cancel removes the entry and notifies the listener registered with
 * setOnItemClickedListener.
 */
package com.cv.hatyaiwit.app.library.adapter;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.library.Object.ImageListObject;
import com.cv.hatyaiwit.app.main.FullscreenInternalActivity;
import com.darsh.multipleimageselect.models.Image;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

// Images attached to a complaint; each can be removed or opened fullscreen.

public class ImageComplainList extends RecyclerView
        .Adapter<ImageComplainList
        .ViewHolder> {

    /**
     * Backing list that is shared by binding, removal and getDataToString.
     */
    List<ImageListObject> slo;

    private FragmentActivity parent_view;
    private String json;
    private View v;
    protected static String LOG = "ImageComplainList";

    private Gson gson;

    public void setOnItemClickedListener(OnItemClickedListener l) {
        mItemClickListener = l;
    }

    /**
     * Set through setOnItemClickedListener. removeFromList calls it without a null check, so it
     * must be registered before any image can be removed.
     */
    private ImageComplainList.OnItemClickedListener mItemClickListener;

    public interface OnItemClickedListener {
        void onItemClicked(String item);
    }

    public ImageComplainList(FragmentActivity v) {
        this.parent_view = v;
        slo = new ArrayList<>();
    }

    public ImageComplainList(ArrayList<Image> al,FragmentActivity v) {
        this.parent_view = v;
        slo = new ArrayList<>();
        addDataArray(al);
    }

    /**
     * Each id is the list size just before the add. For example, with 2 images present, adding 3
     * more gives them ids 2, 3 and 4. Ids are not reassigned when an item is removed.
     */
    public void addDataArray(ArrayList<Image> al) {

        for (int i = 0; i < al.size(); i++) {
            Image a = al.get(i);

            ImageListObject s = new ImageListObject();
            s.setId(slo.size());
            s.setImg(a.path.toString());

            slo.add(s);
            notifyDataSetChanged();

        }
    }

    public void addDataArrayPath(ArrayList<String> al) {
        for (int i = 0; i < al.size(); i++) {
            String entry = al.get(i);
            ImageListObject s = new ImageListObject();

            s.setId(slo.size());
            s.setImg(entry.toString());

            slo.add(s);
            notifyDataSetChanged();
        }
    }

    /**
     * Serialises the whole list with Gson, so the fullscreen viewer receives every image and not
     * only the one tapped. The result is also kept in the json field.
     */
    public String getDataToString() {
        gson = new Gson();

        json = gson.toJson(this.slo);
        Log.e("getDataToString", "" + json);
        return json;
    }

    @Override
    public ImageComplainList.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_image_complain, viewGroup, false);

        return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(ImageComplainList.ViewHolder holder, final int position) {

        final ImageListObject sl = slo.get(position);

        // Glide first shows a half-size thumbnail, then crossfades to the center-cropped image. It
        // caches both the source and the transformed result on disk.
        Glide.with(parent_view)
                .load(sl.getImg())
                .centerCrop()
                .thumbnail(0.5f)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img);

        holder.cancel_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // position is the index captured when this row was bound. removeFromList rebinds
                // every remaining row, so this index stays current.
                removeFromList(position);
            }
        });

        holder.img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(parent_view, FullscreenInternalActivity.class);
                intent.putExtra("images", getDataToString());
                intent.putExtra("position", position);
                parent_view.startActivity(intent);
            }


        });
    }

    /**
     * After the removal, every remaining item is marked changed so it is bound again. That
     * refreshes the position captured by each click listener. Without it, a row past the removed
     * one would still hold its old index, so a later tap could remove or open the wrong image, or
     * go out of range.
     */
    private void removeFromList(int position){
        slo.remove(position);
        notifyItemRemoved(position);
        for (int i = 0; i < slo.size(); i++) {
            notifyItemChanged(i);
        }
        mItemClickListener.onItemClicked("removeItem");
    }


    @Override
    public int getItemCount() {
        return slo.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView img;
        public LinearLayout cancel_img;
        public View view;

        public ViewHolder(View v) {
            super(v);

            view = v;
            img = (ImageView)v.findViewById(R.id.img_view);
            cancel_img = (LinearLayout)v.findViewById(R.id.cancel_img);
        }
    }
}
