/*
 * Handles alarm broadcasts. A RESCHEDULE action or prayer extra only rebuilds the alarms. A
 * reminder posts a ten-minute notice and stops there. A prayer-time alarm starts AdhanService in
 * the foreground with the prayer and the chosen voice. Every path except RESCHEDULE and the
 * reminder ends by calling Scheduler.scheduleAll, so the next alarms get set.
 */
package com.evrivex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

// مستقبل جدولة الأذان
public class AdhanReceiver extends BroadcastReceiver {
    /**
     * Any throwable from handle is logged through CrashLog.log instead of escaping onReceive.
     */
    @Override public void onReceive(Context ctx, Intent intent) {
        try { handle(ctx, intent); }
        catch (Throwable t) { CrashLog.log(ctx, "adhan", t); } // لا يُسقط
    }
    private void handle(Context ctx, Intent intent) {
        String act = intent.getAction();
        String prayer = intent.getStringExtra("prayer");
        if (prayer == null) prayer = "الصلاة";

        if ("com.evrivex.app.RESCHEDULE".equals(act) || "RESCHEDULE".equals(prayer)) { Scheduler.scheduleAll(ctx); return; }

        // Either the reminder extra or the REMIND action marks a reminder; reminders never start
        // the service and never reschedule.
        boolean reminder = intent.getBooleanExtra("reminder", false) || "com.evrivex.app.REMIND".equals(act);
        String pname = Scheduler.arabic(prayer);

        if (reminder) {
            Scheduler.notify(ctx, "باقي عشر دقائق على صلاة " + pname, "استعد للصلاة — دليل الخير", false);
            return;
        }
        // When Scheduler.on(ctx) is false, only a notification is posted and no service starts,
        // but alarms are still rescheduled.
        if (!Scheduler.on(ctx)) {
            Scheduler.notify(ctx, "حان الآن وقت صلاة " + pname, "الأذان متوقف من إعدادات التطبيق", false);
            Scheduler.scheduleAll(ctx);
            return;
        }
        Intent svc = new Intent(ctx, AdhanService.class);
        svc.putExtra("prayer", prayer);
        svc.putExtra("voice", Scheduler.voice(ctx));
        try {
            // From API 26 a background start needs startForegroundService; if either start throws,
            // a notification with true as its last argument is posted instead.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc);
            else ctx.startService(svc);
        } catch (Throwable t) {
            // الإشعار وحده على الأقل
            Scheduler.notify(ctx, "حان الآن وقت صلاة " + pname, "دليل الخير", true);
        }
        // أعِد جدولة المنبهات
        Scheduler.scheduleAll(ctx);
    }
}
