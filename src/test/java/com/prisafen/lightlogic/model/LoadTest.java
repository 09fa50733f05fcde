/*
 * Checks Load's state rules without a server. applySceneStates reads status JSON items into a
 * site's loads, and deriveState works out On or Off from the schedule fields. nextRelevantTime
 * picks the next time that matters, and formatRemainingTime formats what is left of a force. The
 * helpers build status items with the date pattern and fields the parser reads, and Loads that set
 * only the fields these rules look at.
 */
package com.prisafen.lightlogic.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prisafen.lightlogic.model.Load.LoadState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LoadTest {

    private static final long MINUTE = 60000;

    private static Date minutesFromNow(long minutes) {
        return new Date(System.currentTimeMillis() + minutes * MINUTE);
    }

    private static JSONObject status(int id, boolean on, Date sceneTime, Date release, boolean online) throws Exception {
        // The format uses the default time zone and drops milliseconds, which is why the release
        // check below allows 2000 ms.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        JSONObject item = new JSONObject().put("SceneId", id).put("IsSceneOn", on).put("IsGatewayOnline", online)
                .put("CurrentSceneTime", format.format(sceneTime));
        // Items without a release time leave out WhenSceneForceReleased entirely.
        return release == null ? item : item.put("WhenSceneForceReleased", format.format(release));
    }

    private static Load load(LoadState state, boolean scheduledOn, Date sceneTime, Date nextOn, Date nextOff) {
        Load load = new Load();
        load.state = state;
        load.scheduledOn = scheduledOn;
        load.sceneTime = sceneTime;
        load.nextOnTime = nextOn;
        load.nextOffTime = nextOff;
        return load;
    }

    @Test
    public void sceneStatesTakeTimerThenOfflineOverOnOff() throws Exception {
        Site site = new Site();
        site.loads = new ArrayList<>();
        for (int id = 1; id <= 4; id++) {
            Load load = new Load();
            load.recordId = id;
            site.loads.add(load);
        }
        Date now = new Date();
        JSONArray items = new JSONArray()
                // the site's clock runs an hour behind: the release ten minutes after its scene time lies ahead
                .put(status(1, false, minutesFromNow(-60), minutesFromNow(-50), true))
                .put(status(2, true, now, minutesFromNow(-10), true))
                .put(status(3, true, now, minutesFromNow(10), false))
                .put(status(4, false, now, null, true));

        Load.applySceneStates(site, items);

        assertEquals(LoadState.Timer, site.loads.get(0).state);
        // Release minus scene time is 60 - 50 = 10 minutes, so the release is expected ten minutes
        // from now. The 2 s tolerance covers the dropped milliseconds and the time elapsed.
        assertEquals(10 * MINUTE, site.loads.get(0).forceReleasedAt.getTime() - now.getTime(), 2000);
        // Scene 2's release lies ten minutes before its scene time, so no timer applies and
        // IsSceneOn gives On.
        assertEquals(LoadState.On, site.loads.get(1).state);
        // Scene 3's release lies ahead of its scene time, but its gateway is offline, and Offline
        // wins over Timer.
        assertEquals(LoadState.Offline, site.loads.get(2).state);
        assertEquals(LoadState.Off, site.loads.get(3).state);
    }

    @Test
    public void deriveStateFollowsScheduleAndPassedTimes() {
        Date sceneTime = minutesFromNow(-30);
        // With no scene time, the scheduled flag alone decides.
        assertEquals(LoadState.On, load(LoadState.Timer, true, null, null, null).deriveState());
        // Scheduled on with nextOffTime already past gives Off; with that time still ahead, the
        // next case gives On.
        assertEquals(LoadState.Off, load(LoadState.Timer, true, sceneTime, null, minutesFromNow(-5)).deriveState());
        assertEquals(LoadState.On, load(LoadState.Timer, true, sceneTime, null, minutesFromNow(5)).deriveState());
        // Scheduled off with nextOnTime already past gives On; with that time still ahead, Off.
        assertEquals(LoadState.On, load(LoadState.Timer, false, sceneTime, minutesFromNow(-5), null).deriveState());
        assertEquals(LoadState.Off, load(LoadState.Timer, false, sceneTime, minutesFromNow(5), null).deriveState());

        // For an On load, an off time 30 minutes ago gives Off, but one 90 minutes ago leaves it
        // On, so only a recently passed time counts.
        assertEquals(LoadState.Off, load(LoadState.On, false, null, minutesFromNow(30), minutesFromNow(-30)).deriveState());
        assertEquals(LoadState.On, load(LoadState.On, false, null, minutesFromNow(30), minutesFromNow(-90)).deriveState());
        assertEquals(LoadState.On, load(LoadState.Off, false, null, minutesFromNow(30), null).deriveState());
        assertEquals(LoadState.Off, load(LoadState.On, false, null, null, null).deriveState());
    }

    @Test
    public void nextRelevantTimeIsReleaseOrEarliestRecentScheduleTime() {
        Load timer = load(LoadState.Timer, false, null, minutesFromNow(1), null);
        timer.forceReleasedAt = minutesFromNow(20);
        // For a Timer load, the release time wins over a nearer schedule time.
        assertEquals(timer.forceReleasedAt, timer.nextRelevantTime());

        Date off = minutesFromNow(-10);
        // An off time 10 minutes past is returned ahead of an on time an hour away.
        assertEquals(off, load(LoadState.On, true, null, minutesFromNow(60), off).nextRelevantTime());
        Date on = minutesFromNow(60);
        // An off time 20 minutes past is already too old, so the on time is returned; in the next
        // case both times are too old and the result is null.
        assertEquals(on, load(LoadState.On, true, null, on, minutesFromNow(-20)).nextRelevantTime());
        assertNull(load(LoadState.On, true, null, minutesFromNow(-40), minutesFromNow(-20)).nextRelevantTime());
        assertEquals(on, load(LoadState.Off, false, null, on, null).nextRelevantTime());
        assertNull(load(LoadState.Off, false, null, null, null).nextRelevantTime());
    }

    @Test
    public void remainingTimeRoundsUpToMinutesThenHours() {
        Load load = new Load();
        load.forceReleasedAt = new Date(System.currentTimeMillis() + 90 * 1000);
        // 90 seconds round up to 2 min.
        assertEquals("2 min", load.formatRemainingTime());
        load.forceReleasedAt = minutesFromNow(150);
        // 150 minutes show as 2.5 hours; the pattern accepts a point or a comma because the
        // decimal separator follows the default locale.
        assertTrue(load.formatRemainingTime().matches("2[.,]5 hours"));
    }
}
