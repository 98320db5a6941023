/*
 * Lists radio stations as RecyclerView rows with a cover and a name, built from the
 * item_radio_recom layout. Binding wires each row's click region to a RadioItemClickListener that
 * receives the adapter, the station and its position. eventListener is package-private, so code in
 * this package can attach an ItemActionListener to the adapter.
 */
package com.renreto.boombox.module.recom.radio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.renreto.boombox.R;
import com.renreto.boombox.entity.Radio;
import com.renreto.boombox.utils.ImageUrlUtils;
import com.renreto.boombox.utils.ItemActionListener;

import java.util.List;

public class RadioRecomAdapter extends RecyclerView.Adapter {

    ItemActionListener eventListener;

    private List<Radio> radios;
    private Context context;

    public RadioRecomAdapter(List<Radio> radios, Context context) {
        this.context = context;
        this.radios = radios;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // inflateViewHolder returns RadioRecomViewHolder for any viewType, so every holder that
        // reaches this cast has that type.
        bindViewHolder((RadioRecomViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public RadioRecomViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_radio_recom, parent, false);
        return new RadioRecomViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // Zero rows when no list was supplied.
        return radios == null ? 0 : radios.size();
    }

    public void bindViewHolder(RadioRecomViewHolder holder, int position) {
        Radio radio = radios.get(position);
        // The cover address is built by ImageUrlUtils.getUrl with the "!radio" suffix.
        holder.cover.setImageURI(ImageUrlUtils.getUrl(radio.getCover(), "!radio"));
        holder.name.setText(radio.getName());
        // The position is captured at bind time. The listener is replaced on every rebind, so it
        // stays tied to the station now shown in the row.
        holder.clickTarget.setOnClickListener(new RadioItemClickListener(this, radio, position));
    }

    public static class RadioRecomViewHolder extends RecyclerView.ViewHolder {

        @ViewInject(2131558795)
        TextView name;

        @ViewInject(R.id.pic_radio_cover)
        SimpleDraweeView cover;

        @ViewInject(R.id.item_click_region)
        View clickTarget;

        public RadioRecomViewHolder(View itemView) {
            super(itemView);
            ViewUtils.inject(this, itemView);


        }
    }
}
