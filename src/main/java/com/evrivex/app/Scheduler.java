/*
 * Computes prayer times from a location and method stored as one JSON string in private
 * preferences, formats today's times for the UI, and turns today's and tomorrow's times into exact
 * alarms aimed at AdhanReceiver. scheduleAll reads the config once, asks PrayerCalc for each day's
 * times, and calls setExact for each prayer and optional reminder. It then books one more alarm
 * shortly after next midnight so scheduling repeats. Each alarm has a fixed request code, so
 * running scheduleAll again replaces matching alarms instead of stacking duplicates. notify posts
 * a single notification that opens MainActivity.
 */
package com.evrivex.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Native alarm scheduler. Computes the daily prayer times locally for today + tomorrow and
 * registers exact alarms with setAlarmClock(), plus one alarm that triggers a daily reschedule.
 */
public class Scheduler {
  /**
   * Adhan alarms use 1000 + day*10 + index and reminders add 500. For example, day 1 and index 4
   * give 1014 and reminder 1514, so the two days and the two kinds never share a code.
   */
  static final int REQ_BASE = 1000;

  static SharedPreferences sp(Context c) { return c.getSharedPreferences("dalil", Context.MODE_PRIVATE); }

  static JSONObject cfg(Context c) {
    // A missing or unparsable config becomes an empty object, so every opt* default below applies.
    // Each accessor re-reads and re-parses the stored string.
    try { return new JSONObject(sp(c).getString("cfg", "{}")); } catch (Exception e) { return new JSONObject(); }
  }
  static boolean on(Context c) { return cfg(c).optBoolean("on", true); }
  static String voice(Context c) { return cfg(c).optString("voice", "emadi"); }
  static boolean fajrVoice(Context c) { return cfg(c).optBoolean("fajr", true); }
  static boolean remind(Context c) { return cfg(c).optBoolean("remind", false); }

  /** Today's prayer times as a small JSON the UI renders. */
  static String timesJson(Context c, double lat, double lon, int method) {
    Calendar now = Calendar.getInstance();
    now.set(Calendar.HOUR_OF_DAY, 12);
    // Today's UTC offset at noon in hours, so a daylight-saving change early today counts. For
    // example, 7200000 ms gives 2.0.
    double tz = now.getTimeZone().getOffset(now.getTimeInMillis()) / 3600000.0;
    int[] t = PrayerCalc.times(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
        now.get(Calendar.DAY_OF_MONTH), lat, lon, tz, method);
    // If PrayerCalc returns null, the UI gets an empty object with no "times" key.
    if (t == null) return "{}";
    StringBuilder sb = new StringBuilder("{\"times\":{");
    // All six entries are written here, including index 1, which scheduleAll skips.
    for (int i = 0; i < PrayerCalc.NAMES.length; i++) {
      if (i > 0) sb.append(",");
      sb.append("\"").append(PrayerCalc.NAMES[i]).append("\":\"").append(PrayerCalc.hm(t[i])).append("\"");
    }
    sb.append("}}");
    return sb.toString();
  }

  /** Schedule the five prayers for today and tomorrow as exact alarms. */
  static void scheduleAll(Context c) {
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    JSONObject cf = cfg(c);
    // These coordinates and method are used when no location has been saved.
    double lat = cf.optDouble("lat", 30.5877);
    double lon = cf.optDouble("lon", 31.5020);
    int method = cf.optInt("method", 5);
    long nowMs = System.currentTimeMillis();

    for (int day = 0; day < 2; day++) {
      Calendar d = Calendar.getInstance();
      // Day 0 is today and day 1 is tomorrow. add() rolls over month and year boundaries.
      d.add(Calendar.DAY_OF_YEAR, day);
      // Each day's offset is taken at its own noon, so a daylight-saving change counts on its day.
      d.set(Calendar.HOUR_OF_DAY, 12);
      double tz = d.getTimeZone().getOffset(d.getTimeInMillis()) / 3600000.0;
      int[] t = PrayerCalc.times(d.get(Calendar.YEAR), d.get(Calendar.MONTH) + 1,
          d.get(Calendar.DAY_OF_MONTH), lat, lon, tz, method);
      if (t == null) continue;
      for (int i = 0; i < PrayerCalc.NAMES.length; i++) {
        if (i == 1) continue; // sunrise: no adhan
        // Cloning keeps d's date while the time is overwritten. t[i] is split as minutes after
        // midnight, so 755 gives 12:35.
        Calendar at = (Calendar) d.clone();
        at.set(Calendar.HOUR_OF_DAY, t[i] / 60);
        at.set(Calendar.MINUTE, t[i] % 60);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        long ms = at.getTimeInMillis();
        // A run in the middle of the day books only the prayers still ahead today, plus all of
        // tomorrow.
        if (ms <= nowMs) continue; // already passed
        int reqAdhan = REQ_BASE + day * 10 + i;          // today:1000-1005, tomorrow:1010-1015
        setExact(c, am, ms, reqAdhan, PrayerCalc.NAMES[i], false);
        // optional reminder 10 min before the prayer (not for sunrise)
        if (remind(c)) {
          // For example, a 12:35 prayer gets a 12:25 reminder. The reminder is dropped when that
          // moment has passed, even if the prayer itself is still ahead.
          long remind = ms - 10 * 60 * 1000L;
          if (remind > nowMs) {
            int reqRem = REQ_BASE + 500 + day * 10 + i;  // today:1500-1505, tomorrow:1510-1515
            setExact(c, am, remind, reqRem, PrayerCalc.NAMES[i], true);
          }
        }
      }
    }
    // Reschedule again tomorrow at 00:20 so the next two days stay registered.
    Calendar resched = Calendar.getInstance();
    resched.add(Calendar.DAY_OF_YEAR, 1);
    resched.set(Calendar.HOUR_OF_DAY, 0);
    resched.set(Calendar.MINUTE, 20);
    // Code 9999 lies outside both the adhan and reminder ranges. The alarm arrives with the ADHAN
    // action and prayer extra "RESCHEDULE", which AdhanReceiver takes as a reschedule only. Seconds
    // and milliseconds keep their current values.
    setExact(c, am, resched.getTimeInMillis(), 9999, "RESCHEDULE", false);
  }

  private static void setExact(Context c, AlarmManager am, long trigger, int req, String prayer, boolean reminder) {
    Intent i = new Intent(c, AdhanReceiver.class);
    i.setAction(reminder ? "com.evrivex.app.REMIND" : "com.evrivex.app.ADHAN");
    i.putExtra("prayer", prayer);
    i.putExtra("reminder", reminder);
    // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same request
    // code. FLAG_IMMUTABLE is added only from API 23.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
    PendingIntent pi = PendingIntent.getBroadcast(c, req, i, flags);
    try {
      boolean can = true;
      // On API 31+ the exact-alarm permission can be denied. In that case the inexact
      // allow-while-idle alarm is used, and the system may deliver it later.
      if (Build.VERSION.SDK_INT >= 31) can = am.canScheduleExactAlarms();
      if (can) {
        // setAlarmClock = a "clock" alarm: most reliable, exempt from doze, shows in status bar.
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(trigger, showIntent(c, prayer, trigger)), pi);
      } else {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
      }
    } catch (Throwable t) {
      // Any failure retries with the inexact call. If that also throws, this alarm is not set and
      // nothing reports it.
      try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi); } catch (Throwable ignored) {}
    }
  }

  private static PendingIntent showIntent(Context c, String prayer, long trigger) {
    Intent ui = new Intent(c, MainActivity.class);
    ui.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    int f = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= 23) f |= PendingIntent.FLAG_IMMUTABLE;
    // Fixed code 42 makes every alarm-clock entry share one PendingIntent that opens MainActivity.
    return PendingIntent.getActivity(c, 42, ui, f);
  }

  // --- Arabic prayer names ---
  static String arabic(String prayer) {
    // Unknown names are returned unchanged, for example "RESCHEDULE".
    if ("Fajr".equals(prayer)) return "الفجر";
    if ("Dhuhr".equals(prayer)) return "الظهر";
    if ("Asr".equals(prayer)) return "العصر";
    if ("Maghrib".equals(prayer)) return "المغرب";
    if ("Isha".equals(prayer)) return "العشاء";
    if ("Sunrise".equals(prayer)) return "الشروق";
    return prayer;
  }

  static void notify(Context c, String title, String body, boolean full) {
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    Intent ui = new Intent(c, MainActivity.class);
    ui.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    int f = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= 23) f |= PendingIntent.FLAG_IMMUTABLE;
    // Code 41 keeps this PendingIntent separate from the alarm-clock one, which uses 42.
    PendingIntent pi = PendingIntent.getActivity(c, 41, ui, f);
    // API 26+ requires a channel id; this uses "notif".
    Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
        ? new Notification.Builder(c, "notif") : new Notification.Builder(c);
    b.setContentTitle(title).setContentText(body)
        .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
        .setAutoCancel(true).setContentIntent(pi)
        .setWhen(System.currentTimeMillis());
    // The same PendingIntent serves as the full-screen intent, so it opens MainActivity.
    if (full) b.setFullScreenIntent(pi, true);
    // The fixed id 4001 means each call replaces the previous notification. Posting failures are
    // ignored.
    try { nm.notify(4001, b.build()); } catch (Throwable ignored) {}
  }

  /** Reads the stored location but currently always returns an empty string. */
  static String timeLine(Context c, String k) {
    cfg(c).optDouble("lat", 30.5877);
    cfg(c).optDouble("lon", 31.502);
    return "";
  }
}
