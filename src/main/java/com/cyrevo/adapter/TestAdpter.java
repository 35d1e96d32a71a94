package com.cyrevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrevo.ui.CustomProgressBar;
import com.cyrevo.wifiplus.R;

import java.util.List;

/**
 * Lists plain strings in ap_list_item rows. Only the SSID text is filled; the other holder views
 * keep their inflated state.
 */
public class TestAdpter extends BaseAdapter {

    private List<String> mData;
    private Context mContext;
    private ListView mListView;
    public TestAdpter(Context context, List<String> data, ListView listView) {
        mData = data;
        mContext = context;
        mListView  =listView;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the ListView with attachToRoot false applies its layout params without
            // adding the row; the ListView adds it itself.
            convertView = layoutInflater.inflate(R.layout.ap_list_item, mListView, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        // Every row inflated here got a ViewHolder tag, so a recycled row can be cast directly.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.mName.setText(mData.get(position));
        return convertView;
    }


    class ViewHolder {
        public TextView mName;
        public TextView mTip;
        public ImageView mSignal;
        public CustomProgressBar mProgress;
        public ImageView mStar;
        public ViewHolder(View itemView) {
            mName = (TextView) itemView.findViewById(R.id.ssid);
            mTip = (TextView) itemView.findViewById(R.id.tip);
            mSignal = (ImageView) itemView.findViewById(R.id.signal);
            mProgress = (CustomProgressBar) itemView.findViewById(R.id.progress);
            mStar = (ImageView) itemView.findViewById(R.id.iv_star);
        }
    }
}
