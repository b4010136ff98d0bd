/*
 * Each test binds the real download service into the Robolectric application, starts an HTTP
 * server on a free loopback port whose contexts serve a seeded random payload whole, by Range, cut
 * short, or held mid-body, and drives DownloadManager against it. A Recorder collects the listener
 * callbacks as event names, and await idles the main looper until an expected event appears or
 * twenty seconds pass. tearDown releases any held response before stopping the server and its
 * thread pool, so no handler thread stays blocked. Archive unpacking is tested directly on zips
 * built in the temporary folder.
 */
package com.cynovik.library.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.cynovik.downloader.service.DownloadService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloads through DownloadManager and the real DownloadService from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Three full blocks plus 1001 bytes, so the download spans four blocks and blocks two to four
     * are requested from a nonzero offset.
     */
    private static final byte[] BIG = bytes(3 * DownloadService.MAX_BLOCK_SIZE + 1001);
    /**
     * Exactly one block, of which the slow context sends only the first 64 KiB before waiting.
     */
    private static final byte[] SLOW = bytes(DownloadService.MAX_BLOCK_SIZE);
    private final AtomicInteger rangeRequests = new AtomicInteger();
    /**
     * Counts answers to the second block so only the very first one is cut short.
     */
    private final AtomicInteger secondBlockAnswers = new AtomicInteger();
    /**
     * Holds the slow response mid-body until tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ExecutorService executor;
    private DownloadManager manager;
    private String base;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DownloadService.class);
        // Binding the service class now returns the real service's binder, so the manager's bind
        // reaches an actual DownloadService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(intent));
        manager = new DownloadManager(app);

        // Port 0 lets the system pick a free port; base is built from the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a held slow response does not stall
        // other requests.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/range", ex -> sendRange(ex, false));
        // block 2's first answer ends cleanly 1000 bytes in, so its thread retries the rest
        server.createContext("/short", ex -> sendRange(ex, true));
        // Ignores any Range header and answers 200 with the first 5000 bytes and a file name in
        // Content-Disposition.
        server.createContext("/plain", ex -> {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=game.zip");
            send(ex, 200, BIG, 0, 5000);
        });
        server.createContext("/slow", ex -> {
            // The announced length is the whole block, so the client keeps waiting for the rest
            // after the first 64 KiB.
            ex.sendResponseHeaders(200, SLOW.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(SLOW, 0, 64 * 1024);
                out.flush();
                release.await(20, TimeUnit.SECONDS);
                out.write(SLOW, 64 * 1024, SLOW.length - 64 * 1024);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releasing first lets a held slow handler finish before the server stops, which waits up
        // to one second.
        release.countDown();
        server.stop(1);
        executor.shutdownNow();
    }

    @Test
    public void fileBiggerThanBlockArrivesWholeThroughRangeThreads() throws Exception {
        File dir = tmp.newFolder("dl");
        Recorder rec = new Recorder();
        manager.sendRequestWithURL("big", base + "/range", dir.getPath(), "big.bin", rec);

        // Waiting for error as well turns a failed download into an assertion failure instead of a
        // timeout.
        await(() -> rec.events.contains("done") || rec.events.contains("error"));
        File file = new File(dir, "big.bin");
        assertEquals(file.getPath(), rec.path);
        assertTrue(rec.events.contains("info") || rec.events.contains("started"));
        assertEquals(BIG.length, rec.size);
        assertTrue(rec.events.contains("progress"));
        assertArrayEquals(BIG, Files.readAllBytes(file.toPath()));
        // blocks 2..4 start past 0
        assertTrue(rangeRequests.get() >= 3);
        assertFalse(manager.isReceiving("big"));
    }

    @Test
    public void rangeCutShortIsRetriedIntoTheSameFile() throws Exception {
        File dir = tmp.newFolder("short");
        Recorder rec = new Recorder();
        manager.sendRequestWithURL("short", base + "/short", dir.getPath(), "big.bin", rec);

        await(() -> rec.events.contains("done") || rec.events.contains("error"));
        assertTrue(rec.events.contains("done"));
        assertArrayEquals(BIG, Files.readAllBytes(new File(dir, "big.bin").toPath()));
    }

    @Test
    public void noFileNameTakesTheNameFromContentDisposition() throws Exception {
        File dir = tmp.newFolder("games");
        Recorder rec = new Recorder();
        manager.sendRequestWithURL("game", base + "/plain", dir.getPath(), null, rec);

        await(() -> rec.events.contains("done") || rec.events.contains("error"));
        File file = new File(dir, "game.zip");
        assertEquals(file.getPath(), rec.path);
        assertArrayEquals(java.util.Arrays.copyOf(BIG, 5000), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void stopWithDeletionRemovesTheFileAndEndsReceiving() throws Exception {
        File dir = tmp.newFolder("stop");
        Recorder rec = new Recorder();
        manager.sendRequestWithURL("slow", base + "/slow", dir.getPath(), "slow.bin", rec);

        // A progress event means bytes have reached the file, so it exists while the transfer is
        // still held.
        await(() -> rec.events.contains("progress"));
        File file = new File(dir, "slow.bin");
        assertTrue(file.exists());
        assertTrue(manager.isReceiving("slow"));

        // The true flag asks for the partial file to be deleted, which the removed event and the
        // missing file confirm.
        manager.stopDownload("slow", true);
        await(() -> rec.events.contains("removed"));
        assertFalse(file.exists());
        assertFalse(manager.isReceiving("slow"));
        assertFalse(rec.events.contains("done"));
    }

    @Test
    public void notFoundReachesDownloadError() throws Exception {
        Recorder rec = new Recorder();
        // No context is registered for this path, so the server answers 404.
        manager.sendRequestWithURL("missing", base + "/missing", tmp.newFolder("nf").getPath(), "x.bin", rec);

        await(() -> rec.events.contains("error"));
        assertFalse(rec.events.contains("done"));
        assertFalse(manager.isReceiving("missing"));
    }

    @Test
    public void unzipsIntoFolderNamedAfterZipAndRefusesEntryOutsideTarget() throws Exception {
        File dest = tmp.newFolder("files");
        File good = zip("pack.zip", "sub/", "sub/b.txt", "plain/c.txt");
        // The archive unpacks into a folder named after the zip without its extension.
        File dir = DownloadManager.FileUtils.unzipArchive(good, dest);
        assertEquals(new File(dest, "pack"), dir);
        assertEquals("sub/b.txt", new String(Files.readAllBytes(new File(dir, "sub/b.txt").toPath()), "UTF-8"));
        // a file whose folder has no entry of its own
        assertTrue(new File(dir, "plain/c.txt").isFile());

        // An entry climbing out of the target makes the whole archive fail with null, leaving
        // neither the escaped file nor the folder behind.
        File evil = zip("evil.zip", "../escaped.txt");
        assertNull(DownloadManager.FileUtils.unzipArchive(evil, dest));
        assertFalse(new File(dest, "escaped.txt").exists());
        assertFalse(new File(dest, "evil").exists());
    }

    /**
     * Directory entries end in a slash and get no data; each file entry holds its own name as
     * UTF-8 bytes, which the content check relies on.
     */
    private File zip(String name, String... entries) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) {
                    out.write(entry.getBytes("UTF-8"));
                }
                out.closeEntry();
            }
        }
        return file;
    }

    /** BIG, or the part the Range header asks for; cutShort ends block 2's first answer early. */
    private void sendRange(HttpExchange ex, boolean cutShort) {
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = BIG.length - 1;
        if (range != null) {
            // The -1 limit keeps an empty trailing part, so an open range such as bytes=1000-
            // gives the parts 1000 and empty and leaves to at the last byte.
            String[] parts = range.substring("bytes=".length()).split("-", -1);
            from = Integer.parseInt(parts[0]);
            if (!parts[1].isEmpty()) {
                to = Math.min(to, Integer.parseInt(parts[1]));
            }
            if (from > 0) {
                rangeRequests.incrementAndGet();
            }
            // For the first request at the second block's start, the end becomes from + 999, a
            // well-formed 206 of exactly 1000 bytes whose Content-Range says so.
            if (cutShort && from == DownloadService.MAX_BLOCK_SIZE && secondBlockAnswers.getAndIncrement() == 0) {
                to = from + 999;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + BIG.length);
        }
        // The body length is to - from + 1; for a range from 0 to 999 that is 1000 bytes.
        send(ex, range != null ? 206 : 200, BIG, from, to - from + 1);
    }

    private static void send(HttpExchange ex, int code, byte[] data, int from, int length) {
        try (OutputStream out = ex.getResponseBody()) {
            // Headers go out with the exact body length, so the client sees a fixed-length
            // response.
            ex.sendResponseHeaders(code, length);
            out.write(data, from, length);
        } catch (Exception e) {
            // the client went away
        }
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the content repeatable across runs for each size.
        new Random(size).nextBytes(data);
        return data;
    }

    /** Idles the main looper, where the callbacks arrive, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Callbacks are posted to the main looper, which runs its queued tasks when idled
            // here; the short sleep leaves time for the download threads.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * The thread-safe list and volatile fields let the test read what callbacks wrote on whatever
     * thread delivered them.
     */
    private static class Recorder implements IDownloadInterface {
        final CopyOnWriteArrayList<String> events = new CopyOnWriteArrayList<String>();
        volatile String path;
        /**
         * Starts at -2 so the size check fails if neither size callback arrives.
         */
        volatile int size = -2;

        public void downloadStarted(DownloadManager dm, int filesize) {
            size = filesize;
            events.add("started");
        }

        public void downloadGetBaseInfo(DownloadManager dm, String filepath, int filesize) {
            size = filesize;
            events.add("info");
        }

        public void downloadPaused(DownloadManager dm) {
            events.add("paused");
        }

        public void downloadProgress(DownloadManager dm, float percentCompleted) {
            events.add("progress");
        }

        public void downloadDoneOK(DownloadManager dm, String filepath) {
            path = filepath;
            events.add("done");
        }

        public void downloadError(DownloadManager dm) {
            events.add("error");
        }

        public void downloadRemoved(DownloadManager dm) {
            events.add("removed");
        }
    }
}
