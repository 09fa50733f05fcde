/*
 * Checks how scene pictures reach the list rows. Pictures that are due are fetched and shown, and
 * SceneImageHelper's filter limits which user's cached pictures appear. A picked picture is
 * uploaded without being fetched back, and an image broadcast reaching a scenes screen that
 * redirected to sign-in throws nothing. rowPictureColour needs the row's image view to hold a
 * BitmapDrawable; while a row still shows a resource drawable, the cast fails.
 */
package com.prisafen.lightlogic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prisafen.lightlogic.R;
import com.prisafen.lightlogic.ServiceTestBase;
import com.prisafen.lightlogic.cache.SceneImageHelper;
import com.prisafen.lightlogic.model.Load;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

public class ScenePicturesTest extends ServiceTestBase {

    /** The colour in the middle of a row's picture. */
    private static int rowPictureColour(ScenesActivity scenes, int row) {
        ListView list = rows(scenes, R.id.scenes_listview);
        Drawable picture = ((ImageView) list.getChildAt(row).findViewById(R.id.scene_cell_image)).getDrawable();
        return ((BitmapDrawable) picture).getBitmap().getPixel(16, 16);
    }

    @Test
    public void duePicturesAreFetchedAndShownForTheirUserOnly() {
        ActivityController<ScenesActivity> controller = openScenes(0);
        ScenesActivity scenes = controller.get();

        // Rows 1 and 2 must each show their own fetched picture, compared by colour.
        waitFor(() -> rowPictureColour(scenes, 1) == 0xFFFFB300 && rowPictureColour(scenes, 2) == 0xFF3949AB);

        // Under another user's filter, row 1 must fall back to the resource drawable after the
        // pause and resume, so a fetched picture is shown only for its own user.
        SceneImageHelper.getInstance().setFilter("someone.else@lightlogic.example");
        controller.pause().resume();
        assertEquals(R.drawable.background1, shadowOf(((ImageView) rows(scenes, R.id.scenes_listview).getChildAt(1)
                .findViewById(R.id.scene_cell_image)).getDrawable()).getCreatedFromResId());

        // Setting the filter back must show the same picture at once, with no wait, which passes
        // only if the earlier picture stayed cached.
        SceneImageHelper.getInstance().setFilter(DEMO_USER);
        controller.pause().resume();
        assertEquals(0xFFFFB300, rowPictureColour(scenes, 1));
    }

    @Test
    public void pickedPictureIsUploadedAndNotFetchedBack() {
        ScenesActivity scenes = openScenes(0).get();
        Load signage = scenes.location.loads.get(2);
        ListView list = rows(scenes, R.id.scenes_listview);
        // Row 3 opens the Load at index 2, the same offset of one that the header row causes
        // elsewhere.
        list.performItemClick(list.getChildAt(3), 3, 3);
        SceneDetailActivity detail = startNext(scenes, SceneDetailActivity.class).get();

        detail.pickImageAction(null);
        Intent picker = shadowOf(detail).getNextStartedActivityForResult().intent;
        Uri picture = Uri.parse("content://pictures/2");
        shadowOf(detail.getContentResolver()).registerInputStream(picture, getClass().getResourceAsStream("/picture.png"));
        shadowOf(detail).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
        // The test treats imageId being set as the end of the upload.
        waitFor(() -> signage.imageId != null);

        assertEquals(5002, signage.imageId.intValue());
        // A picked picture counts as neither downloaded nor due, so a refresh does not fetch the
        // uploaded copy back.
        assertFalse(SceneImageHelper.getInstance().isDownloaded(signage));
        assertFalse(SceneImageHelper.getInstance().isDue(signage, new Date()));

        // Clearing imageId and refreshing makes the list reload. The same id must come back, while
        // the bitmap and the row colour still come from the locally picked copy.
        signage.imageId = null;
        scenes.onRefresh();
        waitFor(() -> signage.imageId != null);
        assertEquals(5002, signage.imageId.intValue());
        assertNotNull(SceneImageHelper.getInstance().loadBitmap(signage));
        assertEquals(0xFFD81B60, rowPictureColour(scenes, 3));
    }

    @Test
    public void pictureBroadcastLeavesASceneScreenThatSentTheUserToSignIn() {
        // AccountID and LocationID are given without a prior sign-in, and the activity is expected
        // to start LoginActivity.
        ScenesActivity scenes = open(Robolectric.buildActivity(ScenesActivity.class,
                new Intent().putExtra("AccountID", 1).putExtra("LocationID", 10))).get();
        assertEquals(LoginActivity.class.getName(), shadowOf(scenes).getNextStartedActivity().getComponent().getClassName());

        // No assertion follows: the test passes if delivering the broadcast and running the looper
        // throw nothing.
        LocalBroadcastManager.getInstance(scenes).sendBroadcast(new Intent("ImageDownloadedNotification"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
