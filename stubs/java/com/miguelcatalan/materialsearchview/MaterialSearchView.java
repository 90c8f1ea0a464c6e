// Stand-in for MaterialSearchView (com.miguelcatalan.materialsearchview.MaterialSearchView),
// written from the app's callers: a search bar built in code (a text field and a close control),
// hidden until shown. There is no voice button and no suggestion list.
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public class MaterialSearchView extends FrameLayout {
    public static final int REQUEST_VOICE = 9999;

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    private final EditText text;
    private OnQueryTextListener queryListener;
    private SearchViewListener searchListener;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(Color.WHITE);
        setVisibility(GONE);
        text = new EditText(context);
        text.setSingleLine(true);
        text.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        text.setOnEditorActionListener((v, actionId, event) -> {
            submit();
            return true;
        });
        text.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (queryListener != null) queryListener.onQueryTextChange(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        ImageButton close = new ImageButton(context);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setOnClickListener(v -> closeSearch());
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    /** Like the library: the listener's false (or no listener) closes the search. */
    private void submit() {
        String query = text.getText().toString();
        if (query.trim().length() == 0) return;
        if (queryListener == null || !queryListener.onQueryTextSubmit(query)) closeSearch();
    }

    /** No voice button exists here, so there is nothing to show or hide. */
    public void setVoiceSearch(boolean voiceSearch) {
    }

    public void setCursorDrawable(int drawable) {
        // Below API 29 this stub ignores the cursor drawable. The library also sets the cursor on
        // older versions.
        if (Build.VERSION.SDK_INT >= 29) text.setTextCursorDrawable(drawable);
    }

    public void setEllipsize(boolean ellipsize) {
        text.setEllipsize(ellipsize ? TextUtils.TruncateAt.END : null);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchListener = listener;
    }

    public boolean isSearchOpen() {
        return getVisibility() == VISIBLE;
    }

    public void showSearch() {
        if (isSearchOpen()) return;
        setVisibility(VISIBLE);
        text.requestFocus();
        if (searchListener != null) searchListener.onSearchViewShown();
    }

    public void closeSearch() {
        if (!isSearchOpen()) return;
        text.setText(null);
        clearFocus();
        setVisibility(GONE);
        if (searchListener != null) searchListener.onSearchViewClosed();
    }

    public void setMenuItem(MenuItem menuItem) {
        menuItem.setOnMenuItemClickListener(item -> {
            showSearch();
            return true;
        });
    }

    public void setQuery(CharSequence query, boolean submit) {
        text.setText(query);
        if (query != null) text.setSelection(query.length());
        if (submit) submit();
    }
}
