/*
 * Caches one image per scene as a PNG file in app-private storage and indexes those files as Alert
 * records, saved as JSON in a file named by TAG. cachedImages holds every user's entries, and
 * sceneImages holds the same objects filtered to the user last given to setFilter, so a field
 * change made through either list shows in both. Every change rewrites the whole index through
 * persist. Building the singleton loads the index and purges stale entries. Image files are
 * written on a background thread and then announced by a local broadcast.
 */
package com.prisafen.lightlogic.cache;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prisafen.lightlogic.AppDelegate;
import com.prisafen.lightlogic.api.WebServiceHelper;
import com.prisafen.lightlogic.json.DateUtil;
import com.prisafen.lightlogic.model.Alert;
import com.prisafen.lightlogic.model.Load;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class SceneImageHelper {

    private static String TAG = "SceneImageHelper";

    /**
     * This per-user view stays null until setFilter runs, so setFilter must be called before any
     * method that looks up an entry.
     */
    private List<Alert> sceneImages;
    private List<Alert> cachedImages;
    /**
     * User name recorded as the source of each new entry.
     */
    private String filter;

    private static SceneImageHelper instance;

    private SceneImageHelper() {
        load();
    }

    public static SceneImageHelper getInstance() {
        if (instance == null) {
            instance = new SceneImageHelper();
        }
        return instance;
    }

    /**
     * An entry's severity field holds the scene's record id, and the first match in the filtered
     * list wins.
     */
    private Alert findEntry(Load load) {
        for (Alert e : sceneImages) {
            if (e.severity.equals(load.recordId)) {
                return e;
            }
        }
        return null;
    }

    public void setFilter(String userName) {
        this.filter = userName;
        List<Alert> sceneImages = new ArrayList<>();
        for (Alert e : cachedImages) {
            // A null userName, or an entry with no source, matches nothing, which leaves the
            // filtered list empty.
            if (e.source != null && userName != null && e.source.equalsIgnoreCase(userName)) {
                sceneImages.add(e);
                // Clearing the stamp on the current user's entries exempts them from purgeExpired
                // until markAllUsed stamps them again.
                e.timestamp = null;
            }
        }
        this.sceneImages = sceneImages;
        persist();
    }

    /**
     * The entry's message field is the file name in app-private storage. Returns null when there
     * is no entry, the file is not there yet, or reading fails.
     */
    public Bitmap loadBitmap(Load scene) {
        Alert e = findEntry(scene);
        if (e != null) {
            try {
                FileInputStream fis = AppDelegate.getAppContext().openFileInput(e.message);
                if (fis != null) {

                    BufferedInputStream bis = new BufferedInputStream(fis);
                    byte[] bytes = new byte[bis.available()];
                    bis.read(bytes);
                    bis.close();
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            } catch (FileNotFoundException fileNotFound) {
            } catch (IOException ioException) {
                Log.e(TAG,"Can not read file: " + ioException.toString());
            }
        }
        return null;
    }

    /**
     * acknowledged is set by saveImage and cleared by markDownloaded and saveImageWithExpiry;
     * isDue, showCachedImage and deleteEntry all branch on it.
     */
    public boolean isDownloaded(Load scene) {
        Alert e = findEntry(scene);
        return e != null ? e.acknowledged : false;
    }

    /**
     * Returns true only after handing an acknowledged, readable image to
     * WebServiceHelper.uploadImage; a missing file gives false.
     */
    public boolean showCachedImage(Load scene) {
        Alert e = findEntry(scene);
        if (e != null && e.acknowledged) {
            Bitmap bitmap = loadBitmap(scene);
            if (bitmap != null) {
                WebServiceHelper.getInstance().uploadImage(scene, bitmap, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Stamps every cached entry, not just the filtered ones. userName is not read. This stamp
     * is where the purge cutoff in purgeExpired is measured from.
     */
    public void markAllUsed(String userName) {
        if (sceneImages != null) {
            for (Alert e : cachedImages) {
                e.timestamp = new Date();
            }
            persist();
        }
    }

    /**
     * Clears acknowledged, records the scene's imageId in typeCode and sets expiresAt from
     * DateUtil.addTimeOffset(now, 30), so isDue stays false until that time has passed.
     */
    public void markDownloaded(Load scene) {
        Alert e = findEntry(scene);
        if (e == null) {
            return;
        }

        e.acknowledged = false;
        e.typeCode = scene.imageId;
        e.expiresAt = DateUtil.addTimeOffset(new Date(), 30);
        persist();
    }

    /**
     * Replaces any existing entry for the scene, deleting its old file first, then indexes a new
     * acknowledged entry.
     */
    public void saveImage(final Bitmap b, final Load scene) {

        Alert old = findEntry(scene);
        if (old != null) {
            removeEntry(scene);
        }

        // A fresh UUID per save keeps the new file apart from the one removeEntry just deleted;
        // stripping the dashes leaves 32 hex characters before ".png".
        final String uniqueFilename = UUID.randomUUID().toString().replaceAll("-", "") + ".png";

        final Alert e = new Alert();
        e.message = uniqueFilename;
        e.severity = scene.recordId;
        e.acknowledged = true;

        e.source = filter;

        cachedImages.add(e);
        sceneImages.add(e);
        // The index is saved before the file is written, so until the thread finishes, loadBitmap
        // for this scene may find no file and return null.
        persist();

        new Thread(new Runnable() {
            public void run() {
                // Scaling and compression run off the main thread, and the caller's bitmap b is
                // only read.
                Bitmap bitmap = scaleBitmap(b, 1000);
                try {
                    FileOutputStream fos = AppDelegate.getAppContext().openFileOutput(uniqueFilename, Context.MODE_PRIVATE);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                // The broadcast and upload are posted to the main looper and run even if writing
                // the file failed.
                Handler mainHandler = new Handler(AppDelegate.getAppContext().getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("ImageDownloadedNotification");
                        LocalBroadcastManager.getInstance(AppDelegate.getAppContext()).sendBroadcast(intent);
                        // Uploads the scaled copy, not the caller's original.
                        WebServiceHelper.getInstance().uploadImage(scene, bitmap, null);
                    }
                };
                mainHandler.post(myRunnable);
            }
        }).start();
    }

    /**
     * Overwrites the index file with the full cachedImages list, including other users' entries;
     * write errors are only printed.
     */
    private void persist() {
        Gson gson = new Gson();
        String json = gson.toJson(cachedImages);
        try {
            Context ctx = AppDelegate.getAppContext();
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(ctx.openFileOutput(TAG, Context.MODE_PRIVATE));
            try {
                outputStreamWriter.write(json);
            } finally {
                outputStreamWriter.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only entries whose acknowledged flag is false are deleted, together with their file.
     */
    public void deleteEntry(Load scene) {
        Alert e = findEntry(scene);
        if (e != null && !e.acknowledged) {
            AppDelegate.getAppContext().deleteFile(e.message);
            sceneImages.remove(e);
            cachedImages.remove(e);
            persist();
        }
    }

    /**
     * Reads the index line by line and joins the lines with no separator, which JSON tolerates. A
     * missing file is silently ignored.
     */
    private void load() {
        try
        {
            InputStream inputStream = AppDelegate.getAppContext() .openFileInput(TAG);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder sb = new StringBuilder();
                String receiveString = "";
                while ((receiveString = bufferedReader.readLine()) != null) {
                    sb.append(receiveString);
                }
                inputStream.close();

                Gson gson = new Gson();
                Type listType = new TypeToken<ArrayList<Alert>>(){}.getType();
                cachedImages = gson.fromJson(sb.toString(), listType);
            }
        }
        catch (FileNotFoundException e) {
        } catch (IOException ioException) {
            Log.e(TAG,"Can not read file: " + ioException.toString());
        }
        // Gson yields null for empty input, and a missing file leaves the field unset, so both
        // cases start with an empty list.
        if (cachedImages == null) {
            cachedImages = new ArrayList<>();
        }
        // Runs while sceneImages is still null, which is why purgeExpired checks that field before
        // touching it.
        purgeExpired();
    }

    /**
     * Follows the same flow as saveImage, except that the entry starts unacknowledged with the
     * given expiry and the file is announced without being uploaded.
     */
    public void saveImageWithExpiry(final Bitmap b, Date expiresAt, final Load scene) {

       Alert old = findEntry(scene);
        if (old != null) {
            removeEntry(scene);
        }

        final String uniqueFilename = UUID.randomUUID().toString().replaceAll("-", "") + ".png";

        final Alert e = new Alert();
        e.message = uniqueFilename;
        e.severity = scene.recordId;
        e.acknowledged = false;

        e.source = filter;
        e.expiresAt = expiresAt;

        cachedImages.add(e);
        sceneImages.add(e);
        persist();

        new Thread(new Runnable() {
            public void run() {
                Bitmap bitmap = scaleBitmap(b, 1000);
                try {
                    FileOutputStream fos = AppDelegate.getAppContext().openFileOutput(uniqueFilename, Context.MODE_PRIVATE);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                Handler mainHandler = new Handler(AppDelegate.getAppContext().getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("ImageDownloadedNotification");
                        LocalBroadcastManager.getInstance(AppDelegate.getAppContext()).sendBroadcast(intent);
                    }
                };
                mainHandler.post(myRunnable);
            }
        }).start();
    }

    /**
     * Unlike deleteEntry, this removes the entry whatever its acknowledged flag. With no entry,
     * the removals change nothing, but persist still rewrites the index.
     */
    public void removeEntry(Load scene) {
        Alert e = findEntry(scene);
        if (e != null) {
            AppDelegate.getAppContext().deleteFile(e.message);
        }
        sceneImages.remove(e);
        cachedImages.remove(e);
        persist();
    }

    /**
     * Example: if an entry expires at 10:30, a time of 10:00 or exactly 10:30 is not due, and
     * 10:31 is due. With no entry or no expiry, any unacknowledged scene with an imageId is due.
     */
    public boolean isDue(Load scene, Date time) {
        if (isDownloaded(scene)) {
            return false;
        }
        if (scene.imageId == null) {
            return false;
        }
        Alert e = findEntry(scene);
        if (e != null && e.expiresAt != null) {
            if (e.expiresAt.compareTo(time) == 0) {
                return false;
            } else if (e.expiresAt.after(time)) {
                return false;
            }
        }
        return true;
    }

    private void purgeExpired() {
        // The cutoff is DateUtil.addDateOffset applied to the current date with -30.
        Date expiredDate = DateUtil.addDateOffset(new Date(), -30);
        // Iterates over a copy so that removing from cachedImages inside the loop does not break
        // the iteration.
        List<Alert> cache = new ArrayList<>(cachedImages);
        for (Alert alert : cache) {
            // drop entries whose last use lies before the cutoff
            if (alert.timestamp != null && alert.timestamp.before(expiredDate)) {
                // Deletes the image file as well as the index entry.
                AppDelegate.getAppContext().deleteFile(alert.message);
                if (sceneImages != null) {
                    sceneImages.remove(alert);
                }
                cachedImages.remove(alert);
            }
        }
        // Saves even when nothing was purged.
        persist();
    }

    /**
     * Example: a 2000x1000 bitmap gives a ratio of 2.0, so width is set to 1000 and height to 1000
     * / 2.0 = 500.
     */
    private Bitmap scaleBitmap(Bitmap bm, int dimensionForShortSide) {
        float ratio = (float) bm.getWidth()/(float) bm.getHeight();
        int width;
        int height;
        if (ratio > 0) {
            width = dimensionForShortSide;
            height = (int) (dimensionForShortSide / ratio);
        } else {
            height = dimensionForShortSide;
            width = (int) (dimensionForShortSide * ratio);
        }
        return Bitmap.createScaledBitmap(bm, width, height, true);
    }
}
