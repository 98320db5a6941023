/*
 * Base RecyclerView adapter that keeps one item list and one click listener for its subclasses.
 * onCreateViewHolder inflates the layout chosen by getLayoutId for the view type and passes it,
 * with the listener, to the subclass's createViewHolder. onBindViewHolder looks up the item at the
 * position and hands it to the holder's bindData, or hands it null when there is none. Item count
 * follows the current list, and a null list counts as empty.
 */
package com.renreto.boombox.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class BaseRecycleAdapter extends RecyclerView.Adapter {

    private Context appContext;
    private List<? extends Object> items;
    private OnItemClickListener itemClickListener;


    public BaseRecycleAdapter(Context context, List<? extends Object> items, OnItemClickListener listener) {
        // Only the application context is kept, so the adapter holds no reference to the Context
        // that was passed in.
        appContext = context.getApplicationContext();
        this.items = items;
        this.itemClickListener = listener;
    }

    /**
     * 创建baseItemHolder
     * @param viewType item的类型
     */
    public BaseRecycleViewHolder createItemHolder(ViewGroup parent, int viewType ){
        // Inflating with the parent but attachToRoot false gives the item the parent's layout
        // params while leaving it to the RecyclerView to attach the view.
        View view = LayoutInflater.from(appContext).inflate(getLayoutId(viewType), parent, false);
        return createViewHolder(parent,view,viewType,itemClickListener);      //子类真正创建viewHolder的方法
    }

    /**
     * 将数据绑定到holder
     * @param holder
     * @param position 该holder的位置
     */
    public void bindItemHolder(BaseRecycleViewHolder holder,int position){
        Object object = null;

        // A null list or an out-of-range position binds null, so every bindData must accept null
        // data.
        if(items != null && position < items.size() && position >= 0) object = items.get(position);
        holder.bindData(object,position);

    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds as long as holders come only from createItemHolder, which returns
        // BaseRecycleViewHolder.
        bindItemHolder((BaseRecycleViewHolder) holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent,viewType);
    }

    /**
     * 获取每一个holder的layout
     * @param type
     */
    protected abstract int getLayoutId(int type);

    /**
     * 创建真正的viewHolder
     * @param parent
     * @param view 已加载的item布局
     * @param viewType item的类型
     * @param listener
     */
    protected abstract BaseRecycleViewHolder createViewHolder( ViewGroup parent,View view, int viewType ,OnItemClickListener listener);


    /**
     * This only swaps the reference; the RecyclerView shows the new list after the caller issues a
     * notify call.
     */
    public void setItems(List<? extends Object> items) {
        this.items = items;
    }

    /**
     * Each holder gets the listener when it is created, so a new listener reaches only holders
     * created after this call.
     */
    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public List<? extends Object> getItems() {
        return items;
    }
}
