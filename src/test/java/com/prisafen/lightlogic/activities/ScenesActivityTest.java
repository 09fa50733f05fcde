/*
 * Drives the scenes list of a site. Row 0 holds the header with the all-on and all-off buttons,
 * and row n shows the Load at index n-1 of location.loads. The tests cover row text, status
 * images, enabled buttons, the unauthorized alert on a failed refresh, and switching one scene or
 * all of them. After each switch, pollAfterSwitch lets the delayed status check run, and the
 * assertions that follow confirm that the state and forced flag survive it.
 */
package com.prisafen.lightlogic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.prisafen.lightlogic.R;
import com.prisafen.lightlogic.ServiceTestBase;
import com.prisafen.lightlogic.api.ApiManager;
import com.prisafen.lightlogic.model.Load;
import com.prisafen.lightlogic.model.Load.LoadState;

import org.junit.Test;

import java.time.Duration;

public class ScenesActivityTest extends ServiceTestBase {

    private static int statusImage(ListView list, int row) {
        ImageView image = list.getChildAt(row).findViewById(R.id.scene_cell_status_image);
        // Compares status images by the resource id their drawable was created from, such as
        // R.drawable.on.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Runs the delayed status check that follows a switch, until it has settled. */
    private static void pollAfterSwitch(ScenesActivity scenes) {
        // The one-second idle runs the main-looper task posted for the status check; waitFor then
        // covers its network round trip until refreshing ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> !scenes.refreshLayout.isRefreshing());
    }

    @Test
    public void loadsScenesWithTheirStates() {
        ScenesActivity scenes = openScenes(0).get();

        assertEquals("Main Office", scenes.getActionBar().getTitle());
        ListView list = rows(scenes, R.id.scenes_listview);
        // Four rows: one header and three scenes.
        assertEquals(4, list.getCount());
        assertEquals("Lobby", text(list, 1, R.id.scene_cell_title));
        assertEquals("Entrance hall lights", text(list, 1, R.id.scene_cell_subtitle));
        assertEquals(R.drawable.on, statusImage(list, 1));
        assertEquals(R.drawable.off, statusImage(list, 2));
        assertEquals("15min", text(list, 1, R.id.scene_cell_quick_button));
        assertTrue(list.getChildAt(0).findViewById(R.id.scene_header_all_on_button).isEnabled());
    }

    @Test
    public void offlineGatewayShowsOfflineAndDisablesButtons() {
        // Going by this test's assertions, index 1 opens a site whose gateway is offline.
        ScenesActivity scenes = openScenes(1).get();

        ListView list = rows(scenes, R.id.scenes_listview);
        assertEquals("Offline", text(list, 1, R.id.scene_cell_status));
        assertFalse(list.getChildAt(1).findViewById(R.id.scene_cell_on_button).isEnabled());
        assertFalse(list.getChildAt(2).findViewById(R.id.scene_cell_quick_button).isEnabled());
        assertFalse(list.getChildAt(0).findViewById(R.id.scene_header_all_on_button).isEnabled());
        assertFalse(list.getChildAt(0).findViewById(R.id.scene_header_all_off_button).isEnabled());
    }

    @Test
    public void failedLoadShowsUnauthorizedAlert() {
        ScenesActivity scenes = openScenes(0).get();

        // An auth token that the server rejects makes the refresh fail as unauthorized.
        ApiManager.setAuthToken("id=7&token=expired");
        scenes.onRefresh();
        assertAlert(scenes, R.string.global_unauthorized_title, R.string.global_unauthorized_message);
    }

    @Test
    public void switchesOneSceneOffOnAndForItsQuickTimer() {
        ScenesActivity scenes = openScenes(0).get();
        Load lobby = scenes.location.loads.get(0);

        rows(scenes, R.id.scenes_listview).getChildAt(1).findViewById(R.id.scene_cell_off_button).performClick();
        // The state turns Off before the status check; the check afterwards must also confirm the
        // forced flag.
        waitFor(() -> lobby.state == LoadState.Off);
        assertEquals(R.drawable.off, statusImage(rows(scenes, R.id.scenes_listview), 1));
        pollAfterSwitch(scenes);
        assertTrue(lobby.forced);
        assertEquals(LoadState.Off, lobby.state);

        rows(scenes, R.id.scenes_listview).getChildAt(1).findViewById(R.id.scene_cell_on_button).performClick();
        waitFor(() -> lobby.state == LoadState.On);
        pollAfterSwitch(scenes);
        assertTrue(lobby.forced);
        assertEquals(R.drawable.on, statusImage(rows(scenes, R.id.scenes_listview), 1));

        // Row 2's quick button, labelled 15min, puts the Load at index 1 into Timer. The status
        // then reads 15 min remaining, and the status image stays visible.
        rows(scenes, R.id.scenes_listview).getChildAt(2).findViewById(R.id.scene_cell_quick_button).performClick();
        Load parking = scenes.location.loads.get(1);
        waitFor(() -> parking.state == LoadState.Timer);
        pollAfterSwitch(scenes);
        assertEquals(LoadState.Timer, parking.state);
        ListView list = rows(scenes, R.id.scenes_listview);
        assertEquals("15 min", text(list, 2, R.id.scene_cell_status));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.scene_cell_status_image).getVisibility());
    }

    @Test
    public void switchesAllScenesOfTheSite() {
        ScenesActivity scenes = openScenes(0).get();

        rows(scenes, R.id.scenes_listview).getChildAt(0).findViewById(R.id.scene_header_all_off_button).performClick();
        // While waiting, either value of allLoadsMatch's second argument is accepted; after the
        // status check, only true is.
        waitFor(() -> scenes.location.allLoadsMatch(LoadState.Off, false) || scenes.location.allLoadsMatch(LoadState.Off, true));
        pollAfterSwitch(scenes);
        assertTrue(scenes.location.allLoadsMatch(LoadState.Off, true));

        rows(scenes, R.id.scenes_listview).getChildAt(0).findViewById(R.id.scene_header_all_on_button).performClick();
        // Waits on the Load at index 1 only; the check after the status poll covers all of them.
        waitFor(() -> scenes.location.loads.get(1).state == LoadState.On);
        pollAfterSwitch(scenes);
        assertTrue(scenes.location.allLoadsMatch(LoadState.On, true));
        ListView list = rows(scenes, R.id.scenes_listview);
        // Rows 1 to 3 are the three scenes counted in loadsScenesWithTheirStates.
        for (int row = 1; row <= 3; row++) {
            assertEquals(R.drawable.on, statusImage(list, row));
        }
    }
}
