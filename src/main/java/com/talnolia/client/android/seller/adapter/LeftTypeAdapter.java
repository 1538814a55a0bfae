/*
 * Fills the left-hand category list, one row per map in the list passed in, showing its "typeName"
 * value. The adapter keeps that list by reference, so rows added or removed by the owner appear
 * after notifyDataSetChanged. One index is stored as the selection: that row gets a white
 * background and the highlight text colour, and every other row gets a transparent background and
 * the normal text colour. setSelectedItem only records the index, so the caller must also call
 * notifyDataSetChanged.
 */
package com.talnolia.client.android.seller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnolia.client.android.seller.R;

import java.util.List;
import java.util.Map;

public class LeftTypeAdapter extends BaseAdapter {

	private List<Map<String, String>> dataList;

	private LayoutInflater mInflater;

	private Context mContext;

	/**
	 * Highlighted row index. It starts at 0, so the first row is highlighted before any click, and
	 * it is not checked against the list size.
	 */
	private int selectedPosition = 0;

	public LeftTypeAdapter(Context context, List<Map<String, String>> objects) {
		super();
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		this.dataList = objects;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids are not stable when the list is refilled.
		return position;
	}

	/**
	 * Only stores the index. Nothing redraws until notifyDataSetChanged is called.
	 */
	public void setSelectedItem(int i) {
		this.selectedPosition = i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MyHolder mh = null;
		// A recycled row already carries its holder as its tag, so inflating and findViewById
		// happen only for new rows.
		if (convertView == null) {
			mh = new MyHolder();
			convertView = mInflater.inflate(R.layout.item_left_type, null);
			// The layout is inflated without a parent, so list layout params are set here to make
			// the row fill the list width.
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			mh.goodsTypeName = (TextView) convertView
					.findViewById(R.id.goodsTypeName);
			mh.layout = (LinearLayout) convertView.findViewById(R.id.itemlay);
			convertView.setTag(mh);
		} else {
			mh = (MyHolder) convertView.getTag();
		}
		mh.goodsTypeName.setText(dataList.get(position).get("typeName"));

		//对被选择的项添加颜色标记
		if (position == selectedPosition) {
			// Both branches set the background and the text colour, because a recycled row may
			// still show the highlight from an earlier position.
			mh.layout.setBackgroundColor(Color.WHITE);
			mh.goodsTypeName.setTextColor(0xFFF15B54);
		} else {
			mh.layout.setBackgroundColor(Color.TRANSPARENT);
			mh.goodsTypeName.setTextColor(0xFF5E5E5E);
		}
		return convertView;
	}

	private class MyHolder {
		public TextView goodsTypeName;
		public LinearLayout layout;
	}
}
