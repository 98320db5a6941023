/*
 * Shows a timeline post with its comments and lets the user page in more comments, pull to
 * refresh, like the post or a comment, and write a comment or a reply. onCreate reads the intent
 * extras, wires the views and listeners, then sends the first comment request. The callback and
 * listener classes each receive this activity and call back into its package-visible members.
 * Paging relies on minCommentId, the lowest comment id seen so far, while canComment and replying
 * gate and track the comment panel. Without a token, likes only change the local model and the
 * visible row.
 */
package com.renreto.boombox.module.recom.collaborator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.api.ApiClient;
import com.renreto.boombox.api.BoomboxApi;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.base.BaseApp;
import com.renreto.boombox.entity.Collaborator;
import com.renreto.boombox.entity.Comment;
import com.renreto.boombox.entity.Timeline;
import com.renreto.boombox.utils.ActivityUtils;
import com.renreto.boombox.utils.DialogUtils;
import com.renreto.boombox.utils.DisplayUtils;
import com.renreto.boombox.utils.LogUtils;
import com.renreto.boombox.utils.StateViewHelper;
import com.renreto.boombox.utils.UserSession;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

public class DynamicDetailsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
   
   public static void start(Activity activity, Timeline timeline, Collaborator collaborator) {
      Intent intent = new Intent(activity, DynamicDetailsActivity.class);
      intent.putExtra("timeline", timeline);
      // The collaborator id is sent as a String, which loadExtras reads back with getStringExtra.
      intent.putExtra("collaborator_id", "" + collaborator.getId());
      activity.startActivity(intent);
   }
   
   @ViewInject(R.id.promotion_swipe_refresh_layout)
   private SwipeRefreshLayout refreshLayout;
   @ViewInject(R.id.promotion_recycler_view)
   private RecyclerView recyclerView;
   
   private StickyRecyclerHeadersDecoration headerDecoration;
   @ViewInject(R.id.fab)
   private FloatingActionButton fab;
   @ViewInject(R.id.bottom_container)
   private View commentPanel;
   @ViewInject(R.id.comment_edit_text)
   AppCompatEditText commentEditText;
   @ViewInject(R.id.comment_tip)
   TextView commentTip;
   @ViewInject(R.id.send_button)
   ImageButton sendButton;
   @ViewInject(R.id.promotion_root_layout)
   private RelativeLayout rootLayout;

   DynamicDetailsAdapter adapter;

   StateViewHelper stateHelper;
   Timeline timeline;
   private Collaborator collaborator;
   int replyIndex;
   boolean replying = false;
   /**
    * Long.MAX_VALUE means no comment has been seen yet, so the first request sends no cursor.
    */
   private long minCommentId = Long.MAX_VALUE;
   private String collaboratorId = null;
   private String topicId = null;
   boolean loading = false;
   /**
    * Set false once a comment post is sent, and it blocks further sends while it stays false.
    */
   volatile boolean canComment = true;
   /**
    * Adapter position of the comment being answered; -1 or 0 gives a plain comment, since
    * sendComment only uses positive values.
    */
   int replyToPosition = -1;
   
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      View view = LayoutInflater.from(this).inflate(R.layout.activity_comments, null);
      setContentView(view);
      // Injection must come before initViews and stateHelper use the annotated fields.
      ViewUtils.inject(this);
      ActivityUtils.initActivity(this);
      
      stateHelper = new StateViewHelper(view);
      stateHelper.setLoadingLayout(2130903129);
      stateHelper.setEmptyLayout(R.string.empty_collaborator, null);
      stateHelper.setErrorLayout(R.string.network_no_response, null);
      
      // Extras must be read first, because initViews builds the adapter from timeline and
      // loadComments needs the ids.
      loadExtras();
      initViews();
      
      // The first load is not a refresh, so the loading dialog shows and any comments carried by
      // the timeline supply the cursor.
      loadComments(false);
   }
   
   private void loadExtras() {
      timeline=(Timeline)getIntent().getSerializableExtra("timeline");
      collaborator=(Collaborator)getIntent().getSerializableExtra("collaborator");
      // Seeds the paging cursor from comments already inside the intent's timeline.
      updateMinCommentId(timeline);
      collaboratorId = getIntent().getStringExtra("collaborator_id");
      topicId = getIntent().getStringExtra("topic_id");
      
      // A timeline's own id overrides any topic_id extra.
      if (timeline != null) {
         topicId = "" + timeline.getId();
      }

   }
   
   // Keeps the lowest comment id seen so far, used as the paging cursor
   private void updateMinCommentId(Timeline timeline) {
      if (timeline != null && timeline.getComments() != null && !timeline.getComments().isEmpty()) {
         
         // Uses the last comment of the list. For example, with minCommentId at MAX and a last id
         // of 57 it becomes 57, and a later list ending at 80 keeps 57.
         long lastId = timeline.getComments().get(timeline.getComments().size() - 1).getId();
         minCommentId = minCommentId <= lastId ? minCommentId : lastId;
      }
   }
   
   private void loadComments(final boolean refresh) {
      String minId = null;
      
      // A refresh skips the dialog, because the swipe indicator is already showing, and it sends
      // no cursor.
      if (!refresh) {
         DialogUtils.showLoadingDialog(this);
         if (minCommentId != Long.MAX_VALUE) {
            minId = "" + minCommentId;
         }
      }
      
      // Retrieve data from server
      ApiClient.getComments(UserSession.getToken(), collaboratorId, topicId, minId,
              new LoadCommentsCallback(this, refresh));
   }
   
   private void setRefreshing(boolean refreshing) {
      refreshLayout.setRefreshing(refreshing);
      
   }


   
   private void initViews() {
      
      rootLayout.addOnLayoutChangeListener(new LayoutChangeListener(this));
      
      
      refreshLayout.setOnRefreshListener(this);
      
      recyclerView.setLayoutManager(new LinearLayoutManager(this));
      
      adapter = new DynamicDetailsAdapter(this, timeline);
      adapter.setReplyClickListener(new ReplyClickListener(this));
      adapter.setReplyLongClickListener(new ReplyLongClickListener(this));
      recyclerView.setAdapter(adapter);
      headerDecoration = new StickyRecyclerHeadersDecoration(adapter);
      recyclerView.addItemDecoration(headerDecoration);
      recyclerView.addOnScrollListener(new ScrollListener(this));
      fab.setOnClickListener(new FabClickListener(this));
      
      commentEditText.addTextChangedListener(new CommentTextWatcher(this));
      // The send button starts disabled while the field is empty.
      sendButton.setEnabled(false);
      sendButton.setOnClickListener(new SendClickListener(this));
   }
   
   final void hideCommentBox() {
      commentPanel.setVisibility(View.GONE);
      // Clears the flag so other code sees the panel as closed.
      replying = false;
      commentEditText.clearFocus();
      fab.show();
      ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
              .hideSoftInputFromWindow(commentEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
   }
   
   private void showCommentBox(String replyName) {
      // An empty or null name gives the plain comment hint. Otherwise the reply hint is followed
      // by the name.
      String hint = (TextUtils.isEmpty(replyName)
              ? DisplayUtils.getString(R.string.comment_hint) : DisplayUtils.getString(
              R.string.reply_comment_hint) + replyName);
      // Drops any earlier draft before the panel opens.
      commentEditText.setText("");
      commentPanel.setVisibility(View.VISIBLE);
      commentEditText.setHint(hint);
      replying = true;
      fab.hide();
      commentEditText.requestFocus();
      
      ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
              .toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
   }
   
   private void sendComment(String content) {
      // Whitespace-only text is ignored, and content must not be null.
      if (TextUtils.isEmpty(content.trim())) {
         return;
      }
      if (!canComment) {
         BaseApp.showShortToast(DisplayUtils.getString(R.string.cant_send_comment));
         return;
      }
      
      // The topic comes from timeline, so timeline must be non-null here even though loadExtras
      // allows null.
      String topic = "" + timeline.getId();
      String replyId = null;
      // Position 0 or -1 sends no reply id, so the comment is posted to the topic itself.
      if (replyToPosition > 0) {
         replyId = adapter.commentId(replyToPosition);
      }
      
      LogUtils.logEvent("comment", "提交评论");
      DialogUtils.showLoadingDialog(this);
      BoomboxApi.postComment(UserSession.getToken(), topic, replyId, content,
              new CommentCallback(this));
      // Cleared only after the request is issued, so an early return above leaves sending allowed.
      canComment = false;
   }
   
   final void toggleLike(final boolean isLike, final int position, final Timeline timeline, final boolean isComment) {
      // Without a token only the local state is updated
      if (TextUtils.isEmpty(UserSession.getToken())) {
         // Returns without any request to the server.
         applyLikeState(isLike, position, timeline, isComment);
         return;
      }
      
      String id;
      String type;
      if (isComment) {
         // Comments start at adapter position 1, so position 3 maps to comments index 2.
         Comment comment = timeline.getComments().get(position - 1);
         id = ""+comment.getId();
         type = "BoomComment";
      } else {
         id = ""+timeline.getId();
         type = "BoomTopic";
      }
      
      BoomboxApi.setLike(UserSession.getToken(), type, id, isLike,
              new LikeCallback(this, isLike, position, timeline,isComment));
   }
   
   final void applyLikeState(boolean isLike, int position, Timeline timeline,boolean isComment) {
      int likesCount;
      if (!isComment) {
         // Count moves by one either way. A like on 5 gives 6 and marks the item liked.
         if (isLike) {
            timeline.setLikes_count(timeline.getLikes_count() + 1);
            timeline.setIs_liked(true);
         } else {
            timeline.setLikes_count(timeline.getLikes_count() - 1);
            timeline.setIs_liked(false);
         }
         likesCount = timeline.getLikes_count();
      }
      else {
         Comment comment = timeline.getComments().get(position - 1);
         if (isLike) {
            comment.setLikes_count(comment.getLikes_count() + 1);
            comment.setIs_liked(true);
         } else {
            comment.setLikes_count(comment.getLikes_count() - 1);
            comment.setIs_liked(false);
         }
         likesCount = comment.getLikes_count();
      }
      // Returns null when the row is not laid out, and then only the model is updated.
      DynamicDetailsAdapter.ItemViewHolder holder = (DynamicDetailsAdapter.ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
      if (holder != null) {
         holder.setLikeState(likesCount, isLike,isComment);
      }
   }
   
   @Override
   public void onRefresh() {
      // Shows the indicator at once, before the request is sent.
      setRefreshing(true);
      loadComments(true);
   }
   
}
