/*
 * Binds a list of per-city maps to rows of the item_city layout. Each row shows the city's title
 * and, depending on the map's "new" and "number" values, a badge drawable, a numeric count or no
 * count at all. getView reuses recycled rows through a ViewHolder stored as the row's tag, so the
 * child views are looked up only once per inflated row.
 */
package com.renreto.boombox.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renreto.boombox.R;

import java.util.List;
import java.util.Map;

/**
 * 城市列表Adapter
 */
public class CityListViewAdapter extends BaseAdapter {

    private String TAG = "CityListViewAdapter";

    private Context context;
    /**
     * getView reads each map by the keys "title" (a String) and "new" and "number" (Integers);
     * unboxing throws if "new" or "number" is missing.
     */
    private List<Map<String, Object>> cities;
    private String curCity;
    private int curCityColor;
    private int normalCityColor;

    public CityListViewAdapter(Context context, List<Map<String, Object>> cities, String curCity) {
        this.context = context;
        this.cities = cities;
        this.curCity = curCity;
        this.curCityColor = Color.parseColor("#6fb2e0");
        this.normalCityColor = Color.parseColor("#6d6e71");
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public Object getItem(int position) {
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself, so ids are only stable while the list is not
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A row is inflated only when the list offers no recycled view; otherwise the holder
        // attached at inflation is reused.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_city, null);

            // 初始化控件引用
            viewHolder = new ViewHolder();
            viewHolder.tvCityTitle = (TextView) convertView.findViewById(R.id.tv_city_title);
            viewHolder.tvCityCount = (TextView) convertView.findViewById(R.id.tv_city_count);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Map<String, Object> curCity = cities.get(position);
        viewHolder.tvCityTitle.setText((String) curCity.get("title"));

        // When "new" is 1, badge mode is used: a positive number shows only the badge background
        // with empty text. For example, new=1 and number=3 shows the badge and no "3".
        if (((Integer) curCity.get("new")) == 1) {
            if ((Integer) curCity.get("number") > 0) {
                viewHolder.tvCityCount.setText("");
                viewHolder.tvCityCount.setBackgroundResource(R.drawable.count_new);
                viewHolder.tvCityCount.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tvCityCount.setVisibility(View.GONE);
            }
        } else {
            int cityNumber = (Integer) curCity.get("number");

            if (cityNumber > 0) {
                // The background is cleared because a recycled row may still carry the badge from
                // a city shown in badge mode. For example, number=5 shows plain "5".
                viewHolder.tvCityCount.setBackgroundResource(0);
                viewHolder.tvCityCount.setVisibility(View.VISIBLE);
                viewHolder.tvCityCount.setText(cityNumber + "");
            } else {
                // A zero or negative count hides the view with GONE, so it takes no space in the
                // row.
                viewHolder.tvCityCount.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    private class ViewHolder {
        TextView tvCityTitle;
        TextView tvCityCount;
    }

}
