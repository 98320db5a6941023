/*
 * Lists collaborators in a two-column grid. onCreate only starts the request, and
 * CollaboratorsLoadCallback handles the reply. setupList is package-private and builds the grid
 * from the collaborators field, so that field must be filled before setupList runs.
 */
package com.renreto.boombox.module.recom.collaborator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.renreto.boombox.R;
import com.renreto.boombox.api.TracksApi;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.entity.Collaborator;
import com.renreto.boombox.utils.ActivityUtils;
import com.renreto.boombox.utils.GridMarginDecoration;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class CollaborastorsListActivity extends BaseActivity {

    @ViewInject(R.id.list)
    private RecyclerView recyclerView;

    private CollaboratorListAdapter adapter;

    List<Collaborator> collaborators;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, CollaborastorsListActivity.class);
        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collaborasotrs_list);
        ViewUtils.inject(this);
        ActivityUtils.initialize(this);
        loadCollaborators();
    }


    private void loadCollaborators(){
        // The request carries no session token, unlike the other loads in this package.
        TracksApi.getCollaborators(new CollaboratorsLoadCallback(this));
    }


    final void setupList() {
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new CollaboratorListAdapter(collaborators, this);
        recyclerView.setAdapter(adapter);

        int marginHorizontal = getResources().getDimensionPixelSize(R.dimen.spacing_small);
        int marginVertical = getResources().getDimensionPixelSize(R.dimen.spacing_small_2);
        // This decoration gets no span count, unlike the three-column one on the info screen; the
        // vertical and horizontal margins come from different dimensions.
        recyclerView.addItemDecoration(new GridMarginDecoration(marginVertical, marginHorizontal));
    }

}
