package com.evrivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

// الجدولة، والأذان، والتذكير، وإعادة الجدولة الليلية، وبعد الإقلاع
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    static void registerSounds() {
        for (int r : new int[]{R.raw.adhan_emadi, R.raw.adhan_qatami, R.raw.adhan_fajr})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.evrivex.app/" + r), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
    private void cfg(String json) { Scheduler.sp(app).edit().putString("cfg", json).commit(); }
    private TreeMap<Integer, ScheduledAlarm> alarms() {
        TreeMap<Integer, ScheduledAlarm> m = new TreeMap<>();
        for (ScheduledAlarm s : shadowOf(am).getScheduledAlarms()) m.put(shadowOf(s.operation).getRequestCode(), s);
        return m;
    }
    private void fire(int code) { shadowOf(am).fireAlarm(alarms().get(code)); shadowOf(Looper.getMainLooper()).idle(); }
    private String title(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    // ساعة ثابتة: منطقة زمنية الوقت فيها الآن بين 13:00 و13:15، ومكان زواله قرب 12:00 فيها،
    // فالفجر والظهر قد مضيا اليوم والعصر والمغرب والعشاء باقية
    private int fixClock() {
        long utc = (System.currentTimeMillis() / 60000) % 1440;
        int off = (int) Math.floorDiv(780 - utc + 14, 15) * 15;
        TimeZone.setDefault(new SimpleTimeZone(off * 60000, "Fixed"));
        cfg("{\"lat\":30.5877,\"lon\":" + off / 4.0 + ",\"remind\":true}");
        return off;
    }
    private static int[] times(Calendar day, double lon, double tz) {
        return PrayerCalc.times(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), 30.5877, lon, tz, 5);
    }
    private static long at(Calendar day, int minutes) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, minutes); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test public void scheduleAllBooksWhatIsAheadTodayAllOfTomorrowAndTheNightlyAlarm() {
        int off = fixClock();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Scheduler.scheduleAll(app);
        TreeMap<Integer, ScheduledAlarm> m = alarms();
        assertEquals(List.of(1003, 1004, 1005, 1010, 1012, 1013, 1014, 1015,
                1503, 1504, 1505, 1510, 1512, 1513, 1514, 1515, 9999), List.copyOf(m.keySet()));
        for (ScheduledAlarm s : m.values()) assertTrue(s.getAlarmClockInfo() != null);

        Calendar today = Calendar.getInstance(), tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        double lon = off / 4.0, tz = off / 60.0;
        int[] t0 = times(today, lon, tz);
        int[] t1 = times(tomorrow, lon, tz);
        assertEquals(at(today, t0[3]), m.get(1003).getTriggerAtMs());
        assertEquals(at(today, t0[3]) - 600000, m.get(1503).getTriggerAtMs());
        assertEquals(at(tomorrow, t1[0]), m.get(1010).getTriggerAtMs());
        assertEquals(at(tomorrow, 20), m.get(9999).getTriggerAtMs(), 60000.0);
    }

    // يبدأ التوقيت الصيفي اليوم الساعة 02:00 والوقت الآن قرابة 01:00، فمواقيت اليوم والغد بالتوقيت الجديد
    @Test public void aDaylightSavingChangeTodayShiftsTheTimesOfTheDaysAfterIt() {
        long utc = (System.currentTimeMillis() / 60000) % 1440;
        int off = Math.floorMod((int) Math.floorDiv(60 - utc + 14, 15) * 15 + 720, 1440) - 720;
        Calendar now = Calendar.getInstance(new SimpleTimeZone(off * 60000, "Std"));
        int month = now.get(Calendar.MONTH);
        TimeZone.setDefault(new SimpleTimeZone(off * 60000, "Dst", month, now.get(Calendar.DAY_OF_MONTH), 0, 7200000, (month + 6) % 12, 1, 0, 7200000));
        cfg("{\"lat\":30.5877,\"lon\":" + off / 4.0 + "}");
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Scheduler.scheduleAll(app);
        Calendar today = Calendar.getInstance(), tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        double tz = off / 60.0 + 1;
        int[] t0 = times(today, off / 4.0, tz);
        int[] t1 = times(tomorrow, off / 4.0, tz);
        assertEquals(at(today, t0[2]), alarms().get(1002).getTriggerAtMs());
        assertEquals(at(tomorrow, t1[2]), alarms().get(1012).getTriggerAtMs());
        assertTrue(Scheduler.timesJson(app, 30.5877, off / 4.0, 5).contains("\"Dhuhr\":\"" + PrayerCalc.hm(t0[2]) + "\""));
    }

    @Test public void inexactAlarmsWhenExactAlarmsAreDenied() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Scheduler.scheduleAll(app);
        assertFalse(alarms().isEmpty());
        for (ScheduledAlarm s : alarms().values()) assertTrue(s.getAlarmClockInfo() == null && s.isAllowWhileIdle());
    }

    @Test public void prayerAlarmPlaysTheAdhanInTheForegroundAndRebuildsAlarms() {
        registerSounds();
        cfg("{\"voice\":\"qatami\"}");
        Scheduler.scheduleAll(app);
        fire(1013);
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals("Asr", i.getStringExtra("prayer"));
        assertEquals("qatami", i.getStringExtra("voice"));
        assertTrue(alarms().containsKey(1013));

        ServiceController<AdhanService> c = Robolectric.buildService(AdhanService.class, i).create().startCommand(0, 1);
        assertEquals(11, shadowOf(c.get()).getLastForegroundNotificationId());
        assertTrue(title(4001).startsWith("حان الآن وقت صلاة"));
        MediaPlayer mp = ReflectionHelpers.getField(c.get(), "mp");
        assertEquals(R.raw.adhan_qatami, shadowOf(mp).getSourceResId());
        assertTrue(mp.isPlaying());
        shadowOf(mp).invokeCompletionListener();
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
        assertNull(title(11));
        assertNull(ReflectionHelpers.getField(c.get(), "mp"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test public void soundFollowsTheVoiceAndTheFajrSetting() {
        registerSounds();
        String[][] cases = {{"true", "Fajr", "qatami"}, {"false", "Fajr", "qatami"}, {"true", "Asr", "emadi"}, {"false", "Asr", "fajr"}};
        int[] want = {R.raw.adhan_fajr, R.raw.adhan_qatami, R.raw.adhan_emadi, R.raw.adhan_fajr};
        for (int k = 0; k < cases.length; k++) {
            cfg("{\"fajr\":" + cases[k][0] + "}");
            Intent i = new Intent(app, AdhanService.class).putExtra("prayer", cases[k][1]).putExtra("voice", cases[k][2]);
            ServiceController<AdhanService> c = Robolectric.buildService(AdhanService.class, i).create().startCommand(0, 1);
            assertEquals(String.join(",", cases[k]), want[k], shadowOf((MediaPlayer) ReflectionHelpers.getField(c.get(), "mp")).getSourceResId());
            c.destroy();
        }
    }

    @Test public void withTheAdhanOffOnlyANotificationAndAlarmsRebuilt() {
        cfg("{\"on\":false}");
        Scheduler.scheduleAll(app);
        fire(1013);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("حان الآن وقت صلاة العصر", title(4001));
        assertTrue(alarms().containsKey(1013));
    }

    @Test public void reminderPostsTheNoticeOnly() {
        cfg("{\"remind\":true}");
        Scheduler.scheduleAll(app);
        fire(1513);
        assertEquals("باقي عشر دقائق على صلاة العصر", title(4001));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(alarms().containsKey(1513));
    }

    @Test public void nightlyAlarmOnlyRebuildsAlarms() {
        Scheduler.scheduleAll(app);
        fire(9999);
        assertTrue(alarms().containsKey(9999));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test public void bootRebuildsAlarms() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms().containsKey(9999));
    }
}
