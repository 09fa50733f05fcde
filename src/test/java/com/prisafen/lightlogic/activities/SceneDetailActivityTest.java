/*
 * Walks from sign-in through the scenes list into one scene's detail screen. It checks the title,
 * the default picture, the quick-timer choice and the saving of a picked picture. The timer picked
 * on the detail screen must appear on the scenes list once that activity pauses and resumes. The
 * picked image must reach the scene image cache: a local broadcast signals this, and the stored
 * bitmap is then read back.
 */
package com.prisafen.lightlogic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prisafen.lightlogic.R;
import com.prisafen.lightlogic.ServiceTestBase;
import com.prisafen.lightlogic.cache.ContentCache;
import com.prisafen.lightlogic.cache.SceneImageHelper;
import com.prisafen.lightlogic.model.Load;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class SceneDetailActivityTest extends ServiceTestBase {

    @Test
    public void showsSceneSetsQuickTimerAndSavesPickedPicture() throws Exception {
        LoginActivity login = signIn(CAFE_USER, "cafe123");
        ActivityController<ScenesActivity> scenes = startNext(login, ScenesActivity.class);
        // Waits until the first scene has a known state, so the list rows are filled in before
        // anything is clicked.
        waitFor(() -> scenes.get().location.loads != null && scenes.get().location.loads.get(0).state != Load.LoadState.Unknown);

        ListView list = rows(scenes.get(), R.id.scenes_listview);
        // Row 0 is the site header, so row 1 is the first scene.
        list.performItemClick(list.getChildAt(1), 1, 1);
        SceneDetailActivity detail = startNext(scenes.get(), SceneDetailActivity.class).get();
        // Keeps the cached Load for this scene; loadBitmap at the end reads the saved picture
        // through it.
        Load scene = ContentCache.getInstance().findScene(3, 30, 3000);

        assertEquals("Dining Room", detail.getActionBar().getTitle());
        ImageView image = detail.findViewById(R.id.scene_detail_image);
        assertEquals(R.drawable.background1, shadowOf(image.getDrawable()).getCreatedFromResId());

        ListView timers = detail.findViewById(R.id.scene_detail_timer_list);
        assertEquals(0, timers.getCheckedItemPosition());
        // Picks timer row 1, moving the check away from row 0. The pause and resume that follow
        // are expected to make the scenes screen show 30min on that scene's quick button.
        timers.performItemClick(null, 1, 1);
        scenes.pause().resume();
        Button quick = rows(scenes.get(), R.id.scenes_listview).getChildAt(1).findViewById(R.id.scene_cell_quick_button);
        assertEquals("30min", quick.getText().toString());

        detail.pickImageAction(null);
        Intent picker = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        Uri picture = Uri.parse("content://pictures/1");
        shadowOf(detail.getContentResolver()).registerInputStream(picture, getClass().getResourceAsStream("/picture.png"));
        // Returns the registered content URI as the picker result, so the activity reads the PNG
        // resource as if a user had chosen it.
        shadowOf(detail).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));

        boolean[] written = {false};
        // The receiver is registered after the result is delivered; the broadcast is expected to
        // come later, from the work that the result started.
        LocalBroadcastManager.getInstance(detail).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                written[0] = true;
            }
        }, new IntentFilter("ImageDownloadedNotification"));
        waitFor(() -> written[0]);
        Bitmap saved = SceneImageHelper.getInstance().loadBitmap(scene);
        // A width twice the height and the expected centre pixel show that the stored picture came
        // from the picked file, not from the default drawable.
        assertEquals(2.0, (double) saved.getWidth() / saved.getHeight(), 0.01);
        assertEquals(0xFFD81B60, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
    }
}
