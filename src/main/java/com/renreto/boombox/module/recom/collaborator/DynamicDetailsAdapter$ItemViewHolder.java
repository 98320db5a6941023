package com.renreto.boombox.module.recom.collaborator;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.views.LineChangeViewGroup;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * One holder class serves both the post and the comment layouts; only the fields whose ids exist
 * in the inflated layout are filled, and the rest stay null.
 */
public class DynamicDetailsAdapter$ItemViewHolder extends RecyclerView.ViewHolder {
    @ViewInject(R.id.iv_comment_avatar)
    SimpleDraweeView commentAvatarView;
    @ViewInject(R.id.tv_comment_name)
    TextView commentNameView;
    @ViewInject(R.id.iv_comment_like)
    AppCompatCheckBox commentLikeBox;
    @ViewInject(R.id.tv_comment_time)
    TextView commentTimeView;
    @ViewInject(R.id.tv_comment_content)
    TextView commentContentView;
    @ViewInject(R.id.layout_comment_parent)
    View parentLayout;
    @ViewInject(R.id.tv_parent_name)
    TextView parentNameView;
    @ViewInject(R.id.tv_parent_content)
    TextView parentContentView;
    @ViewInject(R.id.layout_comment_self)
    View commentContainer;

    @ViewInject(R.id.iv_post_avatar)
    SimpleDraweeView postAvatarView;
    @ViewInject(R.id.tv_post_name)
    TextView postNameView;
    @ViewInject(R.id.tv_post_time)
    TextView postTimeView;
    @ViewInject(R.id.tv_post_content)
    TextView postContentView;
    @ViewInject(R.id.vg_images_group)
    LineChangeViewGroup imagesGroup;
    @ViewInject(R.id.iv_post_like)
    AppCompatCheckBox postLikeBox;
    @ViewInject(R.id.view_post_divider)
    TextView postDividerView;

    public DynamicDetailsAdapter$ItemViewHolder(View itemView) {
        super(itemView);
        ViewUtils.inject(this, itemView);

    }

    /**
     * isComment picks which like box is updated; using the wrong one on a holder hits an
     * uninjected null field.
     */
    public void setLikeState(int likesCount, boolean liked, boolean isComment) {
        if (isComment) {
            commentLikeBox.setText(""+likesCount);
            commentLikeBox.setChecked(liked);
            commentLikeBox.setEnabled(true);
        } else {
            postLikeBox.setText(""+likesCount);
            postLikeBox.setChecked(liked);
            postLikeBox.setEnabled(true);
        }
    }
}
