package com.talnolia.client.android.seller;

import com.talnolia.client.android.seller.ui.CommodityOrderListFragment;

import java.util.ArrayList;
import java.util.List;

/** The host of the goods-order list, which calls it back as the main screen of the earlier version was. */
public class OrderHost extends GoodsHost implements CommodityOrderListFragment.onNewOrderComeListener {

	/**
	 * Each callback appends one entry, "new:<count>" or "max:<id>", in the order the fragment made
	 * the calls.
	 */
	public final List<String> calls = new ArrayList<String>();

	@Override
	public void onNewOrderCome(int count) {
		calls.add("new:" + count);
	}

	@Override
	public void changeServiceMaxOrderId(String maxOrderId) {
		calls.add("max:" + maxOrderId);
	}
}
