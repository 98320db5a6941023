package com.renreto.boombox.module.recom.collaborator;

import android.view.View;

import com.renreto.boombox.R;
import com.renreto.boombox.utils.StateViewHelper;

/**
 * Row shown in place of comments when there are none, or when loading them failed.
 */
public class DynamicDetailsAdapter$NoDataViewHolder extends DynamicDetailsAdapter$ItemViewHolder {
    private StateViewHelper stateHelper;

    public DynamicDetailsAdapter$NoDataViewHolder(View itemView) {
        super(itemView);
        stateHelper = new StateViewHelper(itemView);
        stateHelper.setEmptyImage(R.drawable.ic_default_comment);
        stateHelper.setEmptyTitle(R.string.emtpy_comment_title, null);
        stateHelper.setEmptyContent(R.string.emtpy_comment_content, null);
        // Set up once here; showState only decides between the error view and the empty view.
        stateHelper.reset();
    }

    /**
     * failed takes priority; networkError only selects which error variant is shown.
     */
    public void showState(boolean failed, boolean networkError) {
        if (failed) {
            stateHelper.showError(true, networkError);
        } else {
            stateHelper.showEmpty(true);
        }
    }
}
