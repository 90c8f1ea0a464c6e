/*
 * Maps a navigation menu item id to a screen and launches it as a side effect of construction:
 * building CustomNavigation(context, id) runs the when in init, which starts one activity through
 * the given context and keeps no state afterwards. Most ids open a screen with an explicit intent.
 * The news, gallery and five-side entries each reuse one activity and tell their items apart by a
 * string extra named cid. One id opens an external web address instead. An id that matches no
 * branch does nothing, since the when has no else.
 */
package com.cv.hatyaiwit.app.library.module

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.cv.hatyaiwit.app.MainActivity
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.aboutus.Info1Activity
import com.cv.hatyaiwit.app.aboutus.InfoActivity
import com.cv.hatyaiwit.app.aboutus.Tam01Activity
import com.cv.hatyaiwit.app.citizenGuide.CitizenGuideActivity
import com.cv.hatyaiwit.app.complain.ComplainActivity
import com.cv.hatyaiwit.app.complain.FollowComplainActivity
import com.cv.hatyaiwit.app.contact.ContactActivity
import com.cv.hatyaiwit.app.contactus.ContactCityActivity
import com.cv.hatyaiwit.app.contactus.ContactusActivity
import com.cv.hatyaiwit.app.ebook.EbookActivity
import com.cv.hatyaiwit.app.events.EventsActivity
import com.cv.hatyaiwit.app.fiveside.FiveSideActivity
import com.cv.hatyaiwit.app.gallery.GalleryActivity
import com.cv.hatyaiwit.app.importantPlace.ImportantPlaceActivity
import com.cv.hatyaiwit.app.map.MapsContactActivity
import com.cv.hatyaiwit.app.news.NewsActivity
import com.cv.hatyaiwit.app.otop.OtopActivity
import com.cv.hatyaiwit.app.service.ServiceActivity
import com.cv.hatyaiwit.app.travel.TravelActivity
import com.cv.hatyaiwit.app.video.VideoActivity

/**
 * Callers create an instance only for its init effect. The object exposes nothing, so the
 * constructed value can be discarded.
 */
class CustomNavigation(context: Context, id: Int) {
    init {
        // Branches are matched against generated resource ids, so a menu item leads somewhere only
        // if it declares one of these ids. Only the first matching branch runs.
        when(id) {
            R.id.nav_home -> {
                // No intent flags are set here, so whether an existing MainActivity is reused
                // depends only on its manifest launch mode.
                context.startActivity(Intent(context, MainActivity::class.java))
            }
            R.id.nav_calendar -> {
                context.startActivity(Intent(context, EventsActivity::class.java))
            }
            R.id.enterSite -> {
                // Uses an implicit ACTION_VIEW intent, so the system picks a browser or other
                // handler. If none is installed, startActivity throws ActivityNotFoundException.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.school.example")))
            }
            R.id.nav_contactus -> {
                context.startActivity(Intent(context, ContactusActivity::class.java))
            }
            R.id.nav_follow_complain -> {
                context.startActivity(Intent(context, FollowComplainActivity::class.java))
            }
            R.id.nav_video -> {
                context.startActivity(Intent(context, VideoActivity::class.java))
            }
            R.id.nav_gallery2 -> {
                val intent = Intent(context, GalleryActivity::class.java)
                // GalleryActivity receives the category as a String extra, not an Int, so it must
                // read cid with getStringExtra. The three gallery items send 2, 4 and 5.
                intent.putExtra("cid", "2")
                context.startActivity(intent)
            }
            R.id.nav_gallery3 -> {
                val intent = Intent(context, GalleryActivity::class.java)
                intent.putExtra("cid", "4")
                context.startActivity(intent)
            }
            R.id.nav_gallery4 -> {
                val intent = Intent(context, GalleryActivity::class.java)
                intent.putExtra("cid", "5")
                context.startActivity(intent)
            }
            R.id.nav_citizen_guide -> {
                context.startActivity(Intent(context, CitizenGuideActivity::class.java))
            }
            R.id.contact_dev -> {
                context.startActivity(Intent(context, ContactCityActivity::class.java))
            }
            R.id.nav_info -> {
                context.startActivity(Intent(context, InfoActivity::class.java))
            }
            R.id.nav_info1 -> {
                context.startActivity(Intent(context, Info1Activity::class.java))
            }
            R.id.nav_news2 -> {
                // NewsActivity is shared by four menu items that differ only in cid: nav_news2 to
                // nav_news5 send 2, 3, 4 and 5. Adding a news section therefore means a new id
                // plus a new cid value here.
                val intent = Intent(context, NewsActivity::class.java)
                intent.putExtra("cid", "2")
                context.startActivity(intent)
            }
            R.id.nav_complain -> {
                context.startActivity(Intent(context, ComplainActivity::class.java))
            }
            R.id.nav_contact -> {
                context.startActivity(Intent(context, ContactActivity::class.java))
            }
            R.id.nav_ebook -> {
                context.startActivity(Intent(context, EbookActivity::class.java))
            }
            R.id.nav_important_place -> {
                context.startActivity(Intent(context, ImportantPlaceActivity::class.java))
            }
            R.id.nav_map_contact -> {
                context.startActivity(Intent(context, MapsContactActivity::class.java))
            }
            R.id.nav_news3 -> {
                val intent = Intent(context, NewsActivity::class.java)
                intent.putExtra("cid", "3")
                context.startActivity(intent)
            }
            R.id.nav_news4 -> {
                val intent = Intent(context, NewsActivity::class.java)
                intent.putExtra("cid", "4")
                context.startActivity(intent)
            }
            R.id.nav_news5 -> {
                val intent = Intent(context, NewsActivity::class.java)
                intent.putExtra("cid", "5")
                context.startActivity(intent)
            }
            R.id.nav_service -> {
                context.startActivity(Intent(context, ServiceActivity::class.java))
            }
            R.id.nav_travel -> {
                context.startActivity(Intent(context, TravelActivity::class.java))
            }
            R.id.nav_otop -> {
                context.startActivity(Intent(context, OtopActivity::class.java))
            }

            R.id.firstside -> {
                // The five-side items do not follow their ordinal: firstside sends cid 3,
                // secondside 2, thirdside 4, fourthside 5 and fifthside 6. Reordering or renaming
                // these items must keep each pairing intact.
                val intent = Intent(context, FiveSideActivity::class.java)
                intent.putExtra("cid", "3")
                context.startActivity(intent)

            }
            R.id.secondside -> {
                val intent = Intent(context, FiveSideActivity::class.java)
                intent.putExtra("cid", "2")
                context.startActivity(intent)

            }
            R.id.thirdside -> {
                val intent = Intent(context, FiveSideActivity::class.java)
                intent.putExtra("cid", "4")
                context.startActivity(intent)

            }
            R.id.fourthside -> {
                val intent = Intent(context, FiveSideActivity::class.java)
                intent.putExtra("cid", "5")
                context.startActivity(intent)

            }
            R.id.fifthside -> {
                val intent = Intent(context, FiveSideActivity::class.java)
                intent.putExtra("cid", "6")
                context.startActivity(intent)

            }
            R.id.tam01 -> {
                // This is the last branch and no else follows, so an unknown id, such as a menu
                // item added without a branch here, silently opens nothing.
                context.startActivity(Intent(context, Tam01Activity::class.java))
            }


        }
    }
}
