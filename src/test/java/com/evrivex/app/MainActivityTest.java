package com.evrivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// المواقيت والإعدادات وتجربة الأذان عبر الشاشة كما يشغّلها المستخدم
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    private void type(int id, String s) { ((TextView) a.findViewById(id)).setText(s); }
    private int[] today(double lat, double lon, int method) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12); // الإزاحة عند ظهر اليوم كما في Scheduler.timesJson
        return PrayerCalc.times(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), lat, lon,
                c.getTimeZone().getOffset(c.getTimeInMillis()) / 3600000.0, method);
    }
    private boolean hasAlarm(int code) {
        return shadowOf(a.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .anyMatch(s -> shadowOf(s.operation).getRequestCode() == code);
    }

    @Test public void startShowsTodaysTimesForTheDefaultPlace() {
        int[] t = today(30.5877, 31.5020, 5);
        for (int i = 0; i < PrayerCalc.NAMES.length; i++) assertTrue(text(R.id.times).contains(Scheduler.arabic(PrayerCalc.NAMES[i]) + "  " + PrayerCalc.hm(t[i])));
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("notif"));
        assertNotNull(nm.getNotificationChannel("adhan"));
        assertTrue(hasAlarm(9999));
    }

    @Test public void saveStoresTheConfigAndRebuildsAlarmsAndTimes() throws Exception {
        type(R.id.lat, "21.4225"); type(R.id.lon, "39.8262"); type(R.id.method, "4");
        a.findViewById(R.id.qatami).performClick();
        a.findViewById(R.id.on).performClick();
        a.findViewById(R.id.remind).performClick();
        assertFalse(hasAlarm(1510));
        a.findViewById(R.id.save).performClick();

        JSONObject c = new JSONObject(a.getSharedPreferences("dalil", 0).getString("cfg", null));
        assertEquals("qatami", c.getString("voice"));
        assertFalse(c.getBoolean("on"));
        assertTrue(c.getBoolean("fajr") && c.getBoolean("remind"));
        assertEquals(21.4225, c.getDouble("lat"), 0);
        assertEquals(39.8262, c.getDouble("lon"), 0);
        assertEquals(4, c.getInt("method"));
        assertTrue(hasAlarm(1510));
        assertTrue(text(R.id.times).contains(Scheduler.arabic("Isha") + "  " + PrayerCalc.hm(today(21.4225, 39.8262, 4)[5])));
    }

    @Test public void anEmptyNumberIsRefusedAndNothingSaved() {
        type(R.id.lat, "");
        a.findViewById(R.id.save).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("أدخل أرقاماً"));
        assertNull(a.getSharedPreferences("dalil", 0).getString("cfg", null));
    }

    @Test public void testButtonPlaysTheChosenVoiceWithoutNotificationOrAlarms() {
        AlarmsTest.registerSounds();
        a.findViewById(R.id.qatami).performClick();
        a.findViewById(R.id.test).performClick();
        Intent i = shadowOf(a).getNextStartedService();
        assertTrue(i.getBooleanExtra("test", false));
        assertEquals("qatami", i.getStringExtra("voice"));

        AlarmManager am = a.getSystemService(AlarmManager.class);
        am.cancelAll();
        AdhanService s = Robolectric.buildService(AdhanService.class, i).create().startCommand(0, 1).get();
        MediaPlayer mp = ReflectionHelpers.getField(s, "mp");
        assertEquals(R.raw.adhan_qatami, shadowOf(mp).getSourceResId());
        assertTrue(mp.isPlaying());
        assertNull(shadowOf(a.getSystemService(NotificationManager.class)).getNotification(4001));
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }
}
