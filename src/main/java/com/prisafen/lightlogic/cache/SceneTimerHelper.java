/*
 * Keeps a duration in minutes for each scene as Event records, saved as JSON in a private file
 * named by TAG. timers holds every user's records, and sceneTimers holds the same objects for the
 * user last given to setFilter. Lookups search only sceneTimers, so setFilter must run before
 * addTimer, getMinutes, formatDuration or removeTimer. Every change rewrites the whole list.
 * Construction loads the list and drops records whose last-use stamp is older than the cutoff.
 */
package com.prisafen.lightlogic.cache;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prisafen.lightlogic.AppDelegate;
import com.prisafen.lightlogic.json.DateUtil;
import com.prisafen.lightlogic.model.Event;
import com.prisafen.lightlogic.model.Load;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SceneTimerHelper {

    private static String TAG = "SceneTimerHelper";

    private List<Event> sceneTimers;
    private List<Event> timers;
    private String filter;

    private static SceneTimerHelper instance;

    private SceneTimerHelper() {
        load();
    }

    public static SceneTimerHelper getInstance() {
        if (instance == null) {
            instance = new SceneTimerHelper();
        }
        return instance;
    }

    /**
     * Stamps every timer, not just the filtered ones. userName is not read.
     */
    public void markAllUsed(String userName) {
        if (sceneTimers != null) {
            for (Event e : timers) {
                e.timestamp = new Date();
            }
            persist();
        }
    }

    /**
     * Matching records get their stamp cleared, which keeps them out of purgeExpired until
     * markAllUsed sets it again.
     */
    public void setFilter(String userName) {
        this.filter = userName;
        List<Event> sceneTimers = new ArrayList<>();
        for (Event e : timers) {
            // Compares each record's note, which addTimer fills with the current filter, ignoring
            // case.
            if (e.note.equalsIgnoreCase(userName)) {
                sceneTimers.add(e);
                e.timestamp = null;
            }
        }
        this.sceneTimers = sceneTimers;
        persist();
    }

    /**
     * Examples: 45 gives "45min", 120 gives "2hr" and 90 gives "1hr 30min". A scene with no timer
     * shows the 15-minute default as "15min".
     */
    public String formatDuration(Load scene) {
        int minutes = getMinutes(scene);
        if (minutes > 59) {
            int hours = minutes / 60;
            int remaining = minutes%60;
            if (remaining == 0) {
                return hours + "hr";
            }
            return hours + "hr " + remaining + "min";
        }
        return minutes + "min";
    }

    private Event findTimer(Load load) {
        for (Event e : sceneTimers) {
            // reasonCode holds the scene's record id.
            if (e.reasonCode.equals(load.recordId)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Replaces any existing timer for the scene, so each scene has at most one timer for the
     * current user.
     */
    public void addTimer(int minutes, Load scene) {

        Event old = findTimer(scene);
        if (old != null) {
            removeTimer(scene);
        }

        final Event e = new Event();
        // status holds the duration in minutes.
        e.status = minutes;
        e.reasonCode = scene.recordId;

        e.note = filter;

        timers.add(e);
        sceneTimers.add(e);
        persist();
    }

    /**
     * Rewrites the file with all users' timers; write errors are only printed.
     */
    private void persist() {
        Gson gson = new Gson();
        String json = gson.toJson(timers);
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

    public int getMinutes(Load load) {
        Event e = findTimer(load);
        // Falls back to 15 minutes when the scene has no timer.
        return e != null ? e.status : 15;
    }

    /**
     * A missing file is silently ignored, and Gson's null for empty text becomes an empty list.
     * This runs before setFilter, so sceneTimers is still null during the purge.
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
                Type listType = new TypeToken<ArrayList<Event>>(){}.getType();
                timers = gson.fromJson(sb.toString(), listType);
            }
        }
        catch (FileNotFoundException e) {
        } catch (IOException ioException) {
            Log.e(TAG,"Can not read file: " + ioException.toString());
        }
        if (timers == null) {
            timers = new ArrayList<>();
        }
        purgeExpired();
    }

    /**
     * With no timer for the scene, the removals change nothing, but the file is still rewritten.
     */
    public void removeTimer(Load scene) {
        Event e = findTimer(scene);
        sceneTimers.remove(e);
        timers.remove(e);
        persist();
    }

    private void purgeExpired() {
        // Uses the same cutoff as SceneImageHelper: DateUtil.addDateOffset applied to now with
        // -30. Records with no stamp are never dropped.
        Date expiredDate = DateUtil.addDateOffset(new Date(), -30);
        // Iterating over a copy keeps removals from timers from disturbing the loop.
        List<Event> cache = new ArrayList<>(timers);
        for (Event event : cache) {
            // drop entries whose last use lies before the cutoff
            if (event.timestamp != null && event.timestamp.before(expiredDate)) {
                if (sceneTimers != null) {
                    sceneTimers.remove(event);
                }
                timers.remove(event);
            }
        }
        persist();
    }
}
