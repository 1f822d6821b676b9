/*
 * Keeps a map of audio download states, keyed by source URI, for the current named cache file, and
 * runs downloads and cache-file saves and loads through helper services. Requests go out as
 * Intents to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Their
 * replies come back as local broadcasts to four inner receivers, which are registered in onCreate
 * and update the map, the queue and the foreground notification. The static caches registry passes
 * AudioCacheMap instances by file name between this service and the helpers. The in-flight names,
 * the queued URIs, the download counter and the change and save timestamps are shared by all of
 * these handlers, and onCreate must run before any of them, because it sets broadcastManager.
 */
package com.lorroto.suara.knalpot.motor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheApi method delegates to the field cache and returns false, an empty item or an
 * empty path when cache is null, which it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * This is a process-wide registry of maps by cache file name that outlives any one service
     * instance. It is created on the first putCache, so getCache returns null until then.
     * ConcurrentHashMap lets puts and gets come from different threads without extra locking, but
     * it rejects null keys and values, which is why putCache checks both.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * A null cache removes the entry for the name instead of storing null, and a null or empty
     * name is ignored. A second put under the same name replaces the earlier map.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing has been registered yet, or when
     * no map is stored under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                return caches.get(fileName);
            }
        }
        return null;
    }

    /**
     * Holds the name of the cache file that the field cache belongs to. The empty string means no
     * file has been chosen, and switchTo treats that case specially. Download requests carry this
     * name, and the downloader receiver compares replies against it.
     */
    private String currentFilename = "";
    /**
     * Hold the names of the save and the load now in flight. They stop a second request for the
     * same name and let the receivers match replies to requests. Each one is reset to the empty
     * string when a matching reply arrives, and in onCreate and onDestroy.
     */
    private String savingFilename, loadingFilename;
    /**
     * When a save reply arrives, a non-empty value here starts loadFile for that name and is then
     * cleared. loadFile and the current-file LOADED reply also clear it once that name is loaded.
     */
    private String pendingFilename = "";

    /**
     * Writes the map under currentFilename only when a status change or load came after the last
     * confirmed save. It is called when the download count drops to zero and in onDestroy.
     */
    private void persistIfChanged() {
        if (hasChanged()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Unlike persistIfChanged, this saves whether or not anything changed. startSaving still drops
     * an empty name or a save already running for that name.
     */
    private void saveFile(String filename) {
        startSaving(filename, cache);
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Holds the URIs whose download this service started or saw reported as DOWNLOADING, and which
     * have not finished. The set goes back to null when its last entry is removed, so every reader
     * checks for null first.
     */
    private Set<String> queuedFiles;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Counts the downloads that keep the service in the foreground. It is clamped at zero, so an
     * extra finish reply cannot drive it negative.
     */
    private int activeDownloads;

    private AudioCacheApi.StatusListener statusListener;

    /**
     * hasChanged compares these two times. lastChangeMillis moves on every status change and on
     * each load or merge. lastSavedMillis moves only when AudioCacheSaver confirms the save now in
     * flight. For example, a change at 1000 followed by a confirmed save at 1500 gives no change,
     * and a further change at 1600 gives a change again.
     */
    private long lastChangeMillis;
    private long lastSavedMillis;

    /**
     * Stores the flag notfound_<filename> in the private preferences file AudioCacheService, and
     * loadAndMerge reads it to stop asking the loader for that file again. apply() writes the flag
     * to disk in the background, but the in-memory preferences see it at once. A null or empty
     * name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Registers the map in the static registry before starting AudioCacheSaver, because the Intent
     * carries only the file name and the saver has to find the map under that name. A second
     * request for the name now being saved is dropped until a saver reply clears savingFilename.
     * On Android 8.0 and later, ContextCompat.startForegroundService requires the started service
     * to call startForeground promptly.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, cache);
                intent.putExtra("com.lorroto.suara.knalpot.motor.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * When a map is already registered under the name, that map's callbacks are pointed at this
     * service. If merge is set and the registered map is a different object from cache, the
     * entries of cache are merged into it, and the registered map then becomes cache. In both
     * branches currentFilename is set to the new name.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        // No map is registered yet, so one is registered and filled by a background load. With
        // merge set the map in memory is kept for that, so the LOADED reply for the current file,
        // which calls this method again with merge set, merges its entries into the loaded map;
        // otherwise an empty one is created.
        if (newCache == null) {
            if (!merge || cache == null) {
                cache = new AudioCacheMap(cacheDeleteCallback);
                cache.statusListener = cacheStatusListener;
            }
            putCache(filename, cache);
            loadFile(filename);
        } else {
            // A map taken from the shared registry may carry other callbacks or none. These two
            // lines make its status changes and deletions report through this service's broadcasts
            // and change tracking.
            newCache.deleteCallback = cacheDeleteCallback;
            newCache.statusListener = cacheStatusListener;
            if (merge && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }

        // This is set after cache has been switched, so downloads started afterwards are tagged
        // with the new file name and their replies count as belonging to the current file.
        currentFilename = filename;
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the last confirmed
     * save counts as saved.
     */
    private boolean hasChanged() {
        return lastChangeMillis > lastSavedMillis;
    }

    /**
     * Being a set, it ignores a second add of the same URI, so a URI is queued once no matter how
     * many DOWNLOADING replies arrive.
     */
    private void addQueued(String fileName) {
        if (queuedFiles == null) queuedFiles = new ArraySet<>();
        queuedFiles.add(fileName);
    }

    /**
     * Returns false for a null URI and while no download is queued, when the set itself is null.
     */
    final boolean isQueued(String fileName) {
        return queuedFiles != null && fileName != null && queuedFiles.contains(fileName);
    }

    /**
     * The builder is created once and reused, so the starting notification and every progress
     * update change the same notification. It uses the audio_cache channel, which onCreate
     * registers on Android 8.0 and later. setOnlyAlertOnce keeps repeated progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * These helpers send through LocalBroadcastManager, so only receivers registered in this
     * process get the events. Each one adds CATEGORY_DEFAULT and the extras a listener reads for
     * that event.
     */
    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.lorroto.suara.knalpot.motor.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.lorroto.suara.knalpot.motor.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    final void broadcastDownloaded(String serverPath, String localPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.lorroto.suara.knalpot.motor.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI", serverPath);
        downloadedIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * The name goes into the FILE extra, not FILENAME. Callers pass a URI from the delete paths
     * and null from the downloader error path.
     */
    final void broadcastError(String filename, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.lorroto.suara.knalpot.motor.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.FILE", filename);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastDeleted(String serverPath, String localPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.lorroto.suara.knalpot.motor.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI", serverPath);
        deletedIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Sends the same ERROR action with an empty FILE extra and no ERROR_MESSAGE. It is used when
     * there is no message to pass on, or when a save or load fails.
     */
    final void sendError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.lorroto.suara.knalpot.motor.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Receives delete outcomes from the map and turns them into a DELETED broadcast, or into an
     * ERROR broadcast whose message is unable_to_delete_file formatted with the path.
     */
    private AudioCacheMap.DeleteCallback cacheDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String fromUri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Java runs field initializers in the order they are written. cacheDeleteCallback is declared
     * above this line, so it is already set when this map is built. cacheStatusListener is
     * declared below, so the status listener is attached in onCreate instead. The field is
     * package-private and becomes null in onDestroy.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheDeleteCallback);

    /**
     * Every status change in the current map stamps lastChangeMillis, which later triggers
     * persistIfChanged. It then rebroadcasts the change as STATUS_CHANGE, with the state's enum
     * name and the URI under FILE, and passes it on to statusListener when one is set.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState newState) {
            lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lorroto.suara.knalpot.motor.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lorroto.suara.knalpot.motor.extra.STATUS", newState.name());
            intent.putExtra("com.lorroto.suara.knalpot.motor.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, newState);
            }
        }
    };

    @Override
    public final boolean isTracked(String fromUri) {
        return cache != null && cache.isTracked(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    @NonNull
    @Override
    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @NonNull
    @Override
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) cache.setStatus(fromUri, status);
    }

    @Override
    public final void markDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) cache.setDownloaded(fromUri, downloaded);
    }

    @Override
    public final void setPosition(String fromUri, int progress) {
        if (cache != null) cache.setProgress(fromUri, progress);
    }

    /**
     * Returns true when the URI is already queued, when a cached file still exists, or when a
     * download was started. It returns false when cache is null, when the URI is null or empty, or
     * when CachePrefs.getEnabled() is false. For example, an entry marked cached whose file was
     * deleted from disk skips the shortcut and is downloaded again.
     */
    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(fromUri)) return true;

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite false, a cached entry whose file is still on disk only gets its
            // status set to READY, and ALREADY_IN_CACHE is broadcast with the existing path. No
            // download starts and the counter is not raised.
            if (!overwrite && cache.isCached(fromUri)) {
                String filePath = cache.getFilePath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.lorroto.suara.knalpot.motor.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI", fromUri);
                    intent.putExtra("com.lorroto.suara.knalpot.motor.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (CachePrefs.getEnabled()) {
                // Raised only for a download that is started. It is lowered only by a DOWNLOADED,
                // CANCELLED or ERROR reply for a URI that is queued or tagged with the current
                // cache file. The service leaves the foreground when the count reaches zero.
                ++activeDownloads;

                // Each download started calls startForeground with the same id, so the one ongoing
                // notification is refreshed rather than added again.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                startForeground(R.id.audio_download_notification, notification);

                // The status is set to QUEUED before the request goes out, and the entry's path is
                // set to the temporary path. TO_PATH is read back through getFilePath, so the
                // downloader writes to the path the map now holds. mkdirs makes sure the cache
                // directory exists first.
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                String filePath = cache.getTempPath(fromUri);
                cache.setPath(fromUri, filePath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.AUTOPLAY", autoplay);

                // The downloader receiver reads this name back from the downloader's replies. It
                // uses it to decide whether to update the in-memory map or hand the result to
                // AudioCacheUpdater for another cache file.
                downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader is always told not to overwrite. The overwrite argument here only
                // decides whether the cache-hit shortcut above is taken.
                downloadIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.OVERWRITE", false);

                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.lorroto.suara.knalpot.motor.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);

                startService(downloadIntent);
                // The URI is queued only after startService, and only on this started path. That
                // keeps it paired with the one increment of activeDownloads made above.
                addQueued(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a CANCEL request only while the entry is QUEUED or DOWNLOADING. The status change, the
     * removal from the queue and the counter decrement all wait for the CANCELLED reply.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getState(fromUri);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {

                Context context = getApplicationContext();
                Intent intent = new Intent(
                        "com.lorroto.suara.knalpot.motor.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
                intent.putExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI", fromUri);
                intent.putExtra("com.lorroto.suara.knalpot.motor.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lorroto.suara.knalpot.motor.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Starts a download without overwrite or autoplay, through the same checks and queueing as
     * startDownload.
     */
    @Override
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true for any URI the map reports as cached while caching is enabled, even when the
     * path is empty and nothing is done, or when the deletion finishes later on a FileDeleteTask.
     * When the file is already missing from disk, the entry is marked not downloaded and READY at
     * once, and no DELETED broadcast is sent.
     */
    @Override
    public final boolean deleteFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && CachePrefs.getEnabled()) {

            if (cache.isCached(fromUri)) {
                final String filePath = cache.getFilePath(fromUri);

                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file != null && file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                // A successful delete leaves the entry tracked with status READY
                                // but not downloaded, so a later startDownload fetches the file
                                // again.
                                if (success) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastError(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        task.execute(filePath);
                    } else {
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }


    /**
     * A request for the name already loading is dropped until a loader reply clears
     * loadingFilename. Loading the pending name also clears pendingFilename, so a save reply does
     * not start the same load a second time.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lorroto.suara.knalpot.motor.extra.FILENAME", fileName);
                loadingFilename = fileName;
                startService(intent);
                if (fileName.equals(pendingFilename)) pendingFilename = "";
            }
        }
    }

    /**
     * Each downloader reply is acted on only if it is tagged with currentFilename or its URI is
     * tracked in the current map. The one exception is the hand-off of a DOWNLOADED reply for
     * another cache file. The action checks are independent ifs, so a reply matches at most one of
     * them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = filename != null && filename.equals(currentFilename);
            if ("com.lorroto.suara.knalpot.motor.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 ) {
                    if (isCurrentFile || cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // A download reported as running is queued even if this service did not
                        // start it, but activeDownloads is not raised for it.
                        addQueued(fromUri);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.lorroto.suara.knalpot.motor.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.lorroto.suara.knalpot.motor.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrentFile || cache.isTracked(fromUri)) {

                        String toPath = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.TO_PATH");
                        // The entry is marked downloaded before the DOWNLOADED status is set, so a
                        // listener reacting to the status change sees the file as present.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.lorroto.suara.knalpot.motor.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorroto.suara.knalpot.motor.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, so a stale autoplay
                                    // target does not stop the rest of this handling.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This is computed before the URI leaves the queue, because isQueued would
                        // return false once it is removed.
                        boolean isActiveFile = isCurrentFile || isQueued(fromUri);

                        if (queuedFiles != null) {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Only an active download lowers the count. When the count reaches zero it
                        // is clamped, the map is saved if it changed, and stopForeground(true)
                        // takes down the progress notification along with the foreground state.
                        if (isActiveFile) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs for every reply tagged with another file name, even when the URI
                    // is also tracked here and the map above was already updated. The later
                    // AudioCacheUpdater SAVED reply then broadcasts DOWNLOADED again.
                    if (!isCurrentFile) {
                        // Let AudioCacheUpdater record the download in the cache file it belongs to.
                        String toPath = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Context appContext = getApplicationContext();
                            Intent updaterIntent = new Intent(
                                    "com.lorroto.suara.knalpot.motor.AudioCacheUpdater.action.SET_DOWNLOADED", null, appContext,
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras from the downloader's reply are copied into the
                                // request, so AUTOPLAY and AUTOPLAY_INTENT travel with it. The
                                // updater receiver reads both from the updater's SAVED reply.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Progress does not change the map. It only updates the ongoing notification with the
            // destination file name and a determinate progress bar built from the byte counts,
            // which default to 0 when the extras are absent.
            if ("com.lorroto.suara.knalpot.motor.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 ) {

                    if (isCurrentFile || cache.isTracked(fromUri)) {

                        long current = intent.getLongExtra("com.lorroto.suara.knalpot.motor.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.lorroto.suara.knalpot.motor.extra.TOTAL_BYTES", 0);

                        // Show only the file name of the destination path.
                        String destination = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.TO_PATH");
                        String contentText = "";
                        if (destination != null) {
                            contentText = destination;
                            // A backslash is looked for only when the path has no '/'. For
                            // example, /sdcard/cache/abc.tmp shows as abc.tmp, and a path with
                            // neither separator is shown whole.
                            int lastPathSeparator = contentText.lastIndexOf('/');
                            if (lastPathSeparator < 0)
                                lastPathSeparator = contentText.lastIndexOf('\\');
                            if (lastPathSeparator >= 0) {
                                contentText = contentText.substring(lastPathSeparator + 1);
                            }
                        }
                        Notification progressUpdate = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress((int) total, (int) current, false)
                                .build();
                        // Using the same id as startForeground replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, progressUpdate);
                    }
                }
            }
            // A cancelled download is marked CANCELLED and the count is lowered only for an active
            // download. No cancellation broadcast is sent from here, and listeners learn of it
            // through STATUS_CHANGE.
            if ("com.lorroto.suara.knalpot.motor.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrentFile || cache.isTracked(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean isActiveFile = isCurrentFile || isQueued(fromUri);

                        if (isActiveFile) {
                            if (queuedFiles != null) {
                                queuedFiles.remove(fromUri);
                                if (queuedFiles.isEmpty()) {
                                    queuedFiles = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.lorroto.suara.knalpot.motor.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // The downloader's message is broadcast with a null FILE extra.
                            // Without a message, the generic empty-file error is sent instead.
                            broadcastError(null, message);
                        } else {
                            sendError();
                        }

                        boolean isActiveFile = isCurrentFile || isQueued(fromUri);
                        if (isActiveFile) {
                            if (queuedFiles != null) {
                                queuedFiles.remove(fromUri);
                                if (queuedFiles.isEmpty()) {
                                    queuedFiles = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only replies for the name in savingFilename are handled. Each of the three outcomes clears
     * savingFilename, so the same name can be saved again, and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorroto.suara.knalpot.motor.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save is stamped with the time the reply arrives, not the time of the
                    // request, and hasChanged measures later changes against this stamp.
                    lastSavedMillis = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lorroto.suara.knalpot.motor.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.lorroto.suara.knalpot.motor.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.lorroto.suara.knalpot.motor.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.lorroto.suara.knalpot.motor.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two modes, chosen by the MERGE_AND_DELETE flag that loadAndMerge sets. Without
     * it, only a load of the current file is acted on.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorroto.suara.knalpot.motor.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.lorroto.suara.knalpot.motor.extra.MERGE_AND_DELETE", false);
                    // In merge mode, another cache file's map absorbs the current entries. It
                    // becomes the current map under currentFilename, and the other file is then
                    // removed from disk, from the registry and from future merge requests.
                    if (merge) {
                        boolean merged = false;
                        // A merge reply for the current file itself is ignored, so the current
                        // file is never deleted by this path.
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentFilename)) {
                            AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null) {

                                // Take over the loaded cache, merged with the current one, and drop its file.
                                if (loadedCache != null) {
                                    loadedCache.deleteCallback = cacheDeleteCallback;
                                    loadedCache.statusListener = cacheStatusListener;
                                    if (loadedCache != cache && cache != null) {
                                        loadedCache.mergeFrom(cache);
                                    }
                                    cache = loadedCache;
                                    putCache(currentFilename, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The result of the deletion is ignored.
                                File file = getFileStreamPath(filename);
                                final String path= file.getAbsolutePath();
                                if (file != null && file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {}
                                    });
                                    task.execute(path);
                                }

                                // The notfound flag stops loadAndMerge from requesting this file
                                // again, and the file's map is dropped from the registry because
                                // it now lives under currentFilename.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping the change means the next persistIfChanged writes the
                            // merged map under the current name.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFilename)) {
                        // Merging here folds entries recorded while the load was running into the
                        // loaded map. Non-merge LOADED replies for other names fall through and
                        // are ignored.
                        selectCache(filename, true);

                        if (filename.equals(pendingFilename)) pendingFilename = "";
                        lastChangeMillis = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            }

            // A cancel or failure clears loadingFilename only when the name matches the load in
            // flight, so a stale reply cannot free a newer load.
            if ("com.lorroto.suara.knalpot.motor.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }

            if ("com.lorroto.suara.knalpot.motor.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.lorroto.suara.knalpot.motor.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is only flagged, so loadAndMerge skips it
                // from then on. No error broadcast is sent, and loadingFilename is not touched,
                // because merge loads never set it.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }
            if ("com.lorroto.suara.knalpot.motor.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.lorroto.suara.knalpot.motor.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped quietly. It is not flagged, so a later
                // loadAndMerge tries the same file again.
                if (merge) return;

                if (filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Replies from AudioCacheUpdater carry the URI under KEY and the path under PATH. Only a SAVED
     * reply is broadcast. All three outcomes lower the count when the URI is still queued.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorroto.suara.knalpot.motor.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {

                    String toPath = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.lorroto.suara.knalpot.motor.extra.AUTOPLAY", false);
                    // Autoplay fires here for downloads that were handed to the updater, once
                    // their cache file has recorded the result.
                    if (autoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorroto.suara.knalpot.motor.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    boolean isActiveFile = isQueued(fromUri);

                    if (isActiveFile) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        // DOWNLOADED is broadcast in both branches. The queued branch also
                        // releases the foreground state when this was the last active download.
                        broadcastDownloaded(fromUri, toPath);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            // A cancelled or failed update only removes the URI from the queue and lowers the
            // count. No broadcast is sent.
            if ("com.lorroto.suara.knalpot.motor.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {

                    if (isQueued(fromUri)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.lorroto.suara.knalpot.motor.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isQueued(fromUri)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * broadcastManager is set first, because every broadcast and receiver registration below needs
     * it, and the notification manager is fetched before the channel is created. Each receiver is
     * registered only if its field is null, so a second onCreate does not register it twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel uses low importance, is hidden on the lock screen, and has no badge, lights
        // or vibration, so progress updates stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }


        {
            // A null map or the shared EMPTY map is replaced with a fresh one, because EMPTY is
            // shared and must not take this service's listener. The status listener is attached
            // here because cacheStatusListener is declared after cache.
            if (cache == null || cache == AudioCacheMap.EMPTY) {
                cache = new AudioCacheMap(cacheDeleteCallback);
            }
            cache.statusListener = cacheStatusListener;
        }

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.lorroto.suara.knalpot.motor.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lorroto.suara.knalpot.motor.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lorroto.suara.knalpot.motor.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lorroto.suara.knalpot.motor.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lorroto.suara.knalpot.motor.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.lorroto.suara.knalpot.motor.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lorroto.suara.knalpot.motor.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lorroto.suara.knalpot.motor.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Registering the saver and loader receivers also resets their in-flight names, so
                // replies meant for an earlier instance are not matched.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.lorroto.suara.knalpot.motor.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lorroto.suara.knalpot.motor.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lorroto.suara.knalpot.motor.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lorroto.suara.knalpot.motor.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.lorroto.suara.knalpot.motor.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lorroto.suara.knalpot.motor.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lorroto.suara.knalpot.motor.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The receivers are unregistered before cache is set to null, because their handlers call
     * methods on cache. The pending save is started while cache still exists. Its map stays in the
     * static registry after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        persistIfChanged();

        // The callbacks are detached so the map no longer reports to this destroyed service, in
        // case something else still holds the map through the registry.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * This field is package-private and null until onCreate runs.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each bind returns a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when a client binds again after
     * every client has unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the Intent action, and START and SET_ITEM do nothing. SAVE_CACHE and
     * LOAD_CACHE fall back to currentFilename when no name is given. START_NOT_STICKY means the
     * system does not recreate the service after killing it unless start requests are still
     * pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lorroto.suara.knalpot.motor.AudioCache.action.START")) {
        }
        if (action.equals("com.lorroto.suara.knalpot.motor.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // confirmed save. An empty name that has no current file to fall back on is dropped
            // inside startSaving.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lorroto.suara.knalpot.motor.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveFile(filename);
            }
        }

        if (action.equals("com.lorroto.suara.knalpot.motor.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        }

        if (action.equals("com.lorroto.suara.knalpot.motor.AudioCache.action.SET_ITEM")) {
        }

        if (action.equals("com.lorroto.suara.knalpot.motor.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lorroto.suara.knalpot.motor.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lorroto.suara.knalpot.motor.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorroto.suara.knalpot.motor.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }

        if (action.equals("com.lorroto.suara.knalpot.motor.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.lorroto.suara.knalpot.motor.extra.FROM_URI");
            deleteFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Switching to the current name does nothing. With no current name yet, the new file's map is
     * adopted with merge, which keeps entries recorded before any file was chosen. Otherwise the
     * current map is registered and saved under its old name, and then the new one is selected
     * without merge. For example, from a to b: a is saved, and b's map is adopted or loaded.
     * filename must not be null.
     */
    public final void switchTo(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                putCache(currentFilename, cache);
                saveFile(currentFilename);
            }
            selectCache(filename, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file so the LOADED merge branch can fold it into
     * the current one and delete it. The request is skipped when the file is flagged as not found
     * or is the current file. loadingFilename is not used, so merge loads never block an ordinary
     * load.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean fileNotFound = false;
            if (filename != null && filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null)
                    fileNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!fileNotFound) {
                if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.lorroto.suara.knalpot.motor.extra.FILENAME", filename);
                    intent.putExtra("com.lorroto.suara.knalpot.motor.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }
}
