package com.evrivex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// قواعد PrayerCalc؛ القيم المرجعية (بالدقائق) من حساب NOAA المستقل لموضع الشمس
public class PrayerCalcTest {
    private static void near(double[] ref, int[] got) {
        for (int i = 0; i < PrayerCalc.NAMES.length; i++) assertTrue(PrayerCalc.NAMES[i] + " " + got[i] + " vs " + ref[i], Math.abs(got[i] - ref[i]) <= 1);
    }

    @Test public void methodsMatchTheStandardCalculation() {
        // المكان الافتراضي في مصر بالطريقة المصرية (5)، 2026-12-18
        near(new double[]{311.99, 405.33, 710.54, 877.35, 1015.73, 1099.36}, PrayerCalc.times(2026, 12, 18, 30.5877, 31.5020, 2, 5));
        // نيويورك بطريقة أمريكا الشمالية (2) عند الاعتدال
        near(new double[]{283.9, 359.26, 723.37, 928.92, 1088.17, 1163.73}, PrayerCalc.times(2026, 3, 20, 40.71, -74.0, -5, 2));
        // كراتشي (1) ولندن برابطة العالم الإسلامي (3)
        near(new double[]{349.01, 430.5, 748.46, 926.73, 1066.4, 1147.9}, PrayerCalc.times(2026, 12, 18, 24.86, 67.01, 5, 1));
        near(new double[]{417.6, 541.87, 777.08, 876.31, 1012.22, 1129.8}, PrayerCalc.times(2026, 12, 18, 51.5, -0.12, 1, 3));
        // رقم طريقة غير معروف يُعامل كالطريقة 5
        assertArrayEquals(PrayerCalc.times(2026, 12, 18, 30.5877, 31.5020, 2, 5), PrayerCalc.times(2026, 12, 18, 30.5877, 31.5020, 2, 9));
    }

    @Test public void ummAlQuraIshaIsNinetyMinutesAfterMaghrib() {
        int[] t = PrayerCalc.times(2026, 6, 21, 21.4225, 39.8262, 3, 4);
        near(new double[]{251.25, 339.3, 742.5, 942.35, 1145.69, 1235.69}, t);
        assertEquals(t[4] + 90, t[5]);
    }

    @Test public void nullWhenTheSunNeverReachesTheAngle() {
        assertNull(PrayerCalc.times(2026, 6, 21, 65, 25, 3, 5));
    }

    @Test public void formatsHoursAndMinutes() {
        assertEquals("05:12", PrayerCalc.hm(312));
        assertEquals("00:00", PrayerCalc.hm(0));
        assertEquals("23:59", PrayerCalc.hm(1439));
    }
}
