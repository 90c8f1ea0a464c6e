/*
 * Drives the FAQ dialog from a login screen with no active network. It must show the no-internet
 * status, yet tapping search still fills four rows. Then, inside serverDown, a second search must
 * hide the progress bar and bring the status row back with the same no-internet text.
 */
package com.cv.hatyaiwit.app.faq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.main.Faq;
import com.cv.hatyaiwit.app.main.LoginActivity;
import org.junit.Test;

/** The FAQ sheet: its search, and a failed reply. */
public class FaqTest extends AppTest {
    @Test
    public void openedOfflineSearchLoadsAndAFailedReplyEndsLoading() {
        LoginActivity a = open(LoginActivity.class, null);
        // The active network is cleared after the login screen opens but before the Faq is shown,
        // so the dialog starts in its offline state.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Faq f = new Faq(a);
        f.show();
        TextView status = f.findViewById(R.id.text_status);
        assertEquals(a.getString(R.string.no_internet), status.getText().toString());
        f.findViewById(R.id.search).performClick();
        RecyclerView rows = f.findViewById(R.id.recyclerview);
        // Four rows here show that search loads even though the dialog opened offline.
        waitFor(() -> rows.getAdapter().getItemCount() == 4);

        serverDown(() -> {
            f.findViewById(R.id.search).performClick();
            waitFor(() -> f.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        });
        assertEquals(View.VISIBLE, f.findViewById(R.id.show_status).getVisibility());
        assertEquals(a.getString(R.string.no_internet), status.getText().toString());
    }
}
