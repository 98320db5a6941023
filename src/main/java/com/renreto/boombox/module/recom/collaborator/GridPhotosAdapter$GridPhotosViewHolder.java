package com.renreto.boombox.module.recom.collaborator;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renreto.boombox.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * Holder for a single square grid photo cell.
 */
public class GridPhotosAdapter$GridPhotosViewHolder extends RecyclerView.ViewHolder {

    @ViewInject(R.id.iv_grid_photo)
    SimpleDraweeView photoView;

    public GridPhotosAdapter$GridPhotosViewHolder(View v) {
        super(v);
        ViewUtils.inject(this, v);
    }
}
