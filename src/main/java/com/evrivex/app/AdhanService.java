/*
 * Plays the adhan as a foreground service. onStartCommand first posts an ongoing alarm
 * notification and promotes the service to foreground with id 11. It then holds a partial wake
 * lock, picks a raw audio resource and plays it as alarm audio, stopping itself on completion or
 * failure. onDestroy releases the player and the wake lock and cancels notification 11. The extras
 * prayer, voice and test come from the starting intent; test mode skips the extra notification and
 * the rescheduling.
 */
package com.evrivex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

// يشغّل الأذان كاملاً حتى عند إيقاظ الشاشة، مع وضع صلاة الفجر
public class AdhanService extends Service {
    private MediaPlayer mp;
    private PowerManager.WakeLock wl;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls back to defaults; a present intent without the voice extra leaves
        // voice null, which is defaulted again before the sound is chosen.
        String prayer = intent != null ? intent.getStringExtra("prayer") : "الصلاة";
        String voice = intent != null ? intent.getStringExtra("voice") : "emadi";
        boolean isTest = intent != null && intent.getBooleanExtra("test", false);

        // === 1) إشعار المقدمة فوراً ===
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(this, "adhan");
        else b = new Notification.Builder(this);
        Intent open = new Intent(this, MainActivity.class);
        // Request code 41 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens
        // MainActivity; FLAG_IMMUTABLE is only added from API 23, where it exists.
        PendingIntent pi = PendingIntent.getActivity(this, 41, open,
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                                            : PendingIntent.FLAG_UPDATE_CURRENT);
        b.setContentTitle("حان الآن وقت صلاة " + prayer)
         .setContentText("دليل الخير")
         .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
         .setOngoing(true).setContentIntent(pi)
         .setCategory(Notification.CATEGORY_ALARM);
        // The same PendingIntent doubles as the full-screen intent, so the activity can be shown
        // for the alarm instead of only a heads-up.
        b.setFullScreenIntent(pi, true);
        try {
            // startForeground is called at once because a service started with
            // startForegroundService must promote itself quickly; API 29+ passes the media
            // playback type, and any throw retries the untyped call.
            if (Build.VERSION.SDK_INT >= 29) startForeground(11, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(11, b.build());
        } catch (Throwable t) { startForeground(11, b.build()); }

        // إشعار عادي إلا في وضع الاختبار
        if (!isTest) Scheduler.notify(this, "حان الآن وقت صلاة " + prayer, "دليل الخير", true);

        // === 2) أبقِ المعالج مستيقظاً ===
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            if (wl == null) wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dalil:adhan");
            // Not reference-counted, so the single release in onDestroy frees it; the 600000 ms
            // (ten-minute) timeout bounds the hold if onDestroy never runs.
            wl.setReferenceCounted(false);
            wl.acquire(10 * 60 * 1000L);
        }

        // === 3) صوت الأذان — أذان الفجر للفجر، وإلا الصوت المختار ===
        if (voice == null) voice = "emadi";
        int res;
        if ("qatami".equals(voice)) res = R.raw.adhan_qatami;
        else res = R.raw.adhan_emadi;
        // Fajr overrides the voice: voice "fajr", or prayer exactly "Fajr" with the Fajr setting on,
        // selects adhan_fajr; otherwise "qatami" picks its file and any other voice picks emadi.
        if ("fajr".equals(voice) || ("Fajr".equals(prayer) && Scheduler.fajrVoice(this))) res = R.raw.adhan_fajr;

        try {
            if (mp != null) mp.release(); // تشغيل جديد يحرر المشغل السابق
            mp = MediaPlayer.create(this, res);
            // MediaPlayer.create returns null when the resource cannot be prepared, so the service
            // stops immediately rather than staying in the foreground silently.
            if (mp == null) { stopSelf(); }
            else {
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                mp.setOnCompletionListener(m -> stopSelf());
                mp.start();
            }
        } catch (Throwable t) { stopSelf(); }

        // === 4) أعِد جدولة المنبهات إلا في وضع الاختبار ===
        if (!isTest) Scheduler.scheduleAll(this);
        // START_NOT_STICKY means the system does not recreate the service after killing it, so an
        // interrupted adhan is not replayed.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        try { if (mp != null) { mp.release(); mp = null; } } catch (Throwable t) { /*إغلاق هادئ*/ }
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Throwable t) { /*إغلاق هادئ*/ }
        // Cancelling id 11 removes the ongoing foreground notification, which setOngoing prevents
        // the user from swiping away.
        try { NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); if (nm != null) nm.cancel(11); } catch (Throwable t) { /*إغلاق هادئ*/ } // إلغاء foreground
        super.onDestroy();
    }
}
