/*
 * Supplies contact pictures as local files, keyed by card code, and downloads them on background
 * threads when no fresh copy is cached. getImage either answers at once from the cache directory
 * or starts a download thread, and it queues the request once 20 downloads are running. Each
 * thread reports back through a Handler made for its request. That handler lowers the running
 * count, starts the next queued request and, on success only, passes the file Uri to the caller's
 * callback. threadCounter and requestQueue are shared between getImage and these handlers.
 */
package ch.fenrezo.sef.cache;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import ch.fenrezo.sef.SEFApplication;
import ch.fenrezo.sef.rest.HttpClientUtils;
import ch.fenrezo.sef.rest.ServiceLocator;
import ch.fenrezo.sef.util.SefLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.util.EntityUtils;

public class ImageCache {

    public static final int MAX_NUMBER_OF_THREADS = 20;
    /**
     * This is 21,600,000 ms, and the int product fits before it widens to long. A file modified 5
     * hours ago is reused, while one modified 7 hours ago is downloaded again.
     */
    private static final long CACHE_DURATION_IN_MS = 6 * 60 * 60 * 1000;   // 6 hours
    private static final int MESSAGE_ERROR = 0;
    private static final int MESSAGE_SUCCESS = 1;
    private static final String TAG = ImageCache.class.getSimpleName();
    private static ImageCache instance;
    private HttpClient httpClient;
    /**
     * Counts downloads started but not yet reported back to their handler; it stays at or below
     * MAX_NUMBER_OF_THREADS.
     */
    private int threadCounter = 0;
    /**
     * Holds requests waiting for a free download slot, served first in, first out.
     */
    private Queue<RequestInfo> requestQueue = new LinkedList<>();
    private File cacheDir = SEFApplication.getInstance().getCacheDir();

    private ImageCache() {
        // One client serves every download thread and is created with the same limit as the thread
        // count.
        this.httpClient = HttpClientUtils.createHttpClient(SEFApplication.getInstance(), MAX_NUMBER_OF_THREADS);
    }

    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /**
     * A stale or missing file leads to a download that overwrites the file in place. A failed
     * download never calls back, so the callback gets nothing for that request.
     */
    public void getImage(long cardcode, ImageCacheCallback callback) {
        File file = getFile(cardcode);
        if (file.exists() && (System.currentTimeMillis() - file.lastModified() < CACHE_DURATION_IN_MS)) {
            callback.setImageFile(Uri.fromFile(file));
        } else {
            if (threadCounter < MAX_NUMBER_OF_THREADS) {
                // The handler is bound to the calling thread's looper, so the caller must be a
                // thread with a looper, such as the main thread, and replies are handled there.
                final Handler handler = createHandler(cardcode, callback);

                threadCounter++;
                SefLog.info(TAG, "threads " + threadCounter);

                runRequest(handler, cardcode, file);
            } else {
                // Queued requests are started later, straight from a handler, without another
                // freshness check.
                requestQueue.add(new RequestInfo(cardcode, callback));
            }
        }
    }

    private Handler createHandler(final long cardcode, final ImageCacheCallback callback) {

        return new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Freeing this slot and then taking one for a queued request below leaves the
                // count unchanged while the queue drains.
                threadCounter--;
                SefLog.info(TAG, "threads " + threadCounter);
                File file = getFile(cardcode);

                // Only one queued request is started per finished download, matching the single
                // slot just freed.
                if (!requestQueue.isEmpty()) {
                    RequestInfo requestInfo = requestQueue.poll();

                    Handler newHandler = createHandler(requestInfo.cardcode, requestInfo.callback);

                    threadCounter++;
                    SefLog.info(TAG, "threads " + threadCounter);

                    runRequest(newHandler, requestInfo.cardcode, getFile(requestInfo.cardcode));
                }

                if (msg.what == MESSAGE_SUCCESS) {
                    try {
                        // Exceptions from the caller's callback are swallowed so they cannot
                        // disturb the handler.
                        callback.setImageFile(Uri.fromFile(file));
                    } catch (Exception e) {
                    }
                }

                // Returning false lets the Handler's own handleMessage run as well, and that
                // method does nothing here.
                return false;
            }
        });
    }

    private File getFile(long cardcode) {
        return new File(cacheDir, String.valueOf(cardcode));
    }

    private void runRequest(final Handler handler, final long cardcode, final File file) {
        new Thread(new Runnable() {
            public void run() {
                // This starts as an error so that an exception during the download is reported as
                // MESSAGE_ERROR.
                boolean error = true;
                try {
                    error = !getImageFromServer(file, cardcode);
                } catch (Exception e) {
                }
                // Exactly one message is sent per thread, which keeps threadCounter balanced.
                handler.sendEmptyMessage(error ? MESSAGE_ERROR : MESSAGE_SUCCESS);
            }
        }).start();
    }

    private boolean getImageFromServer(File file, long cardcode) throws ClientProtocolException, IOException {
        boolean success = false;

        String url = new ServiceLocator().getSefContactPicture(cardcode);

        HttpGet httpGet = new HttpGet(url);

        // Adds a Basic Authorization header built from the stored credentials; false marks it as a
        // server header rather than a proxy header.
        httpGet.addHeader(BasicScheme.authenticate(HttpClientUtils.getCredentials(SEFApplication.getInstance()),
                "UTF-8", false));

        HttpResponse response = httpClient.execute(httpGet);

        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            SefLog.info(TAG, "ok for: " + cardcode);
            // The whole image is read into memory before the file is opened, so a failed read
            // leaves the existing cached file untouched.
            byte[] imageContent = EntityUtils.toByteArray(response.getEntity());

            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            try {
                bos.write(imageContent);
                bos.flush();
            } catch (IOException e) {
                // A partly written file is removed so it is not later served as a fresh cache hit.
                file.delete();
                throw e;
            } finally {
                bos.close();
            }

            success = true;
        } else {
            if (response.getEntity() != null) {
                // Closing the unused body lets the client release the connection.
                response.getEntity().getContent().close();
            }
        }
        return success;
    }

    public interface ImageCacheCallback {
        void setImageFile(Uri uri);
    }

    private class RequestInfo {
        private long cardcode;
        private ImageCacheCallback callback;

        private RequestInfo(long cardcode, ImageCacheCallback callback) {
            this.cardcode = cardcode;
            this.callback = callback;
        }
    }
}
