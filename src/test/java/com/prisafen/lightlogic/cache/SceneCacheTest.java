/*
 * Checks that SceneImageHelper and SceneTimerHelper keep pictures and quick timers under the user
 * set by setFilter. It also checks the rule for when a scene's picture is due for download.
 */
package com.prisafen.lightlogic.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.prisafen.lightlogic.ServiceTestBase;
import com.prisafen.lightlogic.model.Load;

import org.junit.Test;

import java.util.Date;

public class SceneCacheTest extends ServiceTestBase {

    private static Load scene(int id, Integer imageId) {
        Load load = new Load();
        load.recordId = id;
        load.imageId = imageId;
        return load;
    }

    private static Bitmap bitmap() {
        return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void picturesAndTimersAreKeptPerUser() {
        SceneImageHelper images = SceneImageHelper.getInstance();
        SceneTimerHelper timers = SceneTimerHelper.getInstance();
        Load lobby = scene(1000, 5000);
        images.setFilter("first@lightlogic.example");
        timers.setFilter("first@lightlogic.example");
        images.saveImageWithExpiry(bitmap(), new Date(), lobby);
        timers.addTimer(45, lobby);

        images.setFilter("second@lightlogic.example");
        timers.setFilter("second@lightlogic.example");
        assertNull(images.loadBitmap(lobby));
        // Under a user with no saved timer, the scene gives 15 minutes, the default these
        // assertions expect.
        assertEquals(15, timers.getMinutes(lobby));

        // This user differs from the first only in letter case, and the first user's picture and
        // 45-minute timer come back, so the filter ignores case.
        images.setFilter("FIRST@lightlogic.example");
        timers.setFilter("FIRST@lightlogic.example");
        // The picture is waited for rather than asserted at once, which allows for a load that
        // finishes in the background.
        waitFor(() -> images.loadBitmap(lobby) != null);
        assertEquals(45, timers.getMinutes(lobby));
        assertEquals("45min", timers.formatDuration(lobby));
    }

    @Test
    public void pictureIsDueUnlessPickedHereOrNoNewerThanTheCachedOne() {
        SceneImageHelper images = SceneImageHelper.getInstance();
        images.setFilter(DEMO_USER);
        Date updated = new Date(1767600000000L);

        // A scene without an imageId is not due.
        assertFalse(images.isDue(scene(1, null), updated));
        Load fetched = scene(2, 5000);
        assertTrue(images.isDue(fetched, updated));
        images.saveImageWithExpiry(bitmap(), updated, fetched);
        // Once the picture is saved with a time, it is due again only for a later update time; one
        // second later is enough.
        assertFalse(images.isDue(fetched, updated));
        assertTrue(images.isDue(fetched, new Date(updated.getTime() + 1000)));

        Load picked = scene(3, 5001);
        // saveImage, unlike saveImageWithExpiry, makes the picture count as downloaded, yet it is
        // not due even at the current time.
        images.saveImage(bitmap(), picked);
        assertTrue(images.isDownloaded(picked));
        assertFalse(images.isDue(picked, new Date()));
    }
}
