package com.evrivex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// التنزيل من الشاشة من خادم صغير على 127.0.0.1
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final byte[] big = new byte[200000];
    private HttpServer server;

    @Before public void serve() throws Exception {
        for (int i = 0; i < big.length; i++) big[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getPath().equals("/big") ? big : "small".getBytes();
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body); ex.close();
        });
        server.start();
    }
    @After public void stop() { server.stop(0); }

    private String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }
    private void type(int id, String s) { ((TextView) a.findViewById(id)).setText(s); }
    private String shown() { a.findViewById(R.id.refresh).performClick(); return ((TextView) a.findViewById(R.id.dlstate)).getText().toString(); }
    // يبدأ التنزيل من الشاشة وينتظر حتى تنتهي حالته
    private String download(String path, String name) throws InterruptedException {
        type(R.id.url, url(path)); type(R.id.name, name);
        a.findViewById(R.id.dl).performClick();
        for (int i = 0; i < 200 && shown().contains("\"run\""); i++) Thread.sleep(50);
        return shown();
    }
    private File dl(String name) { return new File(new File(a.getFilesDir(), "dl"), name); }

    @Test public void twoDownloadsEndDoneAndListedThenOneIsDeleted() throws Exception {
        assertTrue(download("/big", "a.bin").contains("\"state\":\"done\""));
        assertTrue(download("/small", "b.txt").contains("\"state\":\"done\""));
        assertTrue(shown().endsWith("[\"a.bin\",\"b.txt\"]") || shown().endsWith("[\"b.txt\",\"a.bin\"]"));
        assertArrayEquals(big, Files.readAllBytes(dl("a.bin").toPath()));
        assertFalse(dl("a.bin.part").exists());

        a.findViewById(R.id.del).performClick(); // يحذف b.txt، الاسم الظاهر
        assertTrue(shown().contains("{\"state\":\"idle\"}\nالملفات: [\"a.bin\"]"));
    }

    @Test public void serverErrorAndEscapingNameEndAsErr() throws Exception {
        assertTrue(download("/missing", "m.bin").contains("\"state\":\"err\""));
        assertTrue(download("/small", "../x").contains("\"state\":\"err\""));
        assertFalse(new File(a.getFilesDir(), "x").exists());
        assertFalse(new File(a.getFilesDir(), "x.part").exists());
    }

    @Test public void secondStartOfAFinishedNameChangesNothing() throws Exception {
        download("/small", "c.txt");
        assertTrue(download("/big", "c.txt").contains("\"state\":\"done\""));
        assertEquals("small", new String(Files.readAllBytes(dl("c.txt").toPath())));
    }
}
