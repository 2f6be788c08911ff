package cn.jpush.android.download;

import cn.jpush.android.logger.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into filePath through InAppDownloadThread workers: one per byte range when the
 * caller allows ranges and the server takes them, otherwise one for the whole file. getState()
 * gives the workers' codes: 3 downloading, 4 paused, 6 cancelled, 7 completed, 8 failed.
 */
public class DownloadTask implements InAppDownloadThread.Listener {
    private static final String tag = "DownloadTask";
    /**
     * Upper bound on ranges; start() takes the smaller of this and the length, so a file under
     * three bytes gets one range per byte.
     */
    private static final int RANGE_COUNT = 3;

    final String url;
    final boolean rangeEnabled;
    boolean rangeSupported;
    private final String name;
    private final String filePath;

    private InAppDownloadThread[] workers;
    private int[] rangeStarts;
    private int[] rangeEnds;
    /** Bytes each worker has reported, so a range ended by a pause can go on from there. */
    private int[] reported;
    /** Ranges whose worker ended on a pause and is started again on resume(). */
    private boolean[] stopped;
    private int completed;
    private long downloadedLength;
    private int state;

    public DownloadTask(String url, String name, String filePath, boolean rangeEnabled) {
        this.url = url;
        this.name = name;
        this.filePath = filePath;
        this.rangeEnabled = rangeEnabled;
    }

    public String getName() {
        return name;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Asks for the length with a blocking HEAD request, so call it off the main thread. When that
     * request fails, one worker fetches the whole file and its retries decide the outcome.
     */
    public synchronized void start() {
        int length = -1;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            length = conn.getContentLength();
            // Ranges need a known length to be split.
            rangeSupported = length > 0 && "bytes".equals(conn.getHeaderField("Accept-Ranges"));
            conn.disconnect();
        } catch (Exception e) {
            Logger.warn(tag, "length request failed, " + e.getMessage());
        }
        // One worker when ranges are off, unsupported or the length is unknown. HEAD failure
        // leaves length -1 and rangeSupported false.
        int count = rangeEnabled && rangeSupported ? Math.min(RANGE_COUNT, length) : 1;
        workers = new InAppDownloadThread[count];
        rangeStarts = new int[count];
        rangeEnds = new int[count];
        reported = new int[count];
        stopped = new boolean[count];
        // Set before any worker starts. Worker callbacks share this lock, so they wait until
        // start() returns and then see state 3.
        state = 3;
        for (int i = 0; i < count; i++) {
            rangeStarts[i] = length / count * i;
            // The last range takes the remainder. For 10 bytes: 10 / 3 = 3 gives 0-2, 3-5 and 6-9.
            // For 300000: 0-99999, 100000-199999 and 200000-299999.
            rangeEnds[i] = i == count - 1 ? length - 1 : length / count * (i + 1) - 1;
            startWorker(i, rangeStarts[i]);
        }
    }

    private void startWorker(int index, int from) {
        workers[index] = new InAppDownloadThread(this, index, from, rangeEnds[index], this);
        new Thread(workers[index]).start();
    }

    /**
     * Starts a worker for the rest of a range whose worker ended on a pause. A whole-file worker
     * starts over, as its partial file was deleted.
     */
    private void continueRange(int index) {
        // A whole-file worker restarts at byte 0, so its reported bytes and the total are cleared
        // to avoid counting them twice.
        if (!(rangeEnabled && rangeSupported)) {
            reported[index] = 0;
            downloadedLength = 0;
        }
        startWorker(index, rangeStarts[index] + reported[index]);
    }

    public synchronized void pause() {
        // Only a running download pauses, so repeated calls do nothing.
        if (state != 3) {
            return;
        }
        state = 4;
        for (InAppDownloadThread worker : workers) {
            worker.pause();
        }
    }

    public synchronized void resume() {
        if (state != 4) {
            return;
        }
        state = 3;
        for (int i = 0; i < workers.length; i++) {
            // A stopped range needs a new worker; any other worker is still waiting in place and
            // is only resumed.
            if (stopped[i]) {
                stopped[i] = false;
                continueRange(i);
            } else {
                workers[i].resume();
            }
        }
    }

    /** The workers delete the file. */
    public synchronized void cancel() {
        // A completed or failed task is left as it is.
        if (state != 3 && state != 4) {
            return;
        }
        state = 6;
        for (InAppDownloadThread worker : workers) {
            worker.cancel();
        }
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDownloadedLength() {
        return downloadedLength;
    }

    @Override
    public synchronized void onComplete(int index) {
        // Completion counts only when every worker has finished, and never overrides a cancel or a
        // failure.
        if (++completed == workers.length && state != 6 && state != 8) {
            state = 7;
        }
    }

    @Override
    public synchronized void onProgress(int index, int progress, boolean isForceUpdate) {
        // reported counts every byte so a range can resume; downloadedLength, returned by
        // getDownloadedLength(), moves only on forced updates.
        reported[index] += progress;
        if (isForceUpdate) {
            downloadedLength += progress;
        }
    }

    @Override
    public synchronized void onError(int index, String msg) {
        Logger.warn(tag, "worker " + index + " failed: " + msg);
        // The first error fails the whole task. The failing worker is skipped because it is
        // already ending.
        state = 8;
        for (InAppDownloadThread worker : workers) {
            if (worker != workers[index]) {
                worker.cancelByError();
            }
        }
    }

    /**
     * A ranged worker ends its read on a pause, and a whole-file worker, which waits in place
     * while paused, ends when a pass fails while paused. Either is started again by resume(), or
     * at once when resume() came first.
     */
    @Override
    public synchronized void onPause(int index) {
        // In other states, such as cancelled or failed, the worker is not started again.
        if (state == 4) {
            stopped[index] = true;
        } else if (state == 3) {
            continueRange(index);
        }
    }

    /** After a cancel or an error the worker has deleted the file. */
    @Override
    public synchronized void onCancel(int index) {
        Logger.debug(tag, "worker " + index + " cancelled");
    }

    @Override
    public synchronized void onRetry(int index) {
        Logger.debug(tag, "worker " + index + " retries");
    }
}
