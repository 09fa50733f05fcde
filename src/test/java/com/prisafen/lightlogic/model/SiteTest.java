/*
 * Checks computeRefreshHint, which gives the delay until the site's earliest load time, capped at
 * five minutes, together with the load that time belongs to.
 */
package com.prisafen.lightlogic.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.prisafen.lightlogic.model.Load.LoadState;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class SiteTest {

    private static Load timer(long millisFromNow) {
        Load load = new Load();
        load.state = LoadState.Timer;
        load.forceReleasedAt = new Date(System.currentTimeMillis() + millisFromNow);
        return load;
    }

    @Test
    public void refreshHintWaitsForEarliestLoadTimeWithinFiveMinutes() {
        Site site = new Site();
        Site.RefreshHint hint = site.computeRefreshHint();
        // A site with no loads gives the 300000 ms cap and no load.
        assertEquals(300000, hint.delayMillis);
        assertNull(hint.load);

        Load soon = timer(90000);
        site.loads = new ArrayList<>(Arrays.asList(timer(120000), soon, new Load()));
        hint = site.computeRefreshHint();
        // The earlier of 120 s and 90 s wins, and the Load without a time is passed over; 1 s of
        // tolerance covers the time spent in between.
        assertEquals(90000, hint.delayMillis, 1000);
        assertSame(soon, hint.load);

        site.loads = new ArrayList<>(Arrays.asList(timer(7 * 60000)));
        hint = site.computeRefreshHint();
        // Seven minutes lies past the cap, so the cap applies and no load is named.
        assertEquals(300000, hint.delayMillis);
        assertNull(hint.load);

        Load past = timer(-5000);
        site.loads = new ArrayList<>(Arrays.asList(timer(60000), past));
        hint = site.computeRefreshHint();
        // A time that has already passed gives a delay of 0, not a negative one.
        assertEquals(0, hint.delayMillis);
        assertSame(past, hint.load);

        Load first = timer(60000);
        Load second = new Load();
        second.state = LoadState.Timer;
        second.forceReleasedAt = first.forceReleasedAt;
        site.loads = new ArrayList<>(Arrays.asList(first, second));
        // When two times are equal, the first load in the list is kept.
        assertSame(first, site.computeRefreshHint().load);
    }
}
