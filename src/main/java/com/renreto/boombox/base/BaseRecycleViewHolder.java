/*
 * Base view holder that lets a subclass find its views once and then bind data for each position.
 * The constructor calls initView and makes the whole item view clickable. A click is forwarded to
 * the OnItemClickListener with the root view, the adapter position and this holder.
 */
package com.renreto.boombox.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renreto.boombox.utils.LogUtils;

public abstract class BaseRecycleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private View rootView;
    private OnItemClickListener clickListener;
    private boolean clickable = true;
    private RecyclerView.Adapter adapter = null;
    private int boundPosition = -1;


    public BaseRecycleViewHolder(View itemView, int viewType, OnItemClickListener listener) {
        super(itemView);
        this.rootView = itemView;
        this.clickListener = listener;
        // initView runs during construction, before a subclass's own field initializers, so a view
        // stored in initView into a subclass field that has an initializer is overwritten
        // afterwards.
        initView(itemView,viewType);
        itemView.setOnClickListener(this);  //回调监听
    }

    public View getRootView() {
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) when the item was removed or an
        // adapter update is still waiting for layout, and that value is passed to the listener
        // unchanged.
        if(clickListener != null && clickable) clickListener.onItemClick(rootView,getAdapterPosition(),this);
        else LogUtils.log("view holder","itemClickListener监听事件不存在或者该item不可响应点击事件");
    }

    /**
     *
     * @param itemView
     * @param viewType item的类型
     */
    public abstract void initView(View itemView,int viewType);


    /**
     * 调用此方法以绑定数据
     * @param data 数据
     * @param position 当前holder的位置
     */
    public abstract void bindData(Object data,int position);

}
