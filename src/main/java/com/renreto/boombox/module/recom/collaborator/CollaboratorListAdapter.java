/*
 * Feeds a RecyclerView with one card per collaborator. Each row inflates view_collaboratorimg,
 * gets its cover image and name views filled in by annotation injection, and shows the
 * collaborator's cover URL with the "!cover" suffix plus the name. setCollaborators swaps the
 * whole list and rebinds every row, and a null list shows no rows.
 */
package com.renreto.boombox.module.recom.collaborator;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.entity.Collaborator;
import com.renreto.boombox.utils.ImageUrlUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class CollaboratorListAdapter extends RecyclerView.Adapter {
    private List<Collaborator> collaborators;
    Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates CollaboratorRecomViewHolder,
        // whatever the viewType.
        bindViewHolder((CollaboratorRecomViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public CollaboratorListAdapter(List<Collaborator> collaborators, Context context) {
        this.collaborators = collaborators;
        this.context = context;
    }

    public void setCollaborators(List<Collaborator> collaborators) {
        this.collaborators = collaborators;
        // Only the reference is replaced, and every row is redrawn because no finer change is
        // reported.
        notifyDataSetChanged();
    }

    public CollaboratorRecomViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // attachToRoot is false so the parent supplies layout params while RecyclerView adds the
        // view itself.
        view = LayoutInflater.from(context).inflate(R.layout.view_collaboratorimg, parent, false);
        return new CollaboratorRecomViewHolder(view);
    }


    public void bindViewHolder(CollaboratorRecomViewHolder holder, int position) {
        Collaborator collaborator = collaborators.get(position);
        SimpleDraweeView drawees = holder.coverImage;
        drawees.setImageURI(ImageUrlUtils.buildUrl(collaborator.getCover(), "!cover"));
        // A new listener is made on every bind, so a recycled view always clicks through to the
        // collaborator it currently shows.
        drawees.setOnClickListener(new CollaboratorClickListener(this, collaborator));
        holder.nameText.setText(collaborator.getName());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before any data arrives.
        return (collaborators == null) ? 0 : collaborators.size();
    }

    public static class CollaboratorRecomViewHolder extends RecyclerView.ViewHolder {

        @ViewInject(R.id.view_collaboratorimg_coverimg)
        public SimpleDraweeView coverImage;

        @ViewInject(R.id.view_collaboratorimg_name)
        public TextView nameText;

        public CollaboratorRecomViewHolder(View itemView) {
            super(itemView);
            // Fills the @ViewInject fields from itemView; they stay null until this call.
            ViewUtils.inject(this, itemView);
        }
    }
}
