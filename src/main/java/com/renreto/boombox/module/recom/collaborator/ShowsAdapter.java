/*
 * Binds a list of the app's Activity entities, not android.app.Activity, to RecyclerView rows.
 * Each row shows a poster image and four text fields from its entry. Holders are created from the
 * item_byfriend_show layout, and xUtils injection fills their views by id. bindActivity copies the
 * fields of the entry at the bound position into the holder. With no list set, the adapter reports
 * zero rows.
 */
package com.renreto.boombox.module.recom.collaborator;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.renreto.boombox.R;
import com.renreto.boombox.entity.Activity;
import com.renreto.boombox.utils.ImageUrlUtils;

import java.util.List;

public class ShowsAdapter extends RecyclerView.Adapter<ShowsAdapter.FindViewHolder>{

    private List<Activity> activities;
    private Context context;

    @Override
    public FindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFindHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FindViewHolder holder, int position) {
        bindActivity(holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        if (activities == null) {
            return 0;
        }
        return activities.size();
    }

    public FindViewHolder createFindHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's stored context, not the parent's context.
        View view = LayoutInflater.from(context).inflate(R.layout.item_byfriend_show, parent, false);
        return new FindViewHolder(view);
    }

    public void bindActivity(FindViewHolder holder, int position) {
        Activity activity = activities.get(position);
        holder.posterView.setImageURI(ImageUrlUtils.buildUri(activity.getPoster(), ""));
        holder.modeView.setText(activity.getMode());
        holder.nameView.setText(activity.getName());
        holder.showtimeView.setText(activity.getShowtime());
        holder.locationView.setText(activity.getLocation_name());
    }

    /**
     * ViewUtils.inject fills each annotated view field by id from the inflated row.
     */
    public static class FindViewHolder extends RecyclerView.ViewHolder {

        @ViewInject(R.id.iv_poster)
        SimpleDraweeView posterView;

        @ViewInject(R.id.tv_mode)
        TextView modeView;

        @ViewInject(R.id.tv_name)
        TextView nameView;

        @ViewInject(R.id.tv_location_name)
        TextView locationView;

        @ViewInject(R.id.tv_show_time)
        TextView showtimeView;

        public FindViewHolder(View v) {
            super(v);
            ViewUtils.inject(this, v);
        }
    }
}
