package com.cyrevo.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrevo.wifiplus.R;

import java.util.List;

public class PassExitAdapter extends BaseAdapter{

	private Context mContext;
	private boolean mIsExitPass;
	private List<ScanResult> mList;
	public PassExitAdapter(Context context,List<ScanResult>list,boolean isExitPass){
		this.mIsExitPass = isExitPass;
		this.mContext = context;
		this.mList=list;
	}

	/**
	 * Keeps the caller's list itself, not a copy, and redraws the rows.
	 */
	public void reloadData(List<ScanResult> list) {
		this.mList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The list must stay non-null while the adapter is attached, since its size is read
		// directly.
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Tag tag = null;
		View view = null;
		if(convertView==null){
			// mIsExitPass is fixed at construction, so every recycled row came from the same
			// layout; both layouts must contain item_wife_name.
			if(mIsExitPass){
				view = View.inflate(mContext, R.layout.activity_list_item, null);
			}else
				view = View.inflate(mContext, R.layout.activity_wifinamelist_item, null);
			tag = new Tag();
			tag.mName = (TextView) view.findViewById(R.id.item_wife_name);
			view.setTag(tag);
		}else{
			view = convertView;
			tag = (PassExitAdapter.Tag) convertView.getTag();
		}
		ScanResult sr = mList.get(position);
		tag.mName.setText(sr.SSID);
		return view;
	}
	class Tag{
		TextView mName;
	}
}
