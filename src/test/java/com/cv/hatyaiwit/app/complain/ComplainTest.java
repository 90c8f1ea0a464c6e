/*
 * Robolectric tests of filing a complaint: the two-step form, the map point picker, and the
 * follow-up list with its detail screen, all against the server at app.server. Tests that need a
 * user first log in through LoginTest.login. stepOne drives step one up to the intent that opens
 * ComplainActivity2, and the filing test then checks the JSON that intent carries in json_data.
 * The picked pictures and the camera photo are files the test writes itself, and the map point
 * comes from a drag on the map fragment's view. Dialogs are found through ShadowDialog, and
 * started screens are read from the shadow's next started intent and then opened by hand.
 */
package com.cv.hatyaiwit.app.complain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.library.service.HttpService;
import com.cv.hatyaiwit.app.library.utils.User;
import com.cv.hatyaiwit.app.login.LoginTest;
import com.cv.hatyaiwit.app.main.LoginActivity;
import com.cv.hatyaiwit.app.map.MapsActivity;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Complaints: step one (photos, map point), the map, step two (upload), the follow-up list. Suda files them. */
public class ComplainTest extends AppTest {
    /**
     * These bytes are written into every picture file the test hands to the form, both the picked
     * pictures and the camera photo.
     */
    private static final byte[] PNG = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);

    /**
     * Logs in, through the login screen, the account that every test here needing a user relies
     * on.
     */
    private static void loginSuda() {
        LoginTest.login(open(LoginActivity.class, null), "suda@example.com", "suda5678");
    }

    /**
     * Clicks the view, then runs the main looper once: waitFor with a condition that is already
     * true idles the looper one time and returns.
     */
    private static void tap(View v) {
        v.performClick();
        waitFor(() -> true);
    }

    /** Drags the maps stand-in's panel 50 px left and 30 px down, then sends the point. */
    private static MapsActivity panAndSend(Intent intent) {
        MapsActivity m = open(MapsActivity.class, intent);
        waitFor(() -> true);
        // The drag goes to the map fragment's own view, from (100,100) to (50,130), and every
        // event has the same time.
        View panel = m.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 130, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 130, 0));
        tap(m.findViewById(R.id.send));
        return m;
    }

    @Test
    public void mapPanSendAndCancel() {
        MapsActivity m = open(MapsActivity.class, null);
        waitFor(() -> true);
        tap(m.findViewById(R.id.send));
        assertFalse(m.isFinishing()); // no point shown yet

        m = panAndSend(null);
        // The map screen shows the point as latitude and longitude joined by a comma, and it
        // returns both values as string extras.
        assertEquals("10.546875,17.578125", ((TextView) m.findViewById(R.id.location)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        assertEquals("10.546875", shadowOf(m).getResultIntent().getStringExtra("latitude"));
        assertEquals("17.578125", shadowOf(m).getResultIntent().getStringExtra("longitude"));

        // Cancel returns RESULT_CANCELED with a result intent that has no extras.
        MapsActivity c = open(MapsActivity.class, null);
        tap(c.findViewById(R.id.cancel));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
        assertNull(shadowOf(c).getResultIntent().getExtras());
    }

    @Test
    public void loggedOutGoesToLoginAndDeclinedTermsClose() {
        // Before any login in this test, the screen starts LoginActivity with redirect set to its
        // own class name, then finishes.
        ComplainActivity a = open(ComplainActivity.class, null);
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("ComplainActivity", login.getStringExtra("redirect"));
        assertTrue(a.isFinishing());

        // Logged in, declining the terms closes the screen.
        loginSuda();
        // Once the user is logged in, the terms dialog shows as soon as the screen opens.
        ComplainActivity b = open(ComplainActivity.class, null);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancel));
        assertTrue(b.isFinishing());
    }

    /** Step one as a user fills it: terms, category, errors, two pictures and a photo (one removed), a map point. */
    private static Intent stepOne() throws Exception {
        ComplainActivity a = open(ComplainActivity.class, null);
        Dialog terms = ShadowDialog.getLatestDialog();
        // Send does nothing until the accept control has been tapped.
        tap(terms.findViewById(R.id.send));
        assertTrue(terms.isShowing()); // not accepted yet
        tap(terms.findViewById(R.id.accept));
        tap(terms.findViewById(R.id.send));
        assertFalse(terms.isShowing());

        Spinner spinner = a.findViewById(R.id.spinner);
        // The category spinner is filled from the server; waiting for a selected view ensures the
        // error can be read from that view.
        waitFor(() -> spinner.getAdapter() != null && spinner.getSelectedView() != null);
        assertEquals(5, spinner.getAdapter().getCount());
        // Next with no category and no description sets the required error on the spinner's
        // selected view and on the description field, and opens no screen.
        tap(a.findViewById(R.id.next_btn));
        String required = a.getString(R.string.error_field_required);
        assertEquals(required, ((TextView) spinner.getSelectedView()).getError().toString());
        assertEquals(required, ((EditText) a.findViewById(R.id.desc)).getError().toString());
        assertNull(nextStarted());

        // Two pictures from the picker, one photo from the camera through the FileProvider.
        tap(a.findViewById(R.id.choose_img));
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AlbumSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker is started for a result with a limit of five images.
        assertEquals(5, pick.intent.getIntExtra("limit", 0));
        ArrayList<Image> images = new ArrayList<>();
        for (String name : new String[]{"first.png", "second photo.png"}) { // a space: no type from the name
            File f = new File(a.getCacheDir(), name);
            try (OutputStream o = new FileOutputStream(f)) { o.write(PNG); }
            images.add(new Image(f.getAbsolutePath()));
        }
        // The picked paths come back as an ArrayList of Image under the key images.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));

        // Android refuses ACTION_IMAGE_CAPTURE to an app that declares CAMERA without holding it; nothing writes to storage.
        List<String> declared = Arrays.asList(a.getPackageManager().getPackageInfo(a.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        assertFalse(declared.contains(Manifest.permission.CAMERA) || declared.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // A resolve entry for ACTION_IMAGE_CAPTURE lets the camera button find an app to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Robolectric keeps FileProvider's static roots from the first test's files folder; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        tap(a.findViewById(R.id.choose_camera));
        IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        // The photo's target is a content Uri from the app's FileProvider, passed as EXTRA_OUTPUT.
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("th.go.krc.app.fileprovider", out.getAuthority());
        // The part of the Uri path after /pictures/ is placed under Pictures in the external files
        // folder, so the test writes the file where the Uri points.
        File photo = new File(a.getExternalFilesDir(null), "Pictures/" + out.getPath().substring("/pictures/".length()));
        try (OutputStream o = new FileOutputStream(photo)) { o.write(PNG); } // what the camera does with the Uri
        // The camera result carries no data, so the form has to find the photo at the Uri it
        // passed.
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);

        RecyclerView strip = a.findViewById(R.id.recycler_image);
        // Two picked pictures and one photo give three thumbnails; cancelling the first thumbnail
        // leaves two.
        waitFor(() -> strip.getChildCount() == 3);
        assertEquals(View.VISIBLE, a.findViewById(R.id.show_img).getVisibility());
        tap(strip.getChildAt(0).findViewById(R.id.cancel_img));
        assertEquals(2, strip.getAdapter().getItemCount());

        // The map point.
        tap(a.findViewById(R.id.choose_location));
        IntentForResult map = shadowOf(a).getNextStartedActivityForResult();
        // The map is opened with the intent the form started, and the map's result code and intent
        // are fed back to the form.
        MapsActivity m = panAndSend(map.intent);
        shadowOf(a).receiveResult(map.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        // The form shows the returned point with a comma and a space, unlike the map screen's own
        // text.
        assertEquals("10.546875, 17.578125", ((TextView) a.findViewById(R.id.latlon)).getText().toString());

        // Selecting position 1 makes the category id sent on to step two equal to 1.
        spinner.setSelection(1, false);
        waitFor(() -> true);
        ((EditText) a.findViewById(R.id.subject)).setText("ไฟห้องสมุดกระพริบ");
        ((EditText) a.findViewById(R.id.desc)).setText("หลอดไฟแถวหลังกระพริบทั้งวัน");
        tap(a.findViewById(R.id.next_btn));
        Intent two = nextStarted();
        assertEquals(ComplainActivity2.class.getName(), two.getComponent().getClassName());
        return two;
    }

    @Test
    public void complaintFiledInTwoStepsShowsInFollowUp() throws Exception {
        loginSuda();
        Intent two = stepOne();
        // Step one passes everything on as one JSON string, under the keys the app writes.
        JSONObject data = new JSONObject(two.getStringExtra("json_data"));
        assertEquals("1", data.getString("cid"));
        assertEquals("ไฟห้องสมุดกระพริบ", data.getString("sendName"));
        assertEquals("หลอดไฟแถวหลังกระพริบทั้งวัน", data.getString("sendText"));
        assertEquals("10.546875", data.getString("latitude"));
        assertEquals("17.578125", data.getString("longtitude"));
        // img_path is itself a JSON array stored as a string; the first picked picture was
        // removed, so the second picked picture and the camera's .jpg remain.
        JSONArray img = new JSONArray(data.getString("img_path"));
        assertEquals(2, img.length());
        assertTrue(img.getJSONObject(0).getString("img").endsWith("second photo.png"));
        assertTrue(img.getJSONObject(1).getString("img").endsWith(".jpg"));

        // A complaint the server refuses (step one's subject left empty) shows the server's message; a failed call the no-internet text.
        data.put("sendName", "");
        // Opening step two with only json_data, and waiting until its amphur spinner shows the
        // preselected entry, ensures the form is ready before sending.
        ComplainActivity2 refused = open(ComplainActivity2.class, new Intent().putExtra("json_data", data.toString()));
        waitFor(() -> "หาดใหญ่".equals(((Spinner) refused.findViewById(R.id.amphur)).getSelectedItem()));
        tap(refused.findViewById(R.id.send_btn));
        assertEquals("กรุณากรอกข้อมูลให้ครบ", message());
        // serverDown runs the tap with the address on a closed port; message waits for a dialog,
        // so the failure text must also appear as a dialog.
        serverDown(() -> tap(refused.findViewById(R.id.send_btn)));
        assertEquals(refused.getString(R.string.no_internet), message());
        serverAt(System.getProperty("app.server") + "none/", () -> tap(refused.findViewById(R.id.send_btn))); // an empty 404 reply, no JSON
        assertEquals(refused.getString(R.string.no_internet), message());

        // With the real step-two intent, the form starts out filled with the logged-in user's
        // name, email, phone, postcode and title.
        ComplainActivity2 b = open(ComplainActivity2.class, two);
        assertEquals("สุดา", ((EditText) b.findViewById(R.id.fname)).getText().toString());
        assertEquals("suda@example.com", ((EditText) b.findViewById(R.id.email)).getText().toString());
        assertEquals("0898765432", ((EditText) b.findViewById(R.id.tel)).getText().toString());
        assertEquals("90110", ((EditText) b.findViewById(R.id.numberpost)).getText().toString());
        assertEquals("นางสาว", ((Spinner) b.findViewById(R.id.spin_title)).getSelectedItem());
        Spinner province = b.findViewById(R.id.province), amphur = b.findViewById(R.id.amphur);
        // Five amphurs belong to the user's province, and the user's own amphur is selected once
        // the list arrives.
        waitFor(() -> amphur.getAdapter().getCount() == 5 && "หาดใหญ่".equals(amphur.getSelectedItem()));
        assertEquals("สงขลา", province.getSelectedItem());
        // Another province preselects no amphur, and the user's own province preselects hers again.
        for (int p : new int[]{2, 3, 1}) {
            province.setSelection(p, false);
            // This waits for the new amphur list and for the second progress bar to hide;
            // CallGetSync1 hides that bar whether or not the reply parsed.
            waitFor(() -> amphur.getAdapter().getCount() == (p == 1 ? 5 : 3) && !b.findViewById(R.id.progressing2).isShown());
            assertEquals(p == 1 ? "หาดใหญ่" : b.getString(R.string.complain_amphur), amphur.getSelectedItem());
        }

        EditText tel = b.findViewById(R.id.tel), lname = b.findViewById(R.id.lname);
        // In a single send, a four-digit phone number fails the phone check and an empty surname
        // gets the required error.
        tel.setText("0898");
        lname.setText("");
        tap(b.findViewById(R.id.send_btn));
        assertEquals(b.getString(R.string.error_tel), tel.getError().toString());
        assertEquals(b.getString(R.string.error_field_required), lname.getError().toString());

        tel.setText("0891112222");
        lname.setText("มีสุขมาก");
        // The field left empty takes the focus.
        for (int id : new int[]{R.id.tambon, R.id.numberpost}) {
            EditText field = b.findViewById(id);
            CharSequence was = field.getText().toString();
            field.setText("");
            tap(b.findViewById(R.id.send_btn));
            assertTrue(field.isFocused());
            field.setText(was);
        }
        // Position 0 of the amphur spinner counts as no choice, so send moves the focus to the
        // spinner.
        amphur.setSelection(0, false);
        waitFor(() -> true);
        tap(b.findViewById(R.id.send_btn));
        assertTrue(amphur.isFocused());
        ((EditText) b.findViewById(R.id.email)).setText("suda.new@example.com");
        amphur.setSelection(4, false); // past the province list's length
        waitFor(() -> true);
        // A valid send saves the new surname and phone into the stored user, which User reads
        // back.
        tap(b.findViewById(R.id.send_btn));
        assertEquals(b.getString(R.string.message_success), message());
        User u = new User(b);
        assertEquals("สุดา มีสุขมาก", u.getUserFullname());
        assertEquals("0891112222", u.getUserPhone());

        // The success dialog's negative button leads to the follow-up list.
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(done.getButton(DialogInterface.BUTTON_NEGATIVE));
        Intent follow = nextStarted();
        assertEquals(FollowComplainActivity.class.getName(), follow.getComponent().getClassName());
        FollowComplainActivity f = open(FollowComplainActivity.class, follow);
        RecyclerView list = f.findViewById(R.id.recyclerview);
        waitFor(() -> texts(list).contains("ไฟห้องสมุดกระพริบ"));

        // The new complaint, opened from its row, carries the chosen amphur and both photos reached the server.
        tap(list.getChildAt(0).findViewById(R.id.list));
        Intent detail = nextStarted();
        // The detail intent's address text includes the amphur chosen at position 4.
        assertTrue(detail.getStringExtra("address").contains("อ.จะนะ"));
        // Asks the server for the user's first ten complaints; row 0 is the new complaint, with
        // both remaining pictures and the changed email.
        JSONArray rows = new JSONArray(new HttpService("complainList",
                "{\"uid\":\"" + u.getUserId() + "\",\"start\":0,\"rows\":10}").execute());
        assertEquals(2, rows.getJSONObject(0).getJSONArray("img").length());
        assertEquals("suda.new@example.com", rows.getJSONObject(0).getString("email"));
    }

    @Test
    public void failedCategoryAndFollowUpFetchesEndLoading() {
        loginSuda();
        // With every request failing, the category fetch ends with the no-internet text and no
        // next button, and the follow-up list ends with a no-internet toast.
        serverDown(() -> {
            ComplainActivity a = open(ComplainActivity.class, null);
            waitFor(() -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE);
            assertEquals(a.getString(R.string.no_internet), ((TextView) a.findViewById(R.id.text_status)).getText().toString());
            assertFalse(a.findViewById(R.id.next_btn).isShown());
            FollowComplainActivity f = open(FollowComplainActivity.class, null);
            waitFor(() -> f.findViewById(R.id.progressBar).getVisibility() == View.GONE);
            assertEquals(f.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        });
    }

    /** The message of the dialog that shows once the server has answered. */
    private static String message() {
        // Waits until the latest dialog is a showing AlertDialog, dismisses it so the next call
        // must wait for a newly shown one, and returns its message text.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        d.dismiss();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void followUpListMarksUnreadAndDetailMarksRead() {
        loginSuda();
        FollowComplainActivity f = open(FollowComplainActivity.class, null);
        RecyclerView list = f.findViewById(R.id.recyclerview);
        // The row is found by its subject because the test does not fix its position in the list.
        waitFor(() -> texts(list).contains("ก๊อกน้ำห้องน้ำชั้น 1 รั่ว"));
        View row = row(list, "ก๊อกน้ำห้องน้ำชั้น 1 รั่ว");
        TextView status = row.findViewById(R.id.status);
        assertEquals("รับเรื่องแล้ว", status.getText().toString());
        // This status text is drawn in pure blue, rgb(0, 0, 255).
        assertEquals(Color.rgb(0, 0, 255), status.getCurrentTextColor());
        assertTrue(marked(row));

        tap(row.findViewById(R.id.list));
        // The detail screen is opened from the row's own intent; the unmarked rows checked after
        // the refresh rely on this visit.
        FollowComplainDetail d = open(FollowComplainDetail.class, nextStarted());
        waitFor(() -> true);
        String shown = texts(d.getWindow().getDecorView());
        assertTrue(shown, shown.contains("ส่งช่างไปตรวจสอบแล้ว")); // the staff's reply
        assertTrue(shown, shown.contains("งานประปา โทร 074-200300"));
        assertTrue(shown, shown.contains("สถานที่ร้องทุกข์โดยสังเขป")); // the map marker

        // Once read, no row is marked, the marked row's view included, which a pull to refresh reuses.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(f.findViewById(R.id.swipeRefreshLayout), "mListener").onRefresh();
        // After the refresh listener is called directly, the list is laid out and its item
        // animations are ended, so that only settled row views are checked.
        layout(list);
        list.getItemAnimator().endAnimations();
        waitFor(() -> texts(list).contains("ก๊อกน้ำห้องน้ำชั้น 1 รั่ว"));
        // Every child view is checked, not just the one that held the marked row.
        for (int i = 0; i < list.getChildCount(); i++) assertFalse(marked(list.getChildAt(i)));
    }

    /** An unread reply: the row's highlight colour. */
    private static boolean marked(View row) {
        // A row counts as marked only when its highlight background is a plain colour equal to
        // text_vly_grey.
        Drawable bg = row.findViewById(R.id.bg_highlight).getBackground();
        return bg instanceof ColorDrawable && ((ColorDrawable) bg).getColor() == row.getResources().getColor(R.color.text_vly_grey);
    }

    /**
     * Finds a laid-out child row by its subject and fails the test with that subject when none
     * matches; rows that are not laid out are not searched.
     */
    private static View row(RecyclerView list, String subject) {
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(subject)) return list.getChildAt(i);
        throw new AssertionError(subject);
    }
}
