package com.cyrevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrevo.info.ConnectInfo;
import com.cyrevo.info.DataBaseHelper;
import com.cyrevo.util.CommonUtil;
import com.cyrevo.wifiplus.R;

import java.util.List;
import java.util.Set;

/**
 * 以前使用过的《已连接过》WiFi列表
 */
public class WiFiPassAdapter extends BaseAdapter {

    private Context mContext;
    private List<ConnectInfo> mData;
    private ListView mListView;
    public  DataBaseHelper mDataBaseHelper;
    private Set<String> mIsLikeCache;
    /**
     * isLikeCache is the caller's set and is changed in place by like clicks. Each change is also
     * written to the database.
     */
    public WiFiPassAdapter(Context context, List<ConnectInfo> data, ListView listView, Set<String> isLikeCache) {
        mContext = context;
        mData = data;
        mListView  =listView;
        mDataBaseHelper = DataBaseHelper.getInstance(context);
        mIsLikeCache = isLikeCache;
    }

    public void setData(List<ConnectInfo> list) {
        mData = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as empty, and getItem returns null past the end.
        return mData != null ? mData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mData != null && position < mData.size() ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder ;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater layoutInflater = (LayoutInflater) mContext.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.adapter_wifi_pass, mListView, false);
            holder.itemsTitle = (TextView) convertView.findViewById(R.id.ssid);
            holder.connectTime = (TextView) convertView.findViewById(R.id.tv_connect_time);
            holder.connectDate = (TextView) convertView.findViewById(R.id.tv_connect_date);
            holder.passIcon = (ImageView) convertView.findViewById(R.id.iv_pass);
            holder.like = (ImageView) convertView.findViewById(R.id.iv_like);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Binding assumes mData is non-null, which holds whenever getCount reported rows.
        ConnectInfo passDBInfo = mData.get(position);
        final String ssid = passDBInfo.getSsid();
        holder.itemsTitle.setText(ssid);
        // For example, a count of 3 shows as 连接3次.
        holder.connectTime.setText("连接" + passDBInfo.getConnectCount()+"次");
        holder.connectDate.setText("于" + CommonUtil.formatTime (passDBInfo.getStartTime())+"开始使用");

        if (mIsLikeCache.contains(ssid)) {
            holder.like.setImageResource(R.drawable.ic_like_44dp_selected);
        } else {
            holder.like.setImageResource(R.drawable.ic_like_44dp_normal);
        }
        // The icon's tag records the liked state at bind time, and the click reads it rather than
        // the set. The rebind from notifyDataSetChanged refreshes both the tag and the icon.
        holder.like.setTag(mIsLikeCache.contains(ssid));
        // A new listener is attached on every bind so that it captures this row's ssid. Otherwise
        // a recycled row would toggle the previous network.
        holder.like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isLike = (boolean) view.getTag();
                if (isLike) {
                    mIsLikeCache.remove(ssid);
                    mDataBaseHelper.updatePassInfoIsLike(ssid, false);
                } else {
                    mIsLikeCache.add(ssid);
                    mDataBaseHelper.updatePassInfoIsLike(ssid, true);
                }
                notifyDataSetChanged();
            }
        });

        return convertView;


    }

    class ViewHolder {
        private TextView itemsTitle;
        private TextView connectTime;
        private 	TextView connectDate;
        private ImageView passIcon;
        private ImageView like;
    }
}
