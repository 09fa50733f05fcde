/*
 * List adapter that shows the Sites of one Project. Each row has a display name, a description
 * and, when the site has coordinates, a map button that calls openMap on the hosting
 * LocationsActivity. refresh uses the project's sites list, or an empty list when no project was
 * given, and rows reuse views through a view holder kept in the tag.
 */
package com.prisafen.lightlogic.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.prisafen.lightlogic.R;
import com.prisafen.lightlogic.activities.LocationsActivity;
import com.prisafen.lightlogic.model.Project;
import com.prisafen.lightlogic.model.Site;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends BaseAdapter {
    LayoutInflater inflater;
    List<Site> locations;
    Project account;
    /**
     * Must be a LocationsActivity, because the map button casts it to that type.
     */
    Context context;

    public LocationAdapter(Context context, LayoutInflater inflater, Project account) {
        this.context = context;
        this.inflater = inflater;
        this.account = account;
        refresh();
    }

    public void refresh() {
        if(account != null) {
            locations = account.sites;
        } else {
            locations = new ArrayList<Site>();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Covers a project whose sites list is null, since refresh passes that list through
        // unchanged.
        if (locations == null) return 0;
        return locations.size();
    }

    @Override
    public Object getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LocationViewHolder holder;
        
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.cell_location, null);

            holder = new LocationViewHolder();
            holder.titleView    = convertView.findViewById(R.id.location_cell_title);
            holder.subtitleView = convertView.findViewById(R.id.location_cell_subtitle);
            holder.button       = convertView.findViewById(R.id.location_button);

            convertView.setTag(holder);
        } else {
            holder = (LocationViewHolder)convertView.getTag();
        }

        final Site site = locations.get(position);

        holder.titleView.setText(site.getDisplayName());
        holder.subtitleView.setText(site.description);

        // Visibility is set in both branches because a recycled row may still show the previous
        // site's button.
        if (site.hasCoordinates()) {
            holder.button.setVisibility(View.VISIBLE);

            // The listener captures this bind's final site, so a recycled row gets a new listener
            // each time it shows a site with coordinates.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((LocationsActivity)context).openMap(site);
                }
            });
        } else {
            holder.button.setVisibility(View.GONE);
        }

        return convertView;
    }

    private static class LocationViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public ImageButton button;
    }
}
