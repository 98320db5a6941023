/*
 * Binds one collaborator's Timeline posts to list rows: avatar, the collaborator's name, formatted
 * time, text with an optional video link, like and comment counters, and an image grid. The
 * adapter reads the timelines list it is given but does not modify the list itself. The owner
 * appends items and calls notify. It does, however, change the image list inside a Timeline. Taps
 * on the like and comment controls are only forwarded to the DataChangeListener set through
 * setListener, and nothing happens if none is set. Because rows are recycled, every bind resets
 * visibility, checked state, image grid and padding.
 */
package com.renreto.boombox.module.recom.collaborator;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.entity.Collaborator;
import com.renreto.boombox.entity.TimeLineVideo;
import com.renreto.boombox.entity.Timeline;
import com.renreto.boombox.utils.DataChangeListener;
import com.renreto.boombox.utils.DisplayUtils;
import com.renreto.boombox.utils.GridMarginDecoration;
import com.renreto.boombox.utils.ImageUrlUtils;
import com.renreto.boombox.views.LineChangeViewGroup;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.FindViewHolder> {
    Context context;
    DataChangeListener listener;
    private List<Timeline> timelines;
    Collaborator collaborator;
    private GridMarginDecoration gridDecoration;

    public TimelineAdapter(List<Timeline> timelines, Context context, Collaborator collaborator) {
        this.timelines = timelines;
        this.context = context;
        this.collaborator = collaborator;
        // Both margins come from the same dimension resource, giving a grid decoration with equal
        // spacing and three columns.
        int marginH = this.context.getResources().getDimensionPixelSize(2131165344);
        int marginV = this.context.getResources().getDimensionPixelSize(2131165344);
        gridDecoration = new GridMarginDecoration(marginH, marginV, 3);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as zero rows rather than failing.
        return timelines == null ? 0 : timelines.size();
    }

    @Override
    public FindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFindViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FindViewHolder holder, int position) {
        bindFindViewHolder(holder, position);
    }

    public FindViewHolder createFindViewHolder(ViewGroup parent, int viewType) {
        // Every row comes from one layout; viewType is not used.
        View view = LayoutInflater.from(context).inflate(2130968706, parent, false);
        return new FindViewHolder(view);
    }

    public void bindFindViewHolder(FindViewHolder holder, final int position) {

        final Timeline timeline = timelines.get(position);
        com.b.a.d.a("onBindViewholder : position : " + position + " images : "
                + (timeline.getImages() == null ? 0 : timeline.getImages().size()) + " timeline :"
                + timeline.getContent(), new Object[0]);

        // The avatar view's tag remembers which avatar it last loaded, so a recycled row reloads
        // the image only when the avatar actually changes.
        String url = (String) holder.avatar.getTag();
        if (timeline.getAvatar() != null && !timeline.getAvatar().equals(url)) {
            holder.avatar.setImageURI(ImageUrlUtils.toUri(timeline.getAvatar()));
            holder.avatar.setTag(timeline.getAvatar());
        }

        // The displayed name always comes from the collaborator passed to the constructor, not
        // from the timeline.
        holder.nameText.setText(collaborator.getName());
        holder.timeText.setText(DisplayUtils.formatTime(timeline.getCreated_at()));

        if (TextUtils.isEmpty(timeline.getContent())) {
            holder.contentText.setVisibility(View.GONE);
        } else {
            holder.contentText.setVisibility(View.VISIBLE);
            holder.contentText.setText(timeline.getContent());
            // This must follow setText because bindVideoLink reads the current text back and
            // appends the link to it.
            bindVideoLink(holder.contentText, timeline.getVideo());
        }

        // The checked state is set on every bind so that a recycled row does not keep the previous
        // item's like state.
        if (timeline.is_liked()) {
            holder.likeCheckBox.setChecked(true);
        } else {
            holder.likeCheckBox.setChecked(false);
        }
        holder.likeCheckBox.setEnabled(true);

        holder.likeCheckBox.setText("" + timeline.getLikes_count());
        holder.likeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener receives the requested new state, the opposite of the current
                    // is_liked, and the position captured when the row was bound.
                    listener.onLiked(position, !timeline.is_liked());
                }
            }
        });

        holder.commentsText.setText("" + timeline.getComments_count());
        holder.commentsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onComment(timeline);
                }
            }
        });

        if (timeline.getImages() != null && timeline.getImages().size() > 0) {
            holder.imagesGroup.removeAllViews();
            int count = timeline.getImages().size();
            // four images are laid out as two rows of two by padding the grid with an empty cell
            if (timeline.getImages().size() == 4) {
                // The insertion changes the timeline's own list. After the first bind that list
                // holds five entries, so this branch does not run again for that item. The
                // placeholder has no image and so gets no click listener below.
                timeline.getImages().add(2, new Collaborator.Photo());
                count = timeline.getImages().size();
            }
            // Available width is the screen width minus 90dp of fixed row chrome.
            int maxWidth = DisplayUtils.getScreenSize((Activity) context).x - DisplayUtils.dp2px(90);
            // A single image takes 2/5 of the width. Otherwise there are three columns minus two
            // 2dp gaps. For example, with maxWidth 900px and 2dp = 4px, each cell is (900 - 8) / 3
            // = 297px.
            int childWidth = count == 1 ? maxWidth * 2 / 5 : (int) (((float) maxWidth - (float) DisplayUtils.dp2px(2) * 2) / 3);
            // A single image is square. Otherwise height is the row count times the cell width;
            // five entries give ceil(5/3) = 2 rows, so 594px in the example above.
            int height = count == 1 ? childWidth : (int) Math.ceil((float) count / (float) 3) * childWidth;

            for (int i = 0; i < count; i++) {
                final Collaborator.Photo photo = timeline.getImages().get(i);
                SimpleDraweeView view = new SimpleDraweeView(context);
                view.setImageURI(ImageUrlUtils.toStyledUri(photo.getImage(), "!photo"));
                view.setMinimumWidth(childWidth);
                view.setMinimumHeight(childWidth);
                holder.imagesGroup.addView(view);

                if (TextUtils.isEmpty(photo.getImage())) {
                    continue;
                } else {
                    // The click listener gets the full image list and the index i, which counts
                    // the placeholder cell in the four-image case.
                    view.setOnClickListener(new PhotoClickListener((BaseActivity) context, timeline.getImages(), i));
                }
            }
            holder.imagesGroup.setChildViewMargin(DisplayUtils.dp2px(2));
            holder.imagesGroup.setMinimumHeight(height);
        } else {
            // A recycled row may still hold another post's images, so they are cleared and its
            // minimum height is reset.
            holder.imagesGroup.removeAllViews();
            holder.imagesGroup.setMinimumHeight(0);
        }

        // Only the last row gets extra bottom padding, equal to the difference of two dimensions.
        // Other rows are set back to zero because a recycled row may have been last before.
        if (position == getItemCount() - 1) {
            float padding = DisplayUtils.getDimension(2131165330) - DisplayUtils.getDimension(2131165331);
            holder.rootView.setPadding(0, 0, 0, (int) padding);
        } else {
            holder.rootView.setPadding(0, 0, 0, 0);
        }


    }

    /**
     * Returns without change when there is no video, title or URL. Otherwise it appends three
     * spaces and the title, puts an icon on the middle space and makes the title clickable.
     */
    private void bindVideoLink(TextView contentText, TimeLineVideo video) {
        if (video == null) {
            return;
        }
        final String title = video.getTitle();
        final String url = video.getUrl();
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
            return;
        }

        String text = contentText.getText() +
                "   " +
                title;
        SpannableString spannableString = new SpannableString(text);
        Drawable drawable = ContextCompat.getDrawable(context, 2130903175);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Example: content "Hi" and title "Vid" give "Hi   Vid", length 8. The icon span is
        // [8-3-2, 8-3-1) = [3, 4), the middle space, and the click span below is [5, 8), the
        // title.
        spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE),
                spannableString.length() - title.length() - 2, spannableString.length()
                        - title.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebviewViewActivity.a((BaseActivity) context, title, url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The title is drawn bold in the link color and without the usual underline.
                ds.setFakeBoldText(true);
                ds.setColor(context.getResources().getColor(R.color.topic_link));
                ds.setUnderlineText(false);
            }
        }, spannableString.length() - title.length(), spannableString.length(), Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        contentText.setText(spannableString);
        // A ClickableSpan only receives taps once LinkMovementMethod is set on the TextView.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());

    }

    public void setListener(DataChangeListener listener) {
        this.listener = listener;
    }

    public static class FindViewHolder extends RecyclerView.ViewHolder {

        @ViewInject(R.id.avatar)
        SimpleDraweeView avatar;
        @ViewInject(R.id.name_text)
        TextView nameText;
        @ViewInject(R.id.time_text)
        TextView timeText;

        @ViewInject(R.id.content_text)
        TextView contentText;
        @ViewInject(R.id.comment_checkbox)
        AppCompatCheckBox likeCheckBox;
        @ViewInject(R.id.comment_textview)
        TextView commentsText;

        @ViewInject(R.id.images_group)
        LineChangeViewGroup imagesGroup;

        View rootView;

        public FindViewHolder(View itemView) {
            super(itemView);
            // ViewUtils fills the annotated fields from itemView; rootView is kept so the adapter
            // can set padding on the whole row.
            ViewUtils.inject(this, itemView);
            rootView = itemView;
        }

        /**
         * Lets the fragment refresh the like counter of a visible row directly, without a full
         * rebind.
         */
        public void updateLikes(int count, boolean isLiked) {
            likeCheckBox.setText(count + "");
            likeCheckBox.setChecked(isLiked);
            likeCheckBox.setEnabled(true);
        }


    }

}
