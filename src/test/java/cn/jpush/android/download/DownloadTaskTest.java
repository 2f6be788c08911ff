/*
 * Runs DownloadTask against a local HttpServer that serves 300,000 seeded random bytes. For each
 * GET the server sends the first HELD bytes and then blocks until release is counted down. Each
 * stalled GET releases one held permit, so a test can wait for the permits and then pause, cancel
 * or fail the task while every worker is mid-read. An anonymous subclass of DownloadTask counts
 * onCancel and onPause calls. Every call to task(...) stops the previous server and resets all of
 * this shared state, so each loop iteration starts fresh.
 */
package cn.jpush.android.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    /**
     * Three ranges split this evenly: 300000 / 3 = 100000, giving 0-99999, 100000-199999 and
     * 200000-299999, as the first test asserts.
     */
    private static final int SIZE = 300_000;
    /**
     * This is smaller than each 100,000-byte range, so every GET stalls partway through its body.
     */
    private static final int HELD = 20_000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] data = new byte[SIZE];
    /**
     * The latch is recreated on each task() call so the new server starts out blocking, and
     * stopServer counts it down to free any stalled handler.
     */
    private CountDownLatch release = new CountDownLatch(1);
    /** A permit for each GET whose first HELD bytes are sent and whose rest waits for release. */
    private Semaphore held = new Semaphore(0);
    /**
     * Handlers run on pool threads, so the list is synchronized; it holds Range headers even when
     * the server ignores them.
     */
    private final List<String> rangeHeaders = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger cancels = new AtomicInteger();
    private final AtomicInteger pauses = new AtomicInteger();
    private HttpServer server;
    private File file;

    /**
     * Serves data on 127.0.0.1. A server that takes ranges answers a Range GET with 206 and that
     * slice; a GET whose slice starts at errorAt gets 500.
     */
    private DownloadTask task(boolean serverTakesRanges, boolean rangeEnabled, int errorAt) throws Exception {
        // Stopping first frees the previous iteration's server and any handlers blocked on its
        // latch.
        stopServer();
        // The same seed gives the same bytes on every call, and assertDownloaded compares the file
        // against them.
        new Random(7).nextBytes(data);
        release = new CountDownLatch(1);
        held = new Semaphore(0);
        rangeHeaders.clear();
        cancels.set(0);
        pauses.set(0);
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the HEAD and the three stalled GETs run at once instead of waiting on
        // one another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            if (serverTakesRanges) {
                exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            }
            if (exchange.getRequestMethod().equals("HEAD")) {
                // Length -1 sends no body, so Content-Length is set by hand; the task splits its
                // ranges by this value.
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(SIZE));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            int start = 0;
            int end = SIZE - 1;
            if (range != null) {
                rangeHeaders.add(range);
            }
            // Parses "bytes=100000-199999" into start 100000 and end 199999. A server that ignores
            // ranges sends the whole file with 200.
            if (range != null && serverTakesRanges) {
                String[] bounds = range.substring("bytes=".length()).split("-");
                start = Integer.parseInt(bounds[0]);
                end = Integer.parseInt(bounds[1]);
            }
            // errorAt -1 never matches. With 0, the whole-file GET or the first range gets 500.
            if (start == errorAt) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(range != null && serverTakesRanges ? 206 : 200, end - start + 1);
            try (OutputStream body = exchange.getResponseBody()) {
                // For a range of 100,000 bytes, first is 20,000 and the other 80,000 wait for
                // release.
                int first = Math.min(HELD, end - start + 1);
                body.write(data, start, first);
                // Flushing before the permit makes sure the client has really received the first
                // bytes when the test wakes.
                body.flush();
                held.release();
                release.await();
                body.write(data, start + first, end - start + 1 - first);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        file = new File(folder.getRoot(), "app.apk");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        return task(url, rangeEnabled);
    }

    private DownloadTask task(String url, boolean rangeEnabled) {
        // Each override calls super first, so the task's own handling runs before the count
        // changes.
        return new DownloadTask(url, "app", file.getPath(), rangeEnabled) {
            @Override
            public synchronized void onCancel(int index) {
                super.onCancel(index);
                cancels.incrementAndGet();
            }

            @Override
            public synchronized void onPause(int index) {
                super.onPause(index);
                pauses.incrementAndGet();
            }
        };
    }

    @After
    public void stopServer() {
        // Counting down before stop(0) lets handlers blocked at the await finish writing instead
        // of hanging.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Polls every 10 ms and fails with "timed out" once the deadline has passed.
     */
    private static void waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /**
     * Waits until the task leaves state 3, then requires completion, the full length and a
     * byte-for-byte copy.
     */
    private void assertDownloaded(DownloadTask task) throws Exception {
        waitFor(20, () -> task.getState() != 3);
        assertEquals(7, task.getState());
        assertEquals(SIZE, task.getDownloadedLength());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadsThroughOneWorkerPerRange() throws Exception {
        DownloadTask task = task(true, true, -1);
        // Releasing before start means no GET stalls.
        release.countDown();
        task.start();
        assertDownloaded(task);
        // Sorted because the three workers' requests arrive in any order.
        assertEquals(List.of("bytes=0-99999", "bytes=100000-199999", "bytes=200000-299999"),
                rangeHeaders.stream().sorted().toList());
    }

    @Test
    public void downloadsWholeFileWhenServerIgnoresRangesOrCallerDisallowsThem() throws Exception {
        for (boolean serverTakesRanges : new boolean[] {false, true}) {
            // The first pass has a server that ignores ranges while the caller allows them; the
            // second has a server that takes ranges while the caller disallows them. Neither pass
            // should send a Range header.
            DownloadTask task = task(serverTakesRanges, !serverTakesRanges, -1);
            release.countDown();
            task.start();
            assertDownloaded(task);
            assertEquals(List.of(), rangeHeaders);
        }
    }

    @Test
    public void serverErrorFailsAtOnceAndStopsTheOtherWorkers() throws Exception {
        DownloadTask whole = task(false, false, 0);
        whole.start();
        waitFor(3, () -> whole.getState() == 8);

        // With errorAt 0, range 0-99999 gets 500 while the other two ranges stall. Acquiring two
        // permits waits until both are mid-read.
        DownloadTask ranged = task(true, true, 0);
        ranged.start();
        held.acquire(2);
        waitFor(3, () -> ranged.getState() == 8);
        // Releasing lets the two remaining workers, cancelled by the error, finish their reads and
        // each report onCancel.
        release.countDown();
        waitFor(10, () -> cancels.get() == 2);
        assertEquals(8, ranged.getState());
        assertFalse(file.exists());
    }

    @Test
    public void unreachableServerFailsAfterRetries() throws Exception {
        int port;
        // A port bound and then closed has no listener, so the HEAD and every GET are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // Set here because this path builds the task without the server-starting task(...).
        file = new File(folder.getRoot(), "app.apk");
        DownloadTask task = task("http://127.0.0.1:" + port + "/app.apk", true);
        long began = System.currentTimeMillis();
        task.start();
        waitFor(40, () -> task.getState() == 8);
        // Six passes, five seconds apart.
        assertTrue(System.currentTimeMillis() - began >= 25_000);
    }

    @Test
    public void pausedDownloadCompletesAfterResume() throws Exception {
        for (boolean ranged : new boolean[] {true, false}) {
            DownloadTask task = task(ranged, ranged, -1);
            task.start();
            // Waits until every GET has stalled, so the pause lands mid-read.
            held.acquire(ranged ? 3 : 1);
            task.pause();
            assertEquals(4, task.getState());
            // Releasing after the pause lets the bodies arrive while the workers are paused.
            release.countDown();
            // A whole-file worker waits in place while paused, so only the ranged pass expects
            // pause callbacks.
            if (ranged) {
                // Each ranged worker ends its read on the pause and reports it as a pause.
                waitFor(10, () -> pauses.get() == 3);
                assertEquals(0, cancels.get());
                assertEquals(4, task.getState());
            }
            // Resume starts each stopped range again at its start plus the bytes reported so far.
            task.resume();
            assertDownloaded(task);
        }
    }

    @Test
    public void cancelDeletesTheFile() throws Exception {
        DownloadTask task = task(true, true, -1);
        task.start();
        held.acquire(3);
        // Cancelling while all three GETs are stalled, then releasing, must still leave no file
        // behind.
        task.cancel();
        release.countDown();
        waitFor(10, () -> cancels.get() == 3);
        assertEquals(6, task.getState());
        assertFalse(file.exists());
    }
}
