/*
 * Computes the six daily times from the sun's position: declination and equation of time for the
 * date, Dhuhr at solar noon, sunrise and Maghrib at 0.833 degrees below the horizon, Asr when a
 * shadow equals its object's length plus the noon shadow, Fajr and Isha at the method's angles.
 * Times are minutes after local midnight; null when the sun never reaches a needed angle that day.
 */
package com.evrivex.app;

import java.util.Locale;

// حساب مواقيت الصلاة محلياً من موضع الشمس
public class PrayerCalc {
    static final String[] NAMES = {"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};

    // زاويتا الفجر والعشاء لكل طريقة؛ العشاء السالبة تعني دقائق بعد المغرب (أم القرى)
    // 1 كراتشي، 2 أمريكا الشمالية، 3 رابطة العالم الإسلامي، 4 أم القرى، 5 الهيئة المصرية
    private static final double[][] METHODS = {{18, 18}, {15, 15}, {18, 17}, {18.5, -90}, {19.5, 17.5}};

    static int[] times(int year, int month, int day, double lat, double lon, double tz, int method) {
        double[] m = METHODS[method >= 1 && method <= 5 ? method - 1 : 4];
        double jd = julian(year, month, day) - lon / (15 * 24.0);
        // تقدير أولي بالساعات ثم حساب موضع الشمس عند كل وقت تقريبي
        double fajr = angleTime(jd, lat, m[0], 5, true), rise = angleTime(jd, lat, 0.833, 6, true);
        double dhuhr = noon(jd, 12), asr = asrTime(jd, lat, 13);
        double maghrib = angleTime(jd, lat, 0.833, 18, false);
        double isha = m[1] < 0 ? maghrib - m[1] / 60 : angleTime(jd, lat, m[1], 18, false);
        double[] h = {fajr, rise, dhuhr, asr, maghrib, isha};
        int[] out = new int[h.length];
        for (int i = 0; i < h.length; i++) {
            if (Double.isNaN(h[i])) return null; // الشمس لا تبلغ الزاوية هذا اليوم
            out[i] = (int) Math.round((h[i] + tz - lon / 15) * 60);
        }
        return out;
    }

    static String hm(int minutes) {
        int m = ((minutes % 1440) + 1440) % 1440;
        return String.format(Locale.US, "%02d:%02d", m / 60, m % 60);
    }

    private static double julian(int y, int m, int d) {
        if (m <= 2) { y -= 1; m += 12; }
        double a = Math.floor(y / 100.0), b = 2 - a + Math.floor(a / 4);
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + d + b - 1524.5;
    }

    // {الميل، معادلة الزمن بالساعات} عند اليوم الجولياني jd
    private static double[] sun(double jd) {
        double dd = jd - 2451545.0;
        double g = Math.toRadians(fix(357.529 + 0.98560028 * dd, 360));
        double q = fix(280.459 + 0.98564736 * dd, 360);
        double l = Math.toRadians(fix(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g), 360));
        double e = Math.toRadians(23.439 - 0.00000036 * dd);
        double ra = Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l))) / 15;
        return new double[]{Math.asin(Math.sin(e) * Math.sin(l)), q / 15 - fix(ra, 24)};
    }

    private static double noon(double jd, double t) { return fix(12 - sun(jd + t / 24)[1], 24); }

    // الوقت الذي تكون فيه الشمس تحت الأفق بزاوية angle، قبل الزوال (before) أو بعده
    private static double angleTime(double jd, double lat, double angle, double t, boolean before) {
        double decl = sun(jd + t / 24)[0], phi = Math.toRadians(lat);
        double c = (-Math.sin(Math.toRadians(angle)) - Math.sin(decl) * Math.sin(phi)) / (Math.cos(decl) * Math.cos(phi));
        double span = Math.toDegrees(Math.acos(c)) / 15; // NaN إن خرج c عن [-1, 1]
        return noon(jd, t) + (before ? -span : span);
    }

    // العصر: ظل الشيء مثله زائداً ظل الزوال
    private static double asrTime(double jd, double lat, double t) {
        double decl = sun(jd + t / 24)[0];
        double alt = Math.atan(1 / (1 + Math.tan(Math.abs(Math.toRadians(lat) - decl))));
        return angleTime(jd, lat, -Math.toDegrees(alt), t, false);
    }

    private static double fix(double a, double b) { return a - b * Math.floor(a / b); }
}
