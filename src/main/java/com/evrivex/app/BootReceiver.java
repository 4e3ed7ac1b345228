/*
 * After a device restart, rebuilds every alarm through Scheduler.scheduleAll, logging any failure
 * with CrashLog.log instead of throwing.
 */
package com.evrivex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// أعِد جدولة المنبهات بعد إعادة تشغيل الجهاز
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        try { Scheduler.scheduleAll(ctx); } catch (Throwable t) { CrashLog.log(ctx, "boot", t); }
    }
}
