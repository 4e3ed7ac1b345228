/*
 * Collects error reports and posts them over HTTP to the TOPIC endpoint. install chains a default
 * uncaught-exception handler that writes a report to last_crash.txt and sends it synchronously
 * before handing over to the previous handler. log and note send short non-fatal reports on a
 * background thread without saving them. read returns the saved report so CrashApp can resend it
 * at the next launch, and beacon sends a one-line status on its own thread. Every method swallows
 * its own throwables, so reporting never adds a crash.
 */
package com.evrivex.app;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// يلتقط أي خطأ غير معالج ويخزنه محلياً ويرسله لمؤلف التطبيق عبر ntfy
public class CrashLog {
    static final String FILE = "last_crash.txt";
    static final String TOPIC = System.getProperty("dalil.topic", "https://ntfy.sh/YOUR_TOPIC"); // الإعداد dalil.topic يوجّهه لخادم آخر

    static void install(final Context ctx) {
        try {
            // Keeping the previous handler and calling it afterwards preserves the platform's
            // normal crash behaviour, such as ending the process.
            final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override public void uncaughtException(Thread t, Throwable e) {
                    // Passing true makes write wait until the report is sent, since the process is
                    // about to die and a thread left unawaited might never run.
                    try { write(ctx, t, e, true); } catch (Throwable ignored) {}
                    try { if (prev != null) prev.uncaughtException(t, e); } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    static synchronized void write(Context ctx, Thread t, Throwable e) { write(ctx, t, e, false); }
    /**
     * Both overloads and note share the class lock, so concurrent reports do not interleave;
     * MODE_PRIVATE truncates, so each report replaces the previously saved one.
     */
    static synchronized void write(Context ctx, Thread t, Throwable e, boolean isCrash) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // Locale.US keeps the timestamp digits and format fixed whatever the device locale is.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            pw.println("TIME " + time);
            pw.println("APP  " + versionName(ctx));
            pw.println("DEVICE " + Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            pw.println("THREAD " + (t == null ? "-" : t.getName()));
            if (e != null) e.printStackTrace(pw);
            pw.flush();
            String info = sw.toString();
            FileOutputStream fos = ctx.openFileOutput(FILE, Context.MODE_PRIVATE);
            fos.write(info.getBytes("UTF-8"));
            fos.close();
            // الانهيار يُرسل فوراً في خيط يُنتظر (الشبكة ممنوعة على الخيط الرئيسي)، وغيره في خيط منفصل
            if (isCrash) { Thread s = new Thread(() -> sendNow(info)); s.start(); s.join(); } else send(info);
        } catch (Throwable ignored) {}
    }

    // ملاحظة سريعة من مسار ساخن — لا تُدمّر التطبيق لو فشلت
    static void log(Context ctx, String where, Throwable t) {
        // The text is the where tag in brackets plus t.toString(), meaning class and message only,
        // with no stack trace.
        try { note(ctx, "[" + where + "] " + t); } catch (Throwable ignored) {}
    }
    static synchronized void note(Context ctx, String msg) {
        try {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            send("TIME " + time + "\nAPP  " + versionName(ctx) + "\nDEVICE " + Build.MANUFACTURER + " " + Build.MODEL + " / API " + Build.VERSION.SDK_INT + "\nNON-FATAL " + msg);
        } catch (Throwable ignored) {}
    }

    static String read(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), FILE);
            if (!f.exists() || f.length() == 0) return null;
            FileInputStream fis = ctx.openFileInput(FILE);
            // A missing or empty file yields null; otherwise at most 200000 bytes are read, and a
            // read result of -1 is clamped to an empty string by Math.max.
            byte[] b = new byte[(int) Math.min(f.length(), 200000)];
            int n = fis.read(b); fis.close();
            return new String(b, 0, Math.max(n, 0), "UTF-8");
        } catch (Throwable t) { return null; }
    }
    static void clear(Context ctx) {
        try { new File(ctx.getFilesDir(), FILE).delete(); } catch (Throwable ignored) {}
    }
    static String versionName(Context ctx) {
        // Produces "name (code)"; any lookup failure returns "?".
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName
                + " (" + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode + ")"; }
        catch (Throwable t) { return "?"; }
    }

    /**
     * Runs on the caller's thread with 4-second timeouts and keeps only the first 3000 chars;
     * getResponseCode forces the request to finish before disconnect.
     */
    static void sendNow(final String text) {
        try {
            String body = text.length() > 3000 ? text.substring(0, 3000) : text;
            HttpURLConnection c = (HttpURLConnection) new URL(TOPIC).openConnection();
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setConnectTimeout(4000); c.setReadTimeout(4000);
            c.setRequestProperty("Title", "DalilCrash");
            c.setRequestProperty("Tags", "warning");
            c.getOutputStream().write(body.getBytes("UTF-8"));
            c.getOutputStream().close();
            c.getResponseCode(); c.disconnect();
        } catch (Throwable ignored) {}
    }

    // إشارة حياة تُرسل في خيط منفصل
    static void beacon(final Context ctx, final String tag) {
        // Builds one pipe-separated line of tag, version, device and clock time, then sends it
        // with sendNow on a new thread so the caller never waits.
        new Thread(new Runnable() { @Override public void run() {
            try {
                String t = "BEACON " + tag + " | " + versionName(ctx) + " | " + Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT + " | " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
                sendNow(t);
            } catch (Throwable ignored) {}
        }}).start();
    }

    /**
     * Sends the same request as sendNow but on a new thread with 8-second timeouts; a failure is
     * dropped, and nothing is retried or saved.
     */
    static void send(final String text) {
        new Thread(new Runnable() { @Override public void run() {
            try {
                String t = text.length() > 3000 ? text.substring(0, 3000) : text;
                HttpURLConnection c = (HttpURLConnection) new URL(TOPIC).openConnection();
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                c.setRequestProperty("Title", "DalilCrash");
                c.setRequestProperty("Tags", "warning");
                c.getOutputStream().write(t.getBytes("UTF-8"));
                c.getOutputStream().close();
                c.getResponseCode(); c.disconnect();
            } catch (Throwable ignored) {}
        }}).start();
    }
}
