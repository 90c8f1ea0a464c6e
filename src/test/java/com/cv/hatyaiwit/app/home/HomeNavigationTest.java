/*
 * Checks every home navigation target by comparing the Intents fired with an expected table.
 * DRAWER holds space-separated pairs of resource entry name and target. The test splits them into
 * a map and requires the menu to have exactly that many items, so an added or removed drawer item
 * fails. shown reduces each fired Intent to the same short form: the class name without the app
 * package plus :cid when a cid extra is present, or the data address for an Intent without a
 * component.
 */
package com.cv.hatyaiwit.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.MainActivity;
import com.cv.hatyaiwit.app.R;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

/** Each drawer item (CustomNavigation) and each bottom-bar button (CustomNavigationBottom) of the home. */
public class HomeNavigationTest extends AppTest {

    /**
     * The parsing splits on spaces and on '=', so no name or target may contain either; a target's
     * own colons are kept as written.
     */
    private static final String DRAWER = "nav_home=MainActivity nav_news2=news.NewsActivity:2 nav_news3=news.NewsActivity:3"
            + " nav_news4=news.NewsActivity:4 nav_news5=news.NewsActivity:5 nav_calendar=events.EventsActivity"
            + " nav_gallery2=gallery.GalleryActivity:2 nav_gallery3=gallery.GalleryActivity:4 nav_gallery4=gallery.GalleryActivity:5"
            + " nav_video=video.VideoActivity firstside=fiveside.FiveSideActivity:3 secondside=fiveside.FiveSideActivity:2"
            + " thirdside=fiveside.FiveSideActivity:4 fourthside=fiveside.FiveSideActivity:5 fifthside=fiveside.FiveSideActivity:6"
            + " nav_info=aboutus.InfoActivity nav_info1=aboutus.Info1Activity tam01=aboutus.Tam01Activity"
            + " nav_service=service.ServiceActivity nav_citizen_guide=citizenGuide.CitizenGuideActivity nav_ebook=ebook.EbookActivity"
            + " nav_travel=travel.TravelActivity nav_otop=otop.OtopActivity nav_important_place=importantPlace.ImportantPlaceActivity"
            + " nav_complain=complain.ComplainActivity nav_follow_complain=complain.FollowComplainActivity"
            + " nav_contactus=contactus.ContactusActivity nav_map_contact=map.MapsContactActivity nav_contact=contact.ContactActivity"
            + " enterSite=http://www.school.example contact_dev=contactus.ContactCityActivity";

    @Test
    public void eachDrawerItemOpensItsScreenWithItsExtras() {
        Map<String, String> expected = new HashMap<>();
        for (String e : DRAWER.split(" ")) expected.put(e.split("=")[0], e.split("=")[1]);
        MainActivity m = open(MainActivity.class, null);
        Menu menu = ((NavigationView) m.findViewById(R.id.nav_view)).getMenu();
        // Equal sizes plus a lookup for each item mean every item needs an entry; a missing one
        // yields null and fails the assertion labelled with its name.
        assertEquals(expected.size(), menu.size());
        for (int i = 0; i < menu.size(); i++) {
            String name = m.getResources().getResourceEntryName(menu.getItem(i).getItemId());
            // performIdentifierAction runs the item's selection handler as a tap would, with no
            // flags.
            menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            assertEquals(name, expected.get(name), shown(nextStarted()));
        }
        assertFalse(m.isFinishing());
    }

    @Test
    public void eachBottomButtonOpensItsScreen() {
        MainActivity m = open(MainActivity.class, null);
        m.findViewById(R.id.btm_nav_home).performClick();
        // The home button is pressed while home is already showing, so it must start no screen.
        assertNull(nextStarted());
        assertFalse(m.isFinishing());
        // The news target ends in a bare colon because that Intent carries a cid extra holding an
        // empty string; a missing extra would give no colon and a null cid would give ":null".
        String[][] buttons = {{"btm_nav_nt", "news.NewsActivity:"}, {"btm_nav_qa", "webboard.WebboardActivity"},
                {"btm_nav_complain", "contactus.ContactusActivity"}, {"btm_nav_gallery", "events.EventsActivity"}};
        for (String[] b : buttons) {
            // Buttons are found by resource name through getIdentifier, so the table can hold
            // plain strings.
            m.findViewById(m.getResources().getIdentifier(b[0], "id", m.getPackageName())).performClick();
            assertEquals(b[0], b[1], shown(nextStarted()));
        }
        assertFalse(m.isFinishing());
    }

    /** "news.NewsActivity:2" for a screen of the app with its cid, or the address a browser is given. */
    private static String shown(Intent i) {
        // An Intent with no component is matched by its data address instead of a class name.
        if (i.getComponent() == null) return i.getDataString();
        String c = i.getComponent().getClassName().replace("com.cv.hatyaiwit.app.", "");
        return i.hasExtra("cid") ? c + ":" + i.getStringExtra("cid") : c;
    }
}
