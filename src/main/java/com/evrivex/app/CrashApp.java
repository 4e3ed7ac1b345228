/*
 * At application start, installs the CrashLog uncaught-exception handler first, then sends
 * whatever crash text the previous session saved and clears it; each step swallows its own
 * errors so startup continues.
 */
package com.evrivex.app;

import android.app.Application;

// يُثبّت التقاط الأخطاء قبل أي شيء ويرسل خطأ الجلسة السابقة إن وُجد
public class CrashApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        try { CrashLog.install(this); } catch (Throwable t) { /*إغلاق هادئ*/ }
        try {
            String last = CrashLog.read(this);
            if (last != null) { CrashLog.send(last); CrashLog.clear(this); }   // أرسل آخر خطأ محفوظ مرة واحدة
        } catch (Throwable t) { /*إغلاق هادئ*/ }
    }
}
