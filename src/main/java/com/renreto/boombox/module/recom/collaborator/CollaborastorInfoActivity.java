/*
 * Shows a collaborator's profile: a cover taken from the first album image, the name, a
 * description, optional Weibo and WeChat lines, and a three-column grid of album photos. The
 * Collaborator arrives as a Serializable extra put by start(), and onCreate reads it before
 * filling the views, so that extra must be present. As the app bar collapses, onOffsetChanged
 * fades in the collapsed name and the toolbar background view, and fades out the cover overlay and
 * the toolbar's own background drawable.
 */
package com.renreto.boombox.module.recom.collaborator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.entity.Collaborator;
import com.renreto.boombox.utils.ActivityUtils;
import com.renreto.boombox.utils.DisplayUtils;
import com.renreto.boombox.utils.GridMarginDecoration;
import com.renreto.boombox.utils.ImageUrlUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class CollaborastorInfoActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener {

    @ViewInject(R.id.cover)
    private SimpleDraweeView coverImage;
    @ViewInject(R.id.overlay_view)
    private View overlayView;
    @ViewInject(R.id.collapsed_name)
    private TextView collapsedNameView;

    @ViewInject(R.id.name)
    private TextView nameView;

    @ViewInject(R.id.app_bar)
    private AppBarLayout appBarLayout;
    @ViewInject(R.id.toolbar_background_view)
    private View toolbarBackgroundView;
    @ViewInject(R.id.toolbar)
    private Toolbar toolbar;

    @ViewInject(R.id.description)
    private TextView descriptionView;

    @ViewInject(R.id.weibo)
    private TextView weiboView;

    @ViewInject(R.id.wechat)
    private TextView wechatView ;

    @ViewInject(R.id.photos_recycler)
    private RecyclerView photosRecycler;

    private Collaborator collaborator;
    private GridPhotosAdapter photosAdapter;



    /**
     * Opens this screen; the extra key here must match the one readCollaborator reads.
     */
    public static void start(Activity activity, Collaborator collaborator) {
        Intent intent = new Intent(activity, CollaborastorInfoActivity.class);
        intent.putExtra("collaborator", collaborator);
        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collaborastor_info);
        ViewUtils.inject(this);

        ActivityUtils.initialize(this);
        readCollaborator();
        populateUi();
    }


    private void readCollaborator() {
        collaborator = (Collaborator) getIntent().getSerializableExtra("collaborator");
    }


    private void populateUi() {
        appBarLayout.addOnOffsetChangedListener(this);
        // With no albums the URL stays empty and is still passed to buildUrl.
        String url = "";
        if (collaborator.getAlbums() != null && collaborator.getAlbums().size() > 0) {
            url = collaborator.getAlbums().get(0).getImage();
        }
        coverImage.setImageURI(ImageUrlUtils.buildUrl(url, ""));
        collapsedNameView.setText(collaborator.getName());
        nameView.setText(collaborator.getName());

        descriptionView.setText(collaborator.getDescription());

        // TextUtils.isEmpty treats null and empty alike, and either hides the line with GONE so it
        // takes no space; otherwise the value is shown after its label.
        if (TextUtils.isEmpty(collaborator.getWeibo())) {
            weiboView.setVisibility(View.GONE);
        } else {
            weiboView.setText("微博:" + collaborator.getWeibo());
        } 

        if (TextUtils.isEmpty(collaborator.getWechat())) {
            wechatView.setVisibility(View.GONE);
        } else {
            wechatView.setText("微信:" + collaborator.getWechat());
        }

        // As in the cover lookup above, a collaborator without albums counts as having none.
        int photoSize = DisplayUtils.calculateSize(this,
                collaborator.getAlbums() == null ? 0 : collaborator.getAlbums().size(), 32, false);
        // The three columns here must match the span count given to GridMarginDecoration below.
        photosRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        photosAdapter = new GridPhotosAdapter(collaborator.getAlbums(), this, photoSize);
        photosRecycler.setAdapter(photosAdapter);
        // Both margins read the same dimension, spacing_mlarge.
        int marginHorizontal = getResources().getDimensionPixelSize(R.dimen.spacing_mlarge);
        int marginVertical = getResources().getDimensionPixelSize(R.dimen.spacing_mlarge);
        photosRecycler.addItemDecoration(new GridMarginDecoration(marginVertical, marginHorizontal, 3));
    }


    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // percent goes from 0 with the bar fully expanded to 1 when fully collapsed. For example,
        // offset -150 with a scroll range of 300 gives 0.5, so the name and toolbar background
        // view are at alpha 0.5, the overlay is at 0.5, and the toolbar drawable gets
        // (int)(255*0.5) = 127.
        float percent = (float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();
        float invertPercent = 1f - percent;
        collapsedNameView.setAlpha(percent);
        overlayView.setAlpha(invertPercent);
        toolbarBackgroundView.setAlpha(percent);
        toolbar.getBackground().setAlpha((int) (255 * invertPercent));
    }

}
