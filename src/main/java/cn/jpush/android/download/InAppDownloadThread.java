/*
 * Downloads one byte range, or the whole body, of a download task over HTTP into a local file, and
 * reports the outcome to a Listener tagged with this part's index. execute runs on a worker
 * thread: it opens a GET connection, seeks a RandomAccessFile to the current write offset and
 * copies the response in 10 KB chunks. Other threads call pause, resume, cancel and cancelByError,
 * which set volatile flags that the copy loop checks after each read. A failed attempt is retried
 * up to five times, five seconds apart; ranged downloads resume from the last written offset.
 */
package cn.jpush.android.download;

import cn.jpush.android.helper.IoUtils;
import cn.jpush.android.helper.NamedTask;
import cn.jpush.android.logger.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class InAppDownloadThread extends NamedTask {
    private static final String tag = "InAppDownloadThread";
    private String url;
    private String filePath;
    private String name;

    /**
     * Passed back in every Listener callback so the owner can tell which part reported.
     */
    private int index;

    /**
     * Written by the control methods on caller threads and read by execute; volatile makes each
     * change visible to the copy loop.
     */
    private volatile boolean paused;
    private volatile boolean cancelled;
    private volatile boolean errored;

    /**
     * The Range header sends rangeEnd as the inclusive last byte, so this part covers rangeStart
     * through rangeEnd.
     */
    private int rangeStart;
    private int rangeEnd;
    /**
     * Ranges are used only when the task enables them and the server supports them; otherwise each
     * attempt fetches the whole body from offset 0.
     */
    private boolean useRange;

    private Listener listener;
    /**
     * Assigned when execute starts; until then cancel and cancelByError skip the interrupt.
     */
    private volatile Thread thread;

    /**
     * 3: 下载中, 4: 暂停, 6: 取消, 7: 完成, 8: 失败
     */
    private int state;

    public InAppDownloadThread(DownloadTask task,
                               int index,
                               int rangeStart,
                               int rangeEnd,
                               Listener listener) {
        this.taskName = tag;
        this.url = task.url;
        this.index = index;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.name = task.getName();
        this.filePath = task.getFilePath();
        this.listener = listener;
        this.useRange = task.rangeEnabled && task.rangeSupported;
    }

    @Override
    public void execute() {
        thread = Thread.currentThread();
        // Counts retries after the first attempt, so up to six attempts run in total.
        int maxRetry = 5;
        int curRetry = 0;
        // 当前写入位置
        int curLen = useRange ? rangeStart : 0;
        // 上一次失败前已下载的长度
        int loadLen = 0;

        while (true) {
            try {
                // Each pass of the loop is one attempt, with a new connection and file handle.
                File downloadApkFile = new File(filePath);
                this.state = 3;

                HttpURLConnection conn = null;
                RandomAccessFile threadFile = null;
                InputStream inputStream = null;
                try {
                    Logger.debug(tag, "start downloadUrl: " + url);
                    URL resUrl = new URL(url);
                    conn = (HttpURLConnection) resUrl.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Charset", "UTF-8");
                    // Asking for uncompressed content keeps the received bytes aligned with the
                    // file offsets they are written to.
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    int startPos = 0;
                    if (useRange) {
                        // Example: for a part covering 0-1023 that failed after writing 500 bytes,
                        // curLen is 500, so the retry requests bytes=500-1023 and writes from
                        // offset 500.
                        conn.setRequestProperty("Range", "bytes=" + curLen + "-" + rangeEnd);
                        Logger.verbose(tag, "use range download, startPos: " + curLen + ", endPos: " + rangeEnd);
                        startPos = curLen;
                    }
                    conn.connect();

                    // Opened in "rwd" mode, so each write reaches the storage device before the
                    // call returns; every attempt seeks to its own start offset.
                    threadFile = new RandomAccessFile(downloadApkFile, "rwd");
                    threadFile.seek(startPos);
                    int code = conn.getResponseCode();
                    // A 206 response is a partial body for the requested range; a pause here makes
                    // this thread return with state 4.
                    if (code == HttpURLConnection.HTTP_PARTIAL) {
                        byte[] buf = new byte[10 * 1024];
                        inputStream = conn.getInputStream();
                        for (int len; (len = inputStream.read(buf)) != -1; ) {
                            if (paused || cancelled || errored) {
                                Logger.warn(tag, "user interrupt apk download task");
                                // A pause keeps the partial file; a cancel or error deletes the
                                // whole file.
                                if (!paused && downloadApkFile.exists()) {
                                    downloadApkFile.delete();
                                }
                                if (paused) {
                                    this.state = 4;
                                    if (listener != null) {
                                        listener.onPause(index);
                                    }
                                } else if (listener != null) {
                                    listener.onCancel(index);
                                }
                                return;
                            }
                            threadFile.write(buf, 0, len);

                            curLen += len;
                            if (listener != null) {
                                // On the ranged path every chunk is reported as forced progress.
                                listener.onProgress(index, len, true);
                            }
                        }
                    } else if (code == HttpURLConnection.HTTP_OK) {
                        byte[] buf = new byte[10 * 1024];
                        inputStream = conn.getInputStream();
                        for (int len; (len = inputStream.read(buf)) != -1; ) {
                            if (cancelled || errored) {
                                Logger.warn(tag, "user interrupt apk download task");
                                if (downloadApkFile.exists()) {
                                    downloadApkFile.delete();
                                }
                                if (listener != null) {
                                    listener.onCancel(index);
                                }
                                return;
                            }
                            threadFile.write(buf, 0, len);

                            curLen += len;

                            // 重试时，超过上一次已下载的长度后才算新的进度
                            boolean isForceUpdate = curRetry <= 0 || curLen >= loadLen;
                            if (listener != null) {
                                listener.onProgress(index, len, isForceUpdate);
                            }

                            /** 暂停当前下载线程*/
                            while (paused) {
                                this.state = 4;
                                try {
                                    Thread.sleep(30);
                                    if (cancelled || errored) {
                                        break;
                                    }
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    } else {
                        // Any status other than 200 or 206 ends the download at once, without a
                        // retry.
                        Logger.warn(tag, "download with server error, code: " + code);
                        this.state = 8;
                        if (listener != null) {
                            listener.onError(index, "server error:" + code);
                        }
                        return;
                    }

                    // Reached when the body ends, or when the pause wait above is left while still
                    // paused.
                    if (paused) {
                        Logger.debug(tag, "download thread -> pause");
                        this.state = 4;
                        if (listener != null) {
                            listener.onPause(index);
                        }
                    } else if (cancelled) {
                        Logger.debug(tag, "download thread -> cancel");
                        this.state = 6;
                        if (listener != null) {
                            listener.onCancel(index);
                        }
                        return;
                    } else if (errored) {
                        Logger.debug(tag, "download thread -> error");
                        this.state = 8;
                        if (listener != null) {
                            listener.onError(index, "cancel manually by error");
                        }
                        return;
                    } else {
                        Logger.debug(tag, "download thread -> completed");
                        this.state = 7;
                        if (listener != null) {
                            listener.onComplete(index);
                        }
                        return;
                    }
                } catch (Throwable e) {
                    Logger.warn(tag, "download apk, url: " + url + " failed, " + e.getMessage());
                    if (!useRange && downloadApkFile.exists()) {
                        downloadApkFile.delete();
                        loadLen = curLen;
                        curLen = 0;
                    }
                    // A pause or cancel ends the thread here; any other failure falls through to
                    // the retry logic below.
                    if (paused) {
                        Logger.warn(tag, "user pause download task");
                        this.state = 4;
                        if (listener != null) {
                            listener.onPause(index);
                        }
                        return;
                    } else if (cancelled) {
                        Logger.warn(tag, "user cancel download task");
                        this.state = 6;
                        if (listener != null) {
                            listener.onCancel(index);
                        }
                        return;
                    }
                } finally {
                    // Runs on every exit from the attempt, including the early returns, so the
                    // connection and both streams are released.
                    if (conn != null) {
                        conn.disconnect();
                    }
                    if (inputStream != null) {
                        IoUtils.close(inputStream);
                    }
                    if (threadFile != null) {
                        IoUtils.close(threadFile);
                    }
                }
            } catch (Exception e) {
                // Handles failures that escape the inner block, such as errors from the cleanup in
                // finally, so the retry logic still runs.
                Logger.debug(tag, "http client execute error:" + e.getMessage());
            } catch (AssertionError e) { //避免http close偶现异常导致崩溃
                Logger.error(tag, "Catch AssertionError to avoid http close crash - " + e.toString());
            }

            // curRetry values 0 through 4 lead to a wait and a new attempt; the sixth failure
            // reports onError and leaves the loop.
            if (curRetry < maxRetry) {
                curRetry++;

                try {
                    // An interrupt during this wait is ignored, and onRetry still fires.
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                }
                if (listener != null) {
                    listener.onRetry(index);
                }
            } else {
                Logger.warn(tag, "try times: " + curRetry + " download apk failed.");
                this.state = 8;
                if (listener != null) {
                    listener.onError(index, "try " + curRetry + " times steal failed");
                }
                break;
            }
        }
    }

    /**
     * On the 206 path this ends the thread after the current chunk; on the 200 path it blocks the
     * copy loop until resume.
     */
    public void pause() {
        Logger.debug(tag, "[pause], index: " + index);
        paused = true;
    }

    /**
     * Only clears the flag, which releases a blocked 200-path loop; a thread that already returned
     * after a 206 pause is not restarted.
     */
    public void resume() {
        Logger.debug(tag, "[resume], index: " + index);
        paused = false;
    }

    /**
     * The interrupt wakes sleeps and may break a blocked read, and the flag makes the loop stop
     * and delete the file.
     */
    public void cancel() {
        Logger.debug(tag, "[cancel], index: " + index);
        cancelled = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * State 3 is set at the start of every attempt, so this is also true while waiting between
     * retries.
     */
    public boolean isDownloading() {
        return state == 3;
    }

    public boolean isPaused() {
        return state == 4;
    }

    /**
     * Inside the read loop the error flag is reported through onCancel; only when it is noticed
     * after the loop is onError sent.
     */
    public void cancelByError() {
        Logger.debug(tag, "[cancelByError], index: " + index);
        errored = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Every callback is invoked on the download thread.
     */
    interface Listener {
        void onComplete(int index);

        /**
         * progress is the byte count of the chunk just written, not a running total.
         */
        void onProgress(int index, int progress, boolean isForceUpdate);

        void onError(int index, String msg);

        void onPause(int index);

        void onCancel(int index);

        void onRetry(int index);
    }
}
