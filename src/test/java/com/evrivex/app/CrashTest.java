package com.evrivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// تقارير الأعطال تصل إلى الموضوع الذي يحدده الإعداد dalil.topic (خادم صغير هنا)
@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> got = new LinkedBlockingQueue<>();
    private HttpServer server;

    @Before public void listen() throws Exception {
        URL topic = new URL(System.getProperty("dalil.topic"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", topic.getPort()), 0);
        server.createContext(topic.getPath(), ex -> {
            got.add(ex.getRequestHeaders().getFirst("Title") + "|" + ex.getRequestHeaders().getFirst("Tags") + "|"
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, -1); ex.close();
        });
        server.start();
    }
    @After public void stop() { server.stop(0); }

    private String next() throws InterruptedException { return got.poll(10, TimeUnit.SECONDS); }

    @Test public void crashIsSavedPostedHandedOnAndResentOnceAtTheNextStart() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            app.onCreate(); // CrashApp يثبّت المعالج فوق السابق
            IllegalStateException boom = new IllegalStateException("boom");
            Thread t = new Thread(() -> { throw boom; }, "worker");
            t.start(); t.join();
            assertSame(boom, handedOn[0]);
        } finally { Thread.setDefaultUncaughtExceptionHandler(original); }

        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), CrashLog.FILE).toPath()), StandardCharsets.UTF_8);
        for (String line : new String[]{"TIME ", "APP  ", "DEVICE ", "THREAD worker", "IllegalStateException: boom", "\tat "})
            assertTrue(line, saved.contains(line));
        assertEquals("DalilCrash|warning|" + saved, got.poll()); // أُرسل فوراً قبل المعالج السابق

        app.onCreate(); // التشغيل التالي يرسل التقرير المحفوظ
        assertEquals("DalilCrash|warning|" + saved, next());
        app.onCreate(); // والذي بعده لا يرسل شيئاً
        assertNull(got.poll(1, TimeUnit.SECONDS));
    }

    @Test public void receiverErrorIsPostedAsANonFatalNote() throws Exception {
        new AdhanReceiver().onReceive(app, null);
        String note = next();
        assertTrue(note, note.startsWith("DalilCrash|warning|TIME ") && note.contains("\nNON-FATAL [adhan] java.lang.NullPointerException"));
    }

    @Test public void screenStartSendsABeacon() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        String b = next();
        assertTrue(b, b.contains("|BEACON start | "));
    }
}
