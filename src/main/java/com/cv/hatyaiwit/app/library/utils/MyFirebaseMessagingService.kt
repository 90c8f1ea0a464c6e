/*
 * Turns each incoming Firebase data message into a system notification. onMessageReceived passes
 * the message's data map to sendNotification. That method may wake the screen, picks the screen a
 * tap opens from the "menu" key, and builds the notification with title, body and an optional
 * downloaded picture. On Android O and later it also creates the channel, then posts the
 * notification under the payload's numeric "id".
 */
package com.cv.hatyaiwit.app.library.utils

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.cv.hatyaiwit.app.MainActivity
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.events.EventsActivity
import com.cv.hatyaiwit.app.main.DetailActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.io.IOException
import java.net.URL

class MyFirebaseMessagingService : FirebaseMessagingService() {


    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        Log.e("remoteMessage", " onMessageReceived ")
        // The non-null assertion throws if null is passed. Only the data payload is read.
        val data = remoteMessage!!.data
        sendNotification(data)
    }
    @SuppressLint("InvalidWakeLockTag")
    private fun sendNotification(data: Map<String, String?>) {
        // Prepares a Looper only when the thread lacks one, since calling prepare twice on the
        // same thread throws.
        if (Looper.myLooper() == null) Looper.prepare()

        val pm = this.getSystemService(POWER_SERVICE) as PowerManager
        val isScreenOn = pm.isScreenOn
        Log.e("screen on", " - $isScreenOn")
        // With the screen off, the full wake lock with ACQUIRE_CAUSES_WAKEUP turns it on and the
        // partial lock keeps the CPU running. Both take a 10000 ms timeout, so they release
        // themselves after ten seconds without an explicit release call.
        if (isScreenOn == false) {
            val wl = pm.newWakeLock( (PowerManager.FULL_WAKE_LOCK
                    or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE)
                , "MyLock")
            wl.acquire(10000)
            val wl_cpu = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK,"MyCpuLock")
            wl_cpu.acquire(10000)
        }
        // "id" serves as both the notification ID and the PendingIntent request code. A missing or
        // non-numeric value throws here, and a repeated ID replaces the notification already shown
        // under it.
        val notificationID = Integer.parseInt(data["id"]!!)
        val channelID = resources.getString(R.string.firebase_channel_id)
        val icon = BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher)
        var intent = Intent(this,MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // A tap opens MainActivity by default, and FLAG_ONE_SHOT lets the intent fire once. A menu
        // of "news" (detail screen with subject, news_id, menu and fn_name extras) or "activity"
        // (events screen, no extras) replaces it.
        var pendingIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_ONE_SHOT)

        val Controller = data["menu"]
        if(Controller=="news"){
            intent = Intent(this, DetailActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("title", data["subject"])
            intent.putExtra("news_id", data["news_id"])
            intent.putExtra("menu",data["menu"])
            intent.putExtra("fn_name",data["fn_name"])
            pendingIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_ONE_SHOT)
        }
        if(Controller=="activity"){
            intent = Intent(this, EventsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            pendingIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_ONE_SHOT)
        }

        val sound  = data["sound"]=="1"
        if(sound){
        }


        val soundResource = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder = NotificationCompat.Builder(this, channelID)
            .setContentTitle(data["title"])
            .setContentText(data["body"])
            .setAutoCancel(true)
            .setSound(soundResource)
            .setContentIntent(pendingIntent)
            .setContentInfo(data["title"])
            .setLargeIcon(icon)
            .setColor(resources.getColor(R.color.colorPrimaryDark))
            .setLights(resources.getColor(R.color.colorPrimaryDark),  1000,  300)
            .setDefaults(Notification.DEFAULT_VIBRATE)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(4)

        // The pattern waits 500 ms, then vibrates for 1000 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setVibrate(longArrayOf(500, 1000))
        }

        try {
            val picture_url = data["picture_url"]
            // The picture is fetched only when picture_url is present and non-empty. The download
            // blocks the calling thread. A malformed URL or network failure raises an IOException
            // subclass, which is logged, and the notification is posted without the picture.
            if ((picture_url != null) and ("" != picture_url)) {
                val url = URL(picture_url)
                val bigPicture = BitmapFactory.decodeStream(url.openConnection().getInputStream())
                notificationBuilder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bigPicture)/*Notification picture*/
                        .setSummaryText(data["body"])
                )
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Get NotificationManager to manage Notifications
        val manager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android O. This channel uses the ID given to the builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val id = channelID
            val name = "Product"
            val description = "Notifications regarding our products"
            val importance = NotificationManager.IMPORTANCE_MAX
            val mChannel = NotificationChannel(id, name, importance)
            mChannel.description = description
            mChannel.enableLights(true)
            mChannel.lightColor = Color.RED
            notificationManager.createNotificationChannel(mChannel)
        }

        // Show notification to UI using Notification manager
        manager.notify(notificationID, notificationBuilder.build())
    }
}
