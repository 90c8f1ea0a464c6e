/*
 * Lists downloadable files in a RecyclerView. Each file arrives as a JSON string and is parsed
 * into a FileObject. A row shows the file name followed by its size. Tapping a row hands the
 * file's path or URL to whichever app handles ACTION_VIEW. startDownload can instead queue a URL
 * with the system DownloadManager.
 */
package com.cv.hatyaiwit.app.library.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.library.Object.FileObject;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class FileList extends RecyclerView
        .Adapter<FileList
        .ViewHolder> {

    List<FileObject> slo;

    private FragmentActivity parent_view;
    private String json,fn_name;
    private View v;
    protected static String LOG = "MatchList_2 ::";

    public FileList(FragmentActivity v) {
        this.parent_view = v;
        slo = new ArrayList<>();
    }

    public FileList(FragmentActivity v, ArrayList<String> al) {
        this.parent_view = v;
        slo = new ArrayList<>();
        addDataArray(al);
    }

    /**
     * Each entry must be a JSON object with the keys filename, filepath and filesizes. A missing
     * key makes get return null, so the getAsString call throws. The whole list is refreshed after
     * each appended entry.
     */
    public void addDataArray(ArrayList<String> al) {
        for (int i = 0; i < al.size(); i++) {

            String entry = al.get(i);
            JsonParser jsonParser = new JsonParser();
            JsonObject jo = (JsonObject) jsonParser.parse(entry);
            FileObject s  = new FileObject();

            s.setFilename(jo.get("filename").getAsString());
            s.setFilepath(jo.get("filepath").getAsString());
            s.setFilesizes(jo.get("filesizes").getAsString());

            slo.add(s);
            notifyDataSetChanged();
        }
    }


    @Override
    public FileList.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_file, viewGroup, false);
        return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(FileList.ViewHolder holder, final int position) {

        final FileObject sl = slo.get(position);

        // Name and size are joined with one space. For example, "a.pdf" and "2 MB" show as "a.pdf
        // 2 MB".
        holder.txt_subject.setText(sl.getFilename().toString() + " "+ sl.getFilesizes());

        holder.block_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String url = sl.getFilepath().toString();

                // No MIME type is set, so Android picks the handler from the URI alone. If no app
                // can handle it, startActivity throws ActivityNotFoundException.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                v.getContext().startActivity(i);
            }
        });
    }

    /**
     * Looks up DownloadManager through the given view's context and queues the URL with name as
     * its description. The download id that enqueue returns is not kept.
     */
    public void startDownload(String url, String name, View v) {

        DownloadManager mManager = (DownloadManager) v.getContext().getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request mRqRequest = new DownloadManager.Request(
                Uri.parse(url));

        mRqRequest.setDescription(name);

        mManager.enqueue(mRqRequest);

    }


    @Override
    public int getItemCount() {
        return slo.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        public TextView txt_subject;
        public LinearLayout block_list;
        public View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
            txt_subject = (TextView)v.findViewById(R.id.subject);
            block_list = (LinearLayout)v.findViewById(R.id.block_list);
        }
    }
}
