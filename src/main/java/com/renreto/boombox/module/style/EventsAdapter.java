/*
 * RecyclerView adapter that shows event entities as rows with name, location, show time and a
 * poster image, each row carrying its own click listener. The list may be null, which counts as
 * zero items, and setActivities swaps in a new list and redraws all rows. Only one row type
 * exists, so every holder is an EventViewHolder.
 */
package com.renreto.boombox.module.style;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.entity.Activity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class EventsAdapter extends RecyclerView.Adapter {

    Context context;
    private List<Activity> activities;


    public EventsAdapter(List<Activity> activities, Context context) {

        this.context = context;
        this.activities = activities;
    }

    @Override
    public int getItemCount() {
        // A null list, as passed when SearchResultSeeAllActivity.getAdapter builds this adapter
        // before any data, counts as empty instead of throwing.
        return activities == null ? 0 : activities.size();
    }

    /**
     * The reference is replaced, not appended to, so the passed list becomes the whole data set;
     * notifyDataSetChanged redraws every row.
     */
    public void setActivities(List<Activity> activities){
        this.activities = activities;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public EventViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.searchresult_listitem_events, parent, false);
        return new EventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns EventViewHolder instances.
        bindItem((EventViewHolder) holder, position);
    }
    public void bindItem(EventViewHolder holder, int position) {
        Activity activity = activities.get(position);
        holder.name.setText(activity.getName());
        holder.location.setText(activity.getLocation_name());
        holder.showtime.setText(activity.getShowtime());
        // The poster string is parsed into a Uri, from which the drawee view loads the image.
        holder.poster.setImageURI(Uri.parse(activity.getPoster()));

        // A new listener is made on every bind with this row's entity, so a recycled holder clicks
        // through to the item it now shows.
        holder.container.setOnClickListener(new EventClickListener(this, activity));
    }

    public static class EventViewHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.searchresult_item_container)
        View container;
        @ViewInject(R.id.searchresult_event_poster)
        SimpleDraweeView poster;
        @ViewInject(R.id.searchresult_event_name)
        TextView name;
        @ViewInject(R.id.searchresult_event_showtime)
        TextView showtime;
        @ViewInject(R.id.searchresult_event_location)
        TextView location;

        public EventViewHolder(View itemView) {
            super(itemView);
            // The ViewInject fields are filled from the row view by the xUtils injection.
            ViewUtils.inject(this, itemView);
        }
    }
}
