/*
 * Requests come in through onStartCommand on the main thread and wait their turn on a single
 * worker thread, which runs download for each. The two uri sets, runningUri and connection are
 * shared between the two threads: the worker writes them and a cancel command reads them. A uri
 * goes into requested before its download is queued and leaves it just before its final broadcast.
 * Once requested is empty, the service stops itself.
 */
package com.lorroto.suara.knalpot.motor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads extra.FROM_URI to extra.TO_PATH over HTTP, one request after another on a background
 * thread. Each request is answered with DOWNLOADING and PROGRESS, then exactly one of DOWNLOADED,
 * CANCELLED or ERROR, all carrying the request's extras. action.CANCEL stops the request for its
 * extra.FROM_URI, whether it runs or still waits; a file not fully downloaded is deleted.
 */
public class FileDownloader extends Service {

    /**
     * With one thread, downloads run one at a time in the order their start commands arrived, so
     * runningUri and connection only ever describe a single download.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Uris of the requests that run or wait, and those of them to cancel.
    private final Set<String> requested = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private volatile String runningUri;
    private volatile HttpURLConnection connection;
    /**
     * The newest start id, so stopSelf in download stops the service only if no later command has
     * come in since.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        String fromUri = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI");
        if ("com.lorroto.suara.knalpot.motor.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel for a uri that is neither running nor waiting does nothing, apart from
            // stopping an idle service.
            if (requested.contains(fromUri)) {
                cancelled.add(fromUri);
                // Closing the connection ends a read that waits on the network.
                HttpURLConnection running = connection;
                if (running != null && fromUri.equals(runningUri)) running.disconnect();
            } else if (requested.isEmpty()) {
                stopSelf(startId);
            }
        } else {
            // The uri is added before the task is queued, so a cancel that arrives while the task
            // still waits is recognised.
            requested.add(fromUri);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                }
            });
        }
        // A killed service is not restarted, and any downloads still waiting are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI");
        File file = new File(request.getStringExtra("com.lorroto.suara.knalpot.motor.extra.TO_PATH"));
        // Starts as CANCELLED, so a request cancelled while it waited ends with CANCELLED and
        // never touches the network.
        String result = "CANCELLED";
        String message = null;
        runningUri = fromUri;
        try {
            if (!cancelled.contains(fromUri)) {
                send(reply("DOWNLOADING", request));
                HttpURLConnection http = (HttpURLConnection) new URL(fromUri).openConnection();
                connection = http;
                http.setRequestProperty("Accept", request.getStringExtra("com.lorroto.suara.knalpot.motor.extra.ACCEPT_HEADER"));
                int code = http.getResponseCode();
                // For example, a 404 response becomes the error message "HTTP 404 Not Found".
                if (code / 100 != 2) throw new IOException("HTTP " + code + " " + http.getResponseMessage());
                String type = http.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra("com.lorroto.suara.knalpot.motor.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared, lower-cased; "Audio/MPEG; charset=x" is checked
                // as "audio/mpeg".
                if (type != null && refused != null
                        && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // This is -1 when the server sends no length, so TOTAL_BYTES can be -1.
                long total = http.getContentLength();
                long current = 0;
                // Starting from 0 means the first chunk always sends a progress reply.
                long lastProgress = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    // The cancel flag is checked before each read, so a cancel stops the copy
                    // after at most one more buffer.
                    for (int n; !cancelled.contains(fromUri) && (n = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, n);
                        current += n;
                        // At most two progress replies a second.
                        if (System.currentTimeMillis() - lastProgress >= 500) {
                            lastProgress = System.currentTimeMillis();
                            send(progress(request, current, total));
                        }
                    }
                }
                if (!cancelled.contains(fromUri)) {
                    // A last progress reply with the full count, since the final chunk may have
                    // fallen inside the 500 ms throttle.
                    send(progress(request, current, total));
                    result = "DOWNLOADED";
                }
            }
        } catch (Exception e) {
            // A cancel that disconnects the connection makes the read throw; the result then stays
            // CANCELLED instead of becoming ERROR.
            if (!cancelled.contains(fromUri)) {
                result = "ERROR";
                message = e.getMessage();
            }
        } finally {
            // Cleared before disconnecting, so a later cancel finds no connection to close.
            HttpURLConnection http = connection;
            connection = null;
            runningUri = null;
            if (http != null) http.disconnect();
        }
        // Whatever sits at TO_PATH is deleted unless the download completed.
        if (!"DOWNLOADED".equals(result)) file.delete();
        cancelled.remove(fromUri);
        // Both sets are cleared before the final broadcast, so the same uri can be requested again
        // straight away.
        requested.remove(fromUri);
        send(reply(result, request).putExtra("com.lorroto.suara.knalpot.motor.extra.ERROR_MESSAGE", message));
        if (requested.isEmpty()) stopSelf(lastStartId);
    }

    private static Intent reply(String event, Intent request) {
        // Each event name is this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
        // ERROR.
        return AudioCacheSaver.reply("com.lorroto.suara.knalpot.motor.FileDownloader.broadcast." + event, request);
    }

    private static Intent progress(Intent request, long current, long total) {
        return reply("PROGRESS", request)
                .putExtra("com.lorroto.suara.knalpot.motor.extra.PROGRESS_BYTES", current)
                .putExtra("com.lorroto.suara.knalpot.motor.extra.TOTAL_BYTES", total);
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
