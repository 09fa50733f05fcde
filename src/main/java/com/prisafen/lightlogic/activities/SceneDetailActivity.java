/*
 * Shows one cached scene, its picture and a single-choice list of quick-timer lengths, and lets
 * the user pick a new picture from any app that offers images. onCreate looks the scene up in
 * ContentCache from the intent's ids and fills the views. onItemClick and onActivityResult then
 * act on that scene and on the fields onCreate set, handing timer choices to SceneTimerHelper and
 * new pictures to SceneImageHelper. When the scene is not cached, onCreate only starts
 * LoginActivity and leaves every field null.
 */
package com.prisafen.lightlogic.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prisafen.lightlogic.R;
import com.prisafen.lightlogic.cache.ContentCache;
import com.prisafen.lightlogic.cache.SceneImageHelper;
import com.prisafen.lightlogic.cache.SceneTimerHelper;
import com.prisafen.lightlogic.model.Load;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows one scene with its picture and lets the user choose its quick-timer length and a new
 * picture. Needs int extras "AccountID", "LocationID", "SceneID" and "ImageID" (the fallback
 * drawable).
 */
public class SceneDetailActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Request code that onActivityResult checks, so results of other requests are ignored.
     */
    private static final int PICK_IMAGE_REQUEST = 1;

    Load scene;
    ImageView imageView;
    /**
     * Minute values in list order; position n of the timer list stands for timerMinutes[n].
     */
    int[] timerMinutes;

    public void pickImageAction(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_detail);

        int accountId = getIntent().getExtras().getInt("AccountID");
        int locationId = getIntent().getExtras().getInt("LocationID");
        int sceneId = getIntent().getExtras().getInt("SceneID");

        scene = ContentCache.getInstance().findScene(accountId, locationId, sceneId);

        // check for logout
        if (scene == null) {
            // CLEAR_TOP with SINGLE_TOP brings back an existing sign-in screen and drops the
            // screens above it, instead of stacking a new one; this activity is not finished here.
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(loginIntent);
            return;
        }

        getActionBar().setDisplayShowHomeEnabled(false);
        // The up arrow reports android.R.id.home, which onOptionsItemSelected turns into finish().
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(scene.name);

        ((TextView) findViewById(R.id.scene_detail_description)).setText(scene.description);

        // the cached picture, else the row's background
        imageView = findViewById(R.id.scene_detail_image);
        Bitmap sceneImage = SceneImageHelper.getInstance().loadBitmap(scene);
        // With no saved picture for this scene, the drawable passed as the ImageID extra is shown.
        if (sceneImage == null) {
            imageView.setImageResource(getIntent().getExtras().getInt("ImageID"));
        } else {
            imageView.setImageBitmap(sceneImage);
        }

        // the quick-timer lengths, with the scene's current one checked
        timerMinutes = getResources().getIntArray(R.array.scene_timer_minutes);
        String[] labels = new String[timerMinutes.length];
        int current = SceneTimerHelper.getInstance().getMinutes(scene);
        ListView timerList = findViewById(R.id.scene_detail_timer_list);
        for (int i = 0; i < timerMinutes.length; i++) {
            labels[i] = getString(R.string.scene_detail_minutes, timerMinutes[i]);
        }
        timerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels));
        // Checks each row whose minutes equal the scene's current timer; with no equal value no
        // row is checked, e.g. a current 45 against lengths 15, 30 and 60.
        for (int i = 0; i < timerMinutes.length; i++) {
            timerList.setItemChecked(i, timerMinutes[i] == current);
        }
        timerList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes timerMinutes directly because the labels were built in the same
        // order; the chosen length is passed along with the scene.
        SceneTimerHelper.getInstance().addTimer(timerMinutes[position], scene);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, a cancelled pick and a result that carries no content Uri.
        if (requestCode != PICK_IMAGE_REQUEST || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // The picture is kept for the current user and uploaded by SceneImageHelper.
        try {
            InputStream stream = getContentResolver().openInputStream(data.getData());
            // decodeStream gives null for data that is not a decodable image; the view and the
            // saved picture then stay unchanged.
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                SceneImageHelper.getInstance().saveImage(bitmap, scene);
            }
        } catch (IOException e) {
            // A Uri that can't be opened also ends here, since openInputStream's
            // FileNotFoundException is an IOException; the screen keeps its old picture.
            e.printStackTrace();
        }
    }
}
