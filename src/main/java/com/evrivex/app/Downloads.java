/*
 * Downloads files by id into the app's private dl folder on background threads and reports
 * progress as small JSON strings. start records a "run:got:total" entry in the static STATE map
 * and streams into fid.part. It then renames that file to fid and marks the entry done or err.
 * state turns the entry into JSON, while list, delete and exists work on the folder itself. file()
 * rejects any id whose canonical path leaves the folder, so such ids end as err or do nothing.
 */
package com.evrivex.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Downloads {
    private static final Map<String,String> STATE = Collections.synchronizedMap(new HashMap<String,String>()); // fid -> "run:got:total" | "done" | "err"

    static File dir(Context ctx) { File d = new File(ctx.getFilesDir(), "dl"); if (!d.exists()) d.mkdirs(); return d; }

    private static File file(Context ctx, String name) {
        try {
            File d = dir(ctx), f = new File(d, name);
            // Appending the separator stops a sibling folder like dl2 from passing the dl prefix
            // check; a name resolving to the folder itself also fails.
            return f.getCanonicalPath().startsWith(d.getCanonicalPath() + File.separator) ? f : null;
        } catch (IOException e) { return null; }
    }

    static synchronized String state(String fid) {
        String s = STATE.get(fid);
        // With no entry, state checks the disk: an existing file reads as done, otherwise idle;
        // CTX is set only by start, so before any start every unknown id reads idle.
        if (s == null) return CTX != null && exists(CTX, fid) ? "{\"state\":\"done\",\"got\":1,\"total\":1}" : "{\"state\":\"idle\"}";
        return toJson(fid, s);
    }
    private static String toJson(String fid, String s) {
        if ("done".equals(s)) return "{\"state\":\"done\",\"got\":1,\"total\":1}";
        if ("err".equals(s)) return "{\"state\":\"err\",\"got\":0,\"total\":0}";
        String[] p = s.split(":");
        // For example, "run:640:-1" yields got 640 and total -1 when the server sent no length.
        long got = p.length > 1 ? Long.parseLong(p[1]) : 0, tot = p.length > 2 ? Long.parseLong(p[2]) : 0;
        return "{\"state\":\"run\",\"got\":" + got + ",\"total\":" + tot + "}";
    }
    private static Context CTX;

    static synchronized void start(final Context ctx, final String url, final String fid) {
        CTX = ctx.getApplicationContext();
        String cur = STATE.get(fid);
        // A running or finished id is ignored, while an err entry or no entry lets a new attempt
        // begin.
        if (cur != null && (cur.equals("done") || cur.startsWith("run"))) return; // مشغول أو موجود
        STATE.put(fid, "run:0:0");
        new Thread(new Runnable() { @Override public void run() {
            HttpURLConnection c = null; FileOutputStream fos = null;
            try {
                File out = file(ctx, fid), tmp = file(ctx, fid + ".part");
                if (out == null || tmp == null) { STATE.put(fid, "err"); return; }
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(20000); c.setReadTimeout(30000); c.setInstanceFollowRedirects(true);
                c.setRequestProperty("User-Agent", "EvriVex/2.0");
                c.connect(); int code = c.getResponseCode();
                if (code < 200 || code >= 300) { STATE.put(fid, "err"); return; }
                long total = c.getContentLength(); // قد يكون -1 إن كان الطول مجهولاً
                InputStream in = c.getInputStream();
                fos = new FileOutputStream(tmp);
                byte[] b = new byte[32768]; long got = 0; int n, k = 0;
                // Progress is published every 20 reads (at most 640 KB at 32 KB each), not per
                // chunk, so the final bytes only show once done is set.
                while ((n = in.read(b)) > 0) { fos.write(b, 0, n); got += n; if ((++k % 20) == 0) STATE.put(fid, "run:" + got + ":" + total); }
                fos.flush(); fos.close(); in.close();
                // Writing to .part and renaming afterwards keeps list and exists from seeing a
                // half-written file; any old copy is deleted first so the rename has a free
                // target.
                if (out.exists()) out.delete();
                tmp.renameTo(out);
                STATE.put(fid, "done");
            } catch (Throwable t) { STATE.put(fid, "err"); }
            finally { try { if (fos != null) fos.close(); } catch (IOException e) { /*إغلاق هادئ*/ } if (c != null) c.disconnect(); }
        }}).start();
    }

    static String list(Context ctx) {
        StringBuilder sb = new StringBuilder("[");
        File d = dir(ctx); File[] fs = d.listFiles(); boolean first = true;
        // Skipping .part entries hides downloads that have not finished.
        if (fs != null) for (File f : fs) { if (f.getName().endsWith(".part")) continue;
            if (!first) sb.append(","); first = false;
            sb.append("\"").append(f.getName()).append("\""); }
        return sb.append("]").toString();
    }
    /**
     * Dropping the STATE entry makes state fall back to the disk check, which then reads idle.
     */
    static void delete(Context ctx, String fid) { File f = file(ctx, fid); if (f != null && f.exists()) f.delete(); STATE.remove(fid); }
    static boolean exists(Context ctx, String fid) { File f = file(ctx, fid); return f != null && f.exists(); }
}
