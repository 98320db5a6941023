package com.renreto.boombox.module.recom.radio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreto.boombox.R;
import com.renreto.boombox.entity.Radio;
import com.renreto.boombox.utils.ImageUrlUtils;
import com.renreto.boombox.utils.ItemActionListener;

import java.util.List;

/**
 * Lists recommended radios. Clicks go through RadioItemClickListener, which receives this adapter,
 * the radio and its position.
 */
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
        bindViewHolder((RadioRecomAdapter$RadioRecomViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public RadioRecomAdapter$RadioRecomViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_radio_recom, parent, false);
        return new RadioRecomAdapter$RadioRecomViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return radios == null ? 0 : radios.size();
    }

    public void bindViewHolder(RadioRecomAdapter$RadioRecomViewHolder holder, int position) {
        Radio radio = radios.get(position);
        // "!radio" selects the radio cover variant.
        holder.cover.setImageURI(ImageUrlUtils.getUrl(radio.getCover(), "!radio"));
        holder.name.setText(radio.getName());
        // The position is captured at bind time, so it can go stale if the list changes without a
        // rebind.
        holder.clickTarget.setOnClickListener(new RadioItemClickListener(this, radio, position));
    }
}
