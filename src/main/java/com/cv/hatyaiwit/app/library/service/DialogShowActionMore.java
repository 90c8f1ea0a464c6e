/*
 * Shows a small centered dialog as soon as it is constructed, letting the user share a link
 * through the system chooser or toggle a bookmark for one item id. Bookmarks live in an ordered
 * string set in Prefs under "bookmark_" plus fn_name, so each fn_name keeps its own list. The
 * bookmark label is black when the id is in that set and light gray when not. Every check, add and
 * remove reads the set fresh from Prefs, and add and remove write it back.
 */
package com.cv.hatyaiwit.app.library.service;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cv.hatyaiwit.app.R;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DialogShowActionMore extends Dialog {

    Context fma;
    String fn_name;

    int id;
    String  img,
            link,
            subj,
            describe;

    TextView bookmark,share;
    LinearLayout bookmark_action,share_action;
    /**
     * All fields are assigned before show() at the end, because show() triggers onCreate, which
     * reads id and fn_name.
     */
    public DialogShowActionMore( Context fma,String img,String link,String subj,String describe,int id,String fn_name){
        super(fma);
        this.fma = fma;
        this.fn_name = fn_name;
        this.img = img;
        this.link = link;
        this.subj = subj;
        this.describe = describe;
        this.id = id;

        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        // Clears the dim flag so the screen behind the dialog stays undimmed.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        // The content view is set here so the findViewById calls in onCreate find this layout's
        // views.
        setContentView(R.layout.dialog_show_more);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.setCancelable(true);

        this.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        share_action = (LinearLayout)findViewById(R.id.share_action);
        bookmark_action = (LinearLayout)findViewById(R.id.bookmark_action);
        bookmark = (TextView) findViewById(R.id.bookmark);
        share = (TextView) findViewById(R.id.share);
        share_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends subj as the subject and link as the body text to any app that accepts
                // plain text.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, subj);
                i.putExtra(Intent.EXTRA_TEXT, link);
                fma.startActivity(Intent.createChooser(i, "Share URL"));
            }
        });

        bookmark_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles: a bookmarked id is removed and any other id is added; both paths also
                // recolor the label.
                boolean isBooked = checkBookmark(id);
                if(isBooked == true){
                    removeBookmark(id);
                }else{
                    addBookmark(id);
                }
            }
        });

        // Colors the label for the current state when the dialog first appears.
        init_bookmark(id);
    }

    public void closeOwnDialog(){
        this.dismiss();
    }

    // for bookmark
    private void init_bookmark(int id){
        boolean isBooked = checkBookmark(id);
        if(isBooked == true){
            bookmark.setTextColor(fma.getResources().getColor(R.color.black));
        }else{
            bookmark.setTextColor(Color.LTGRAY);
        }
    }

    private Boolean checkBookmark(int id){
        // The empty default from dummySet is used when the key has never been written, so a first
        // check returns false. Prefs must already have been built, as the Users constructor does.
        Set<String> set = Prefs.getOrderedStringSet("bookmark_"+fn_name,dummySet());
        final String bookmark_id = String.valueOf(id);

        if(set.isEmpty()){
            return false;
        }else{
            if(set.contains(bookmark_id)){
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * Adding an id that is already present changes nothing. Otherwise the id, e.g. 42 stored as
     * "42", is added, the set is written back and the label turns black.
     */
    private void addBookmark(int id){
        final String bookmark_id = String.valueOf(id);
        Set<String> set = Prefs.getOrderedStringSet("bookmark_"+fn_name,dummySet());
        if(set.isEmpty()){
            set.add(bookmark_id);
            Prefs.putOrderedStringSet("bookmark_"+fn_name,set);
            bookmark.setTextColor(fma.getResources().getColor(R.color.black));
        }else{
            if(set.contains(bookmark_id)){
                //dont do anything
            }else{
                set.add(bookmark_id);
                Prefs.putOrderedStringSet("bookmark_"+fn_name,set);
                bookmark.setTextColor(fma.getResources().getColor(R.color.black));
            }
        }
    }

    private void removeBookmark(int id){
        Set<String> set = Prefs.getOrderedStringSet("bookmark_"+fn_name,dummySet());
        final String bookmark_id = String.valueOf(id);
        if(set.isEmpty()){
            //dont do any thing
        }else{
            if(set.contains(bookmark_id)){
                Iterator<String> iterator = set.iterator();
                while(iterator.hasNext()){
                    String s = iterator.next();
                    if(s.equals(bookmark_id)){
                        iterator.remove();
                    }
                }
            }
            // Whenever the stored set was non-empty, the set is written back and the label turned
            // gray, even if the id was not in it.
            Prefs.putOrderedStringSet("bookmark_"+fn_name,set);
            bookmark.setTextColor(Color.LTGRAY);;
        }
    }

    /**
     * Returns a new set on each call, so the default handed to Prefs is never shared between
     * reads.
     */
    private Set<String> dummySet(){
        return new HashSet<String>();
    }
}
