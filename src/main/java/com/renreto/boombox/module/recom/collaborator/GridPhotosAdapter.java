/*
 * Shows a list of photos as square grid cells in a RecyclerView. Every cell gets a minimum width
 * and height of photoSize when it is created. An entry with a null image keeps its cell but is
 * made invisible. Any other entry loads its image and gets a GridPhotoClickListener built with
 * this adapter and the position. The list passed to the constructor is held by reference, so
 * changes made to it elsewhere appear after the adapter is notified.
 */
package com.renreto.boombox.module.recom.collaborator;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.renreto.boombox.R;
import com.renreto.boombox.entity.Collaborator;
import com.renreto.boombox.utils.ImageUrlUtils;

import java.util.List;

public class GridPhotosAdapter extends RecyclerView.Adapter<GridPhotosAdapter.GridPhotosViewHolder> {
    List<Collaborator.Photo> photos;
    Context context;
    boolean selectable = false;
    private int photoSize;

    public GridPhotosAdapter(List<Collaborator.Photo> photos, Context context, int photoSize) {
        this.context = context;
        this.photos = photos;
        this.photoSize = photoSize;
    }

    @Override
    public int getItemCount() {
        if (photos == null) {
            return 0;
        }
        return photos.size();
    }

    @Override
    public GridPhotosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPhotoHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(GridPhotosViewHolder holder, int position) {
        bindPhoto(holder, position);
    }

    public GridPhotosViewHolder createPhotoHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_grid_photo, parent, false);
        GridPhotosViewHolder photosViewHolder = new GridPhotosViewHolder(view);
        // All cells share one size, so it is applied once per holder here rather than on each
        // bind.
        photosViewHolder.photoView.setMinimumWidth(photoSize);
        photosViewHolder.photoView.setMinimumHeight(photoSize);
        return photosViewHolder;
    }

    public void bindPhoto(GridPhotosViewHolder holder, int position) {
        Collaborator.Photo photo = photos.get(position);
        if (photo.getImage() == null) {
            // INVISIBLE rather than GONE keeps the empty cell in the grid, so the other photos
            // keep their positions.
            holder.photoView.setVisibility(View.INVISIBLE);
        } else {
            // A recycled holder may have been hidden for a photo with no image.
            holder.photoView.setVisibility(View.VISIBLE);
            holder.photoView.setImageURI(ImageUrlUtils.buildUri(photo.getImage(), "!photo"));
            holder.photoView.setOnClickListener(new GridPhotoClickListener(this, position));
        }
    }

    public static class GridPhotosViewHolder extends RecyclerView.ViewHolder {

        @ViewInject(R.id.iv_grid_photo)
        SimpleDraweeView photoView;

        public GridPhotosViewHolder(View v) {
            super(v);
            ViewUtils.inject(this, v);
        }
    }
}
