/*
 * List adapter that shows each Project in ContentCache's accounts list as a cell with its name and
 * description. refresh re-reads the list reference from the cache and notifies the view. Rows
 * reuse inflated cells through a view holder kept in the view's tag.
 */
package com.prisafen.lightlogic.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prisafen.lightlogic.R;
import com.prisafen.lightlogic.cache.ContentCache;
import com.prisafen.lightlogic.model.Project;

import java.util.List;

public class AccountAdapter extends BaseAdapter {
    LayoutInflater inflater;
    List<Project> accounts;

    public AccountAdapter(Context context, LayoutInflater inflater) {
        this.inflater = inflater;
        refresh();
    }

    public void refresh() {
        // Takes the cache's list reference itself; getCount and getView assume it is non-null.
        this.accounts = ContentCache.getInstance().accounts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AccountViewHolder holder;
        
        // A null convertView means no recycled row is available, so a cell is inflated and its
        // text views are looked up once and stored in the tag.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.cell_account, null);

            holder = new AccountViewHolder();
            holder.titleView    = convertView.findViewById(R.id.account_cell_title);
            holder.subtitleView = convertView.findViewById(R.id.account_cell_subtitle);

            convertView.setTag(holder);
        } else {
            holder = (AccountViewHolder)convertView.getTag();
        }

        Project account = accounts.get(position);

        holder.titleView.setText(account.name);
        holder.subtitleView.setText(account.description);

        return convertView;
    }

    private static class AccountViewHolder {
        public TextView titleView;
        public TextView subtitleView;
    }
}
