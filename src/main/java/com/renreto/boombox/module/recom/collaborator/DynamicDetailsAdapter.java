/*
 * Builds the detail screen of one timeline post as a RecyclerView list: the post at position 0,
 * then its comments, with sticky section headers. Position 0 is the post row (view type 0). Later
 * positions map to the comment at index position-1 (type 1). When the comment list is null or
 * empty, a single placeholder row (type 2) shows an empty or error state chosen by the flags from
 * setLoadFlags. Position 0 gets its own header, collapsed to zero height, and all later rows share
 * one header with the comment count; that header view is cached so refreshCommentsCount can update
 * it in place. updateTimeline merges a newly loaded page into the held timeline and redraws. Like,
 * comment, photo and video-link taps are handled by listener objects built with this adapter and a
 * row position.
 */
package com.renreto.boombox.module.recom.collaborator;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.entity.Collaborator;
import com.renreto.boombox.entity.Comment;
import com.renreto.boombox.entity.TimeLineVideo;
import com.renreto.boombox.entity.Timeline;
import com.renreto.boombox.utils.DataChangeListener;
import com.renreto.boombox.utils.DisplayUtils;
import com.renreto.boombox.utils.GridMarginDecoration;
import com.renreto.boombox.utils.ImageUrlUtils;
import com.renreto.boombox.utils.ItemActionListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.renreto.boombox.views.LineChangeViewGroup;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.renreto.boombox.utils.StateViewHelper;

import java.util.HashSet;
import java.util.Set;

public class DynamicDetailsAdapter extends RecyclerView.Adapter<DynamicDetailsAdapter.ItemViewHolder>
        implements StickyRecyclerHeadersAdapter<DynamicDetailsAdapter.ItemHeadViewHolder>{
    Timeline timeline;

    private GridMarginDecoration gridDecoration;
    Context context;
    ItemActionListener actionListener;
    DataChangeListener dataListener;
    private TextView commentsCountView;
    private boolean loadFailed = false;
    private boolean networkError = false;

    private Set<Integer> selectedPositions = new HashSet<>();

    /**
     * The context is later cast to Activity to read the screen width and to BaseActivity for photo
     * clicks, so it must be an activity of that kind.
     */
    public DynamicDetailsAdapter(Context context, Timeline timeline) {
        super();
        this.context = context;
        this.timeline = timeline;

        int verticalMargin = this.context.getResources().getDimensionPixelSize(R.dimen.grid_vertical_margin);
        int horizontalMargin = this.context.getResources().getDimensionPixelSize(R.dimen.grid_vertical_margin);
        this.gridDecoration = new GridMarginDecoration(verticalMargin, horizontalMargin, 3);

    }

    /**
     * Both flags are read only when the placeholder row is bound. Set them before notifying the
     * adapter so the next bind shows the intended state.
     */
    public void setLoadFlags(boolean loadFailed, boolean networkError) {
        this.loadFailed = loadFailed;
        this.networkError = networkError;
    }

    /**
     * Converts an adapter position to the string id of the comment at index position-1, because
     * row 0 is the post. For example, position 3 gives the id of the third comment (index 2).
     * Returns null when the comments are null or the index is past the end of the list.
     */
    public String commentId(int position) {
        if (timeline.getComments() != null &&
                timeline.getComments().size() > position - 1 && position >= 0) {
            return "" + timeline.getComments().get(position - 1).getId();
        }else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        if (timeline == null)   return 0;
        // With no comments there are two rows, the post and the placeholder. Otherwise there is
        // one row per comment plus the post, so 5 comments give 6 rows.
        if (timeline.isEmtpyComments()) {
            return 2 ;
        } else {
            return timeline.getComments().size()+1;
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Position 0 gets header id 0 and every other row gets id 1. The sticky-header library
        // therefore draws one header over the post and a single shared header over all comment
        // rows.
        return isHeaderPosition(position) ? 0 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // These type numbers must match the cases in createItemViewHolder and the branches in
        // bindItem.
        if (isHeaderPosition(position)) {
            return 0;
        } else if (isCommentsEmpty()) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Treats a null list the same as an empty one, and returns false while there is no timeline.
     */
    private boolean isCommentsEmpty() {
        return timeline != null && (timeline.getComments() == null || timeline.getComments().isEmpty());
    }

    @Override
    public void onBindHeaderViewHolder(ItemHeadViewHolder itemHeadViewHolder, int position) {
        // The post's header is hidden and its height forced to 0 so no gap appears above the post.
        if (isHeaderPosition(position)) {
            itemHeadViewHolder.titleView.setVisibility(View.GONE);
            itemHeadViewHolder.titleView.setText("");
            itemHeadViewHolder.titleView.getLayoutParams().height = 0;
        } else {
            // The count shown comes from the timeline's comments_count field, not from the size of
            // the loaded comment list.
            String str = context.getResources().getString(R.string.comment_count);
            itemHeadViewHolder.titleView.setText(String.format(str, timeline.getComments_count()));
            itemHeadViewHolder.titleView.setVisibility(View.VISIBLE);
            // Keeps the last bound count view so refreshCommentsCount can change the text without
            // rebinding the row.
            commentsCountView = itemHeadViewHolder.titleView;
        }
    }

    @Override
    public ItemHeadViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return createHeadViewHolder(parent);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * Type 2 returns a NoDataViewHolder, which bindItem later casts back to. Any unknown type
     * falls through default into case 1 and gets the comment layout.
     */
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                // Post and comment rows share ItemViewHolder, which has fields for both layouts.
                // Each bind method uses only the fields of its own layout.
                View postView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dynamic_post, parent, false);
                return new ItemViewHolder(postView);
            default:
            case 1:
                View commentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dynamic_comment, parent, false);
                return new ItemViewHolder(commentView);
            case 2:
                View emptyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dynamic_emtpy, parent, false);
                return new NoDataViewHolder(emptyView);
        }

    }

    public void bindItem(ItemViewHolder holder, int position) {
        // The branch order mirrors getItemViewType, so the cast in the empty branch always meets
        // the holder created for type 2.
        if (isHeaderPosition(position )) {
            // post item
            bindTimelinePost(holder, position);
        } else if (isCommentsEmpty()) {
            // empty item
            ((NoDataViewHolder)holder).showState(loadFailed, networkError);
        } else {
            // comment item
            bindComment(holder, position);
        }
    }

    private void bindTimelinePost(ItemViewHolder holder, int position) {
        holder.postAvatarView.setImageURI(ImageUrlUtils.buildUri(timeline.getAvatar(), "!avatar"));
        holder.postNameView.setText(timeline.getCreated_by());
        holder.postTimeView.setText(DisplayUtils.formatTime(timeline.getCreated_at()));
        // The video link is appended only when the content is non-empty, because appendVideoLink
        // builds on the text already set in the view.
        if (TextUtils.isEmpty(timeline.getContent())) {
            holder.postContentView.setVisibility(View.GONE);
        } else {
            holder.postContentView.setVisibility(View.VISIBLE);
            holder.postContentView.setText(timeline.getContent());
            appendVideoLink(holder.postContentView, timeline.getVideo());
        }
        if (timeline.getImages() != null && timeline.getImages().size() > 0) {
            // Child views are cleared first so that rebinding a recycled holder does not stack old
            // photos.
            holder.imagesGroup.removeAllViews();
            int count = timeline.getImages().size();
            if (timeline.getImages().size() == 4) {
                // four photos: an empty placeholder at index 2 lays them out two per row
                timeline.getImages().add(2, new Collaborator.Photo());
                count = timeline.getImages().size();
            }
            // a single photo takes 2/5 of the width, otherwise three photos per row
            int maxWidth = DisplayUtils.getScreenSize( ((Activity)context)).x
                    - DisplayUtils.dp2px(90);

            // Worked example, assuming a 1080px-wide screen, dp2px(90)=270 and dp2px(2)=6.
            // maxWidth is 810. A single photo is 810*2/5 = 324px. With several photos each cell is
            // (810-12)/3 = 266px.
            int imageSize = count == 1 ? maxWidth*2/5 : (maxWidth-DisplayUtils.dp2px(2)*(3-1))/3;
            // Height is rows times cell size, with no gaps added. Five entries give ceil(5/3)=2
            // rows, so 2*266 = 532px. A single photo is one cell tall.
            int containerHeight = count == 1 ? imageSize : (int)Math.ceil((double)count/3)*imageSize;
            for (int i = 0; i < count; i++) {
                Collaborator.Photo photo = timeline.getImages().get(i);
                SimpleDraweeView simpleDraweeView = new SimpleDraweeView(context);
                simpleDraweeView.setImageURI(ImageUrlUtils.buildUri(photo.getImage(), "!photo"));
                simpleDraweeView.setMinimumWidth(imageSize);
                simpleDraweeView.setMinimumHeight(imageSize);
                holder.imagesGroup.addView(simpleDraweeView);

                // Entries with an empty image get no click listener. The listener receives the
                // whole list, including any placeholder, and the index i.
                if (!TextUtils.isEmpty(photo.getImage())) {
                    simpleDraweeView.setOnClickListener(
                            new TimelinePhotoClickListener((BaseActivity)context, timeline.getImages(), i));
                }
            }
            holder.imagesGroup.setChildViewMargin(DisplayUtils.dp2px(2));

            holder.imagesGroup.setMinimumHeight(containerHeight);
        } else {
            holder.imagesGroup.setMinimumHeight(0);
        }

        // Like state, count and listener are reset on every bind because holders are recycled
        // between positions.
        if (timeline.is_liked()) {
            holder.postLikeBox.setChecked(true);
        } else {
            holder.postLikeBox.setChecked(false);
        }
        holder.postLikeBox.setEnabled(true);
        holder.postLikeBox.setOnClickListener(new PostLikeClickListener(this, position));
        holder.postLikeBox.setText(timeline.getLikes_count()+"");
        holder.postDividerView.setVisibility(View.GONE);
    }

    /**
     * Appends the video title to the text as a clickable link preceded by an arrow icon.
     * Nothing is appended when the title or the link is empty.
     */
    private void appendVideoLink(TextView textView, TimeLineVideo video) {
        if (video == null) {
            return;
        }
        String videoTitle = video.getTitle();
        String videoLink = video.getUrl();
        if (TextUtils.isEmpty(videoTitle) || TextUtils.isEmpty(videoLink)) {
            return;
        }
        // Three spaces separate the content from the title, and the arrow image replaces the
        // middle one. For content "Hi" and title "Go", the text "Hi   Go" has length 7. The image
        // span covers index 3 and the link span covers indices 5 to 7.
        String contentText = textView.getText() + "   "+videoTitle;

        SpannableString spannableString = new SpannableString(contentText);
        Drawable d = ContextCompat.getDrawable(context, R.drawable.right_arrow_little);
        // An ImageSpan draws with the drawable's bounds, so they are set to its intrinsic size
        // first.
        d.setBounds(0,0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), spannableString.length() - videoTitle.length() - 2, spannableString.length() - videoTitle.length() - 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new VideoLinkSpan(this, videoTitle, videoLink), spannableString.length()-videoTitle.length(), spannableString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        // Without LinkMovementMethod, taps never reach the clickable VideoLinkSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void bindComment(ItemViewHolder holder, int position) {
        // Comment rows start at position 1, so the list index is position-1.
        Comment comment = timeline.getComments().get(position-1);
        if (comment != null) {
            holder.commentAvatarView.setImageURI(ImageUrlUtils.buildUri(comment.getAvatar(), "!avatar"));
            holder.commentNameView.setText(comment.getCreated_by());
            holder.commentTimeView.setText(DisplayUtils.formatTime(comment.getCreated_at()));
            holder.commentContentView.setText(comment.getContent());
            holder.commentLikeBox.setVisibility(View.VISIBLE);
            if (comment.is_liked()) {
                holder.commentLikeBox.setChecked(true);
            } else {
                holder.commentLikeBox.setChecked(false);
            }
            holder.commentLikeBox.setEnabled(true);
            holder.commentLikeBox.setText(comment.getLikes_count()+"");
            holder.commentLikeBox.setOnClickListener(new CommentLikeClickListener(this, position));

            // The quoted parent block is shown only for replies. It is hidden otherwise so a
            // recycled holder does not keep a stale quote.
            if (comment.getParent() == null) {
                holder.parentLayout.setVisibility(View.GONE);
            } else {
                holder.parentLayout.setVisibility(View.VISIBLE);
                holder.parentNameView.setText(comment.getParent().getCreated_by());
                holder.parentContentView.setText(comment.getParent().getContent());
            }
            // A tap on the comment body passes both the comment object and its adapter position.
            holder.commentContainer.setOnClickListener(new CommentClickListener(this, comment, position));
        }
    }

    public ItemHeadViewHolder createHeadViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dyanmic_comment_head, parent, false);
        return new ItemHeadViewHolder(view);
    }

    /**
     * Does nothing until the comments header has been bound at least once and its view cached.
     */
    public void refreshCommentsCount() {
        if (commentsCountView != null) {
            String str = context.getResources().getString(R.string.comment_count);
            commentsCountView.setText(String.format(str, timeline.getComments_count()));
        }
    }

    private boolean isHeaderPosition(int position){
        return position == 0;
    }

    /**
     * The first call adopts the given timeline. Later calls treat ti as the next page: its
     * comments are appended, or replace the list when it is empty, and the counts and liked flag
     * are overwritten, while the post's own fields stay. Holding 20 comments and receiving 10
     * gives 30 comments and 31 rows.
     */
    public void updateTimeline(Timeline ti) {
        if (timeline == null) {
            timeline = ti;
            notifyDataSetChanged();
        } else {
            if (timeline.isEmtpyComments()) {
                timeline.setComments(ti.getComments());
            } else {
                timeline.getComments().addAll(ti.getComments());
            }
            timeline.setComments_count(ti.getComments_count());
            timeline.setLikes_count(ti.getLikes_count());
            timeline.setIs_liked(ti.is_liked());
            notifyDataSetChanged();
        }
    }

    public void setActionListener(ItemActionListener listener) {
        this.actionListener = listener;
    }

    public void setDataListener(DataChangeListener listener) {
        this.dataListener = listener;
    }

    /**
     * ViewUtils.inject fills each annotated field by looking up its id in itemView.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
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

        public ItemViewHolder(View itemView) {
            super(itemView);
            ViewUtils.inject(this, itemView);

        }

        /**
         * Updates one row's like box in place; isComment chooses the comment box or the post box.
         * Like the bind methods, it re-enables the box.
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

    public static class ItemHeadViewHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.tv_head_title)
        TextView titleView;
        public ItemHeadViewHolder(View itemView) {
            super(itemView);
            ViewUtils.inject(this, itemView);
        }
    }

    /**
     * Extends ItemViewHolder so onCreateViewHolder can return it as an ItemViewHolder. The
     * constructor sets the empty-state image and texts, then resets the helper.
     */
    public static class NoDataViewHolder extends ItemViewHolder {
        private StateViewHelper stateHelper;

        public NoDataViewHolder(View itemView) {
            super(itemView);
            stateHelper = new StateViewHelper(itemView);
            stateHelper.setEmptyImage(R.drawable.ic_default_comment);
            stateHelper.setEmptyTitle(R.string.emtpy_comment_title, null);
            stateHelper.setEmptyContent(R.string.emtpy_comment_content, null);
            stateHelper.reset();
        }

        /**
         * failed chooses the error state over the empty state, and networkError is passed on to
         * the helper's error display.
         */
        public void showState(boolean failed, boolean networkError) {
            if (failed) {
                stateHelper.showError(true, networkError);
            } else {
                stateHelper.showEmpty(true);
            }
        }
    }
}
