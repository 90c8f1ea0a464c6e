/*
 * Shows comments in a RecyclerView. Each comment comes in as a JSON string and is parsed into a
 * ShowListObject, which is kept in list slo. Callers append with addDataArray or empty the list
 * with clearDataArray. Both send the matching fine-grained change notice, so RecyclerView can
 * animate the change. Binding fills the subject, description, date and name views of the
 * list_comment layout.
 */
package com.cv.hatyaiwit.app.library.adapter;

import android.content.ContextWrapper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.library.Object.ShowListObject;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends RecyclerView
        .Adapter<CommentAdapter
        .ViewHolder> {

    /**
     * Backing list for every position. getItemCount and onBindViewHolder both index into it.
     */
    List<ShowListObject> slo;

    private FragmentActivity parent_view;
    private String json;
    private View v;
    private String like_fn;
    protected static String LOG = "PhuketGames ::";

    public CommentAdapter(FragmentActivity v) {
        this.parent_view = v;
        slo = new ArrayList<>();
    }

    public CommentAdapter(ArrayList<String> al, FragmentActivity v) {
        this.parent_view = v;
        slo = new ArrayList<>();
        addDataArray(al);
    }

    /**
     * The size is read before clearing, because after clear it would be zero. For example, with 5
     * items this reports the range 0 to 5 as removed.
     */
    public void clearDataArray(){
        int i = slo.size();
        this.slo.clear();
        this.notifyItemRangeRemoved(0, i);
    }

    /**
     * Each entry must be a JSON object with id, subject, description, create_date, table and name.
     * If a key is missing, Gson's get returns null and the getAs call throws. A string that is not
     * an object fails the cast. Entries before the failing one stay added.
     */
    public void addDataArray(ArrayList<String> al) {

        for (int i = 0; i < al.size(); i++) {
            String entry = al.get(i);
            JsonParser jsonParser = new JsonParser();
            JsonObject jo = (JsonObject)jsonParser.parse(entry);
            ShowListObject s = new ShowListObject();

            s.setId(jo.get("id").getAsInt());
            s.setSubject(jo.get("subject").getAsString());
            s.setDescription(jo.get("description").getAsString());
            s.setDate(jo.get("create_date").getAsString());
            s.setTable(jo.get("table").getAsString());
            s.setName(jo.get("name").getAsString());

            slo.add(s);
            // The index of the item just appended. For example, with 3 items already present, the
            // size becomes 4 and position 3 is reported.
            notifyItemInserted(slo.size() - 1);

        }
    }


    @Override
    public CommentAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_comment, viewGroup, false);

        // Builds the Prefs store with the activity as its context each time a holder is created,
        // before the holder is returned.
        new Prefs.Builder()
                .setContext(parent_view)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(parent_view.getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(CommentAdapter.ViewHolder holder, int position) {

        final ShowListObject sl = slo.get(position);

        holder.txt_subj.setText(sl.getSubject());
        holder.txt_desc.setText(sl.getDescription());
        // A bullet separator is put before the date. For example, a date of D is shown as " • D".
        holder.txt_date.setText(" • "+sl.getDate());
        holder.txt_name.setText(sl.getName());

    }

    @Override
    public int getItemCount() {
        return slo.size();
    }


    /**
     * Caches the row's child views once per inflated row, so binding does no lookups.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView img;
        public ImageView act_like;
        public TextView txt_subj;
        public TextView txt_desc;
        public TextView txt_date;
        public TextView txt_name;

        public LinearLayout block_like;
        public TextView txt_count_like;
        public View view;

        public ViewHolder(View v) {
            super(v);

            view = v;
            img = (ImageView)v.findViewById(R.id.img);
            txt_subj = (TextView)v.findViewById(R.id.subject);
            txt_desc = (TextView)v.findViewById(R.id.description);
            txt_date = (TextView)v.findViewById(R.id.date);
            txt_count_like = (TextView)v.findViewById(R.id.count_like);
            txt_name = (TextView)v.findViewById(R.id.fullname);

        }
    }
}
