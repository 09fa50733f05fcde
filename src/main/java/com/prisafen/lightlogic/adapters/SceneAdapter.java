/*
 * List adapter for the loads of one Site. Position 0 is a header with all-on and all-off buttons,
 * and each later position is one load. Each load row shows a name, description, image or fallback
 * background, and state; its buttons call changeSceneStatus on the hosting ScenesActivity with On,
 * Off, or Timer plus minutes from SceneTimerHelper. A load in the Timer state runs a countdown
 * that redraws the remaining time on the UI thread.
 */
package com.prisafen.lightlogic.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisafen.lightlogic.R;
import com.prisafen.lightlogic.activities.ScenesActivity;
import com.prisafen.lightlogic.cache.SceneImageHelper;
import com.prisafen.lightlogic.cache.SceneTimerHelper;
import com.prisafen.lightlogic.model.Load;
import com.prisafen.lightlogic.model.Load.LoadState;
import com.prisafen.lightlogic.model.Site;
import com.prisafen.lightlogic.json.DateUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SceneAdapter extends BaseAdapter {
    LayoutInflater inflater;
    List<Load> scenes;
    Site location;
    /**
     * Must be a ScenesActivity, because the button listeners and the countdown cast it to that
     * type.
     */
    Context context;

    public SceneAdapter(Context context, LayoutInflater inflater, Site location) {
        this.context = context;
        this.inflater = inflater;
        this.location = location;
        refresh();
    }

    /**
     * Alternates fallback backgrounds by row: even positions get background2 and odd ones
     * background1, so because of the header the first load, at position 1, gets background1.
     */
    public int getBackgroundResource(int position) {
        if(position % 2 == 0) {
            return R.drawable.background2;
        } else {
            return R.drawable.background1;
        }
    }

    public void refresh() {
        // Uses the site's list reference directly; location must be non-null, since the
        // constructor calls this method.
        scenes = location.loads;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The extra 1 is the header row, so with no loads the list still shows the header alone.
        if(scenes == null) return 1;
        return scenes.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Only load rows, position 1 and up, are valid here, because position 0 is the header.
        return scenes.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // With two view types, the list recycles a header view only into position 0 and cell views
        // only into load rows, which is what makes the getTag casts below hold.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(position == 0) {
            HeaderViewHolder holder;

            if(convertView == null) {
                convertView = inflater.inflate(R.layout.header_scene, null);

                holder = new HeaderViewHolder();
                holder.allOnButton = convertView.findViewById(R.id.scene_header_all_on_button);
                holder.allOffButton = convertView.findViewById(R.id.scene_header_all_off_button);

                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder)convertView.getTag();
            }

            holder.bind(location);

            // Listeners are replaced on every bind; the header actions pass null as the load and 0
            // minutes.
            holder.allOnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ScenesActivity)context).changeSceneStatus(null, Load.LoadState.On, 0);
                }
            });

            holder.allOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ScenesActivity)context).changeSceneStatus(null, Load.LoadState.Off, 0);
                }
            });
        } else {
            SceneViewHolder holder;

            if(convertView == null) {
                convertView = inflater.inflate(R.layout.cell_scene, null);

                holder = new SceneViewHolder();
                holder.title      = convertView.findViewById(R.id.scene_cell_title);
                holder.subtitle   = convertView.findViewById(R.id.scene_cell_subtitle);
                holder.statusText = convertView.findViewById(R.id.scene_cell_status);
                holder.statusImage = convertView.findViewById(R.id.scene_cell_status_image);
                holder.image      = convertView.findViewById(R.id.scene_cell_image);
                holder.onButton   = convertView.findViewById(R.id.scene_cell_on_button);
                holder.offButton  = convertView.findViewById(R.id.scene_cell_off_button);
                holder.quickButton = convertView.findViewById(R.id.scene_cell_quick_button);

                convertView.setTag(holder);
            } else {
                holder = (SceneViewHolder)convertView.getTag();
            }

            // Shifts the list position to a load index, e.g. position 3 shows scenes.get(2).
            final Load scene = scenes.get(position - 1);

            // bind runs before the listeners are set and cancels any countdown the recycled holder
            // was running for a previous load.
            holder.bind(scene, getBackgroundResource(position), this.context);

            holder.onButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ScenesActivity)context).changeSceneStatus(scene, Load.LoadState.On, 0);
                }
            });

            holder.offButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ScenesActivity)context).changeSceneStatus(scene, Load.LoadState.Off, 0);
                }
            });

            // The minutes are read at click time, while the button label is set only in bind.
            holder.quickButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ScenesActivity)context).changeSceneStatus(scene, Load.LoadState.Timer, SceneTimerHelper.getInstance().getMinutes(scene));
                }
            });
        }

        return convertView;
    }

    private static class HeaderViewHolder {
        public Button allOnButton;
        public Button allOffButton;

        /**
         * Both header buttons are enabled only when the site has an online load; the off button
         * copies the on button's state.
         */
        public void bind(Site site) {
            allOnButton.setEnabled(site.hasOnlineLoad());
            allOffButton.setEnabled(allOnButton.isEnabled());
        }
    }

    private static class SceneViewHolder {
        Context context;
        Load scene;
        /**
         * Holds at most one pending countdown per holder; it is cancelled before each new bind or
         * schedule.
         */
        Timer timer;

        public TextView title;
        public TextView subtitle;
        public TextView statusText;
        public ImageView statusImage;
        public ImageView image;
        public Button onButton;
        public Button offButton;
        public Button quickButton;

        public void bind(Load scene, int backgroundResource, Context context) {

            // Cancel countdown if one is running for another scene
            if(timer != null) {
                timer.cancel();
                timer = null;
            }

            this.context = context;
            this.scene = scene;

            title.setText(scene.name);
            subtitle.setText(scene.description);
            // The label shows this load's timer duration as formatted by SceneTimerHelper.
            quickButton.setText(SceneTimerHelper.getInstance().formatDuration(scene));

            Bitmap sceneImage = SceneImageHelper.getInstance().loadBitmap(scene);
            // Without a stored image, the row shows the alternating background from
            // getBackgroundResource.
            if(sceneImage == null) {
                image.setImageResource(backgroundResource);
            } else {
                image.setImageBitmap(sceneImage);
            }

            // Every branch sets all three buttons and both status views, because a recycled holder
            // may still show the previous load's state.
            if(scene.state == LoadState.Offline) {
                onButton.setEnabled(false);
                offButton.setEnabled(false);
                quickButton.setEnabled(false);
                statusText.setText(R.string.status_offline);
                statusText.setVisibility(View.VISIBLE);
                statusImage.setVisibility(View.GONE);
            }
            else if(scene.state == LoadState.Timer) {
                // Timer state: startCountdown fills statusText with the remaining time, which
                // appears beside the on icon.
                onButton.setEnabled(true);
                offButton.setEnabled(true);
                quickButton.setEnabled(true);
                startCountdown();
                statusImage.setImageResource(R.drawable.on);
                statusText.setVisibility(View.VISIBLE);
                statusImage.setVisibility(View.VISIBLE);
            }
            else if(scene.state == LoadState.On) {
                onButton.setEnabled(true);
                offButton.setEnabled(true);
                quickButton.setEnabled(true);
                statusImage.setImageResource(R.drawable.on);
                statusText.setVisibility(View.GONE);
                statusImage.setVisibility(View.VISIBLE);
            }
            else if(scene.state == LoadState.Off) {
                onButton.setEnabled(true);
                offButton.setEnabled(true);
                quickButton.setEnabled(true);
                statusImage.setImageResource(R.drawable.off);
                statusText.setVisibility(View.GONE);
                statusImage.setVisibility(View.VISIBLE);
            }
            else {
                // Any other state disables the buttons and hides both status views.
                onButton.setEnabled(false);
                offButton.setEnabled(false);
                quickButton.setEnabled(false);
                statusText.setVisibility(View.GONE);
                statusImage.setVisibility(View.GONE);
            }
        }

        /**
         * Redraws the remaining time. While the forced release is still ahead, it schedules one
         * more run on a fresh Timer, and that run re-enters this method on the UI thread to update
         * the text view.
         */
        public void startCountdown() {
            if(timer != null) {
                timer.cancel();
                timer = null;
            }

            statusText.setText(this.scene.formatRemainingTime());

            // If this is not positive, the text is drawn once and no further update is scheduled.
            long millis = DateUtil.millisUntil(this.scene.forceReleasedAt);
            if(millis > 0) {

                timer = new Timer();
                // The delay is millis % 60000 + 1000, so the next run lands about one second after
                // the remaining time crosses a whole minute. Example: with 150000 ms left the
                // delay is 30000 + 1000 = 31000 ms, and the next run sees 119000 ms left.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // A destroyed screen ends the countdown, which releases the thread and
                        // the activity.
                        if (((ScenesActivity)context).isDestroyed()) {
                            timer.cancel();
                            return;
                        }
                        ((ScenesActivity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread; the recursive call cancels this timer and
                                // schedules the next tick.
                                startCountdown();
                            }
                        });
                    }
                }, millis % 60000 + 1000);
            }
        }
    }
}
