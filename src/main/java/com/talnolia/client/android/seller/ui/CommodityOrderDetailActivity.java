/*
 * Shows one commodity order fetched from the server and lets the seller accept, close or cancel
 * it, depending on the status the screen was opened with. onCreate reads the order id, status and
 * list position from the launching Intent. It wires a confirmation dialog to each footer button
 * and then starts the detail request. orderDetailListHandler fills the header rows, the free-form
 * extra-info rows and the item list, then reveals the buttons that fit the status. A confirmed
 * action goes through processOrder, and processOrderHandler hands the position back to the caller
 * and closes the screen.
 */
package com.talnolia.client.android.seller.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.async.AccessNetworkAsync;
import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.domain.Role;
import com.talnolia.client.android.seller.service.ApplicationContext;
import com.talnolia.client.android.seller.service.BaseHandler;
import com.talnolia.client.android.seller.utils.StringUtils;
import com.talnolia.client.android.seller.widget.MessageBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class CommodityOrderDetailActivity extends Activity{
	
	private TextView tv_title;
	
	private GifImageView loadingImg;
	private RelativeLayout loadingLay;
	private ListView orderDetailListView;
	/**
	 * Footer inflated in onCreate that holds the three action buttons, which is why they are
	 * looked up through it rather than through the activity.
	 */
	private View footerView;
	private TextView customerAddressTv;
	private TextView customerNameTv;
	private TextView customerTelTv;
	private TextView deliverTimeTv;
	private TextView payTextTv;
	private TextView orderSummaryTv;
	private TextView nameTip;
	private TextView telTip;
	private TextView registerMobileTv;
	private RelativeLayout addressLay;
	private RelativeLayout namePhoneLay;
	private RelativeLayout registerMobileLay;
	private RelativeLayout deliverTimeLay;
	private RelativeLayout payTextLay;
	private RelativeLayout orderSummaryLay;
	private LinearLayout otherInfoLay;
	private Button acceptOrder;
	private Button confirmOrder;
	private Button abolishOrder;
	
	private goodsOrderAdapter orderDetailAdapter;
	/**
	 * Backing list shared by reference with orderDetailAdapter; the detail handler appends one map
	 * per ordered item and then notifies the adapter, so this must stay the same list instance.
	 */
	private List<Map<String, String>> orderDetailList=new ArrayList<Map<String, String>>();
	
	private String mOrderId;
	/**
	 * Status supplied by the caller; it decides which footer buttons appear and which result code
	 * a successful action returns.
	 */
	private String mOrderStatus;
	/**
	 * Row index in the caller's list, 0 when the extra is absent, echoed back unchanged under
	 * "currentPosition".
	 */
	private int mCurrentPosition;
	
	private String userRoleName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_goods_order_detail);
		
		tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setText("商品订单详情");
		// With no role, userRoleName stays null.
		Role role = ApplicationContext.mApplicationContext.getUserRole();
		if(null != role){
			userRoleName = role.getRoleName();
		}
		loadingImg = (GifImageView) findViewById(R.id.loadingImg);
	    loadingImg.setImageResource(R.drawable.loading);
	    loadingLay = (RelativeLayout) findViewById(R.id.loadingLay);
		orderDetailListView = (ListView) findViewById(R.id.goodsOrderDetailList);
		footerView = LayoutInflater.from(this).inflate(R.layout.view_footer_buttons_view, null);
		// The footer is added before setAdapter because older ListView versions accept footers
		// only before an adapter is set; the buttons therefore scroll in after the last item row.
		orderDetailListView.addFooterView(footerView);
		
		orderDetailAdapter = new goodsOrderAdapter(orderDetailList);
		orderDetailListView.setAdapter(orderDetailAdapter);
		
		customerAddressTv = (TextView) findViewById(R.id.customerAddress);
		customerNameTv = (TextView) findViewById(R.id.customerName);
		customerTelTv = (TextView) findViewById(R.id.customerTel);
		registerMobileTv = (TextView) findViewById(R.id.registerMobile);
		deliverTimeTv = (TextView) findViewById(R.id.deliverTime);
		payTextTv = (TextView) findViewById(R.id.payText);
		orderSummaryTv = (TextView) findViewById(R.id.orderSummary);
		
		nameTip = (TextView) findViewById(R.id.nameTip);
		telTip = (TextView) findViewById(R.id.telTip);
		
		addressLay = (RelativeLayout) findViewById(R.id.addressLay);
		namePhoneLay = (RelativeLayout) findViewById(R.id.namePhoneLay);
		registerMobileLay = (RelativeLayout) findViewById(R.id.registerMobileLay);
		deliverTimeLay = (RelativeLayout) findViewById(R.id.deliverTimeLay);
		payTextLay = (RelativeLayout) findViewById(R.id.payTextLay);
		orderSummaryLay = (RelativeLayout) findViewById(R.id.orderSummaryLay);
		otherInfoLay = (LinearLayout) findViewById(R.id.otherInfoLay);
		
		Intent intent = getIntent();
		mOrderId = intent.getStringExtra("orderId");
		mOrderStatus = intent.getStringExtra("orderStatus");
		mCurrentPosition = intent.getIntExtra("position", 0);
		
		acceptOrder = (Button) footerView.findViewById(R.id.acceptOrder);
		confirmOrder = (Button) footerView.findViewById(R.id.confirmOrder);
		abolishOrder = (Button) footerView.findViewById(R.id.abolishOrder);
		// Each button only opens a confirmation dialog; the request is sent from the positive
		// button, and the negative button's null listener just dismisses the dialog.
		acceptOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				AlertDialog.Builder builder = new AlertDialog.Builder(CommodityOrderDetailActivity.this);
				builder.setTitle("提示");
				builder.setMessage("您确定要接单吗?");
				builder.setPositiveButton("确定", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						processOrder("acceptOrder");
					}
				});
				builder.setNegativeButton("取消", null);
				builder.show();				
			}
		});
		confirmOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				AlertDialog.Builder builder = new AlertDialog.Builder(CommodityOrderDetailActivity.this);
				builder.setTitle("提示");
				builder.setMessage("您确定要结单吗?");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						processOrder("confirmOrder");
					}
				});
				builder.setNegativeButton("取消", null);
				builder.show();
			}
		});
		abolishOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				AlertDialog.Builder builder = new AlertDialog.Builder(CommodityOrderDetailActivity.this);
				builder.setTitle("提示");
				builder.setMessage("您确定要取消此订单吗?取消后该订单将作废!");
				builder.setPositiveButton("确定", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						processOrder("abolishOrder");
					}
				});
				builder.setNegativeButton("取消", null);
				builder.show();					
			}
		});
		
		// Sent last, after every view and the order id are in place, because the response handler
		// writes straight into these fields.
		findGoodsOrderDetail();
				
		ApplicationContext.mApplicationContext.addActivity(this);
	}
	
	// 按操作类型(接单/结单/取消)提交订单处理请求
	private void processOrder(String type){
		// Each of the three button strings selects its own endpoint, and a string matching none
		// leaves the URL empty. The only parameter is the order id, sent under the
		// "orderHeader.order_id" key.
		String url ="";
		if("acceptOrder".equals(type)){
			url = Constant.URL_ACCEPT_ORDER;
		} else if ("confirmOrder".equals(type)) {
			url = Constant.URL_CONFIRM_ORDER;
		} else if ("abolishOrder".equals(type)) {
			url = Constant.URL_ABOLISH_ORDER;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("orderHeader.order_id",mOrderId);
		
		AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(this, params, url, true);
		accessNetworkAsyn.execute(processOrderHandler);
	}
	
	/**
	 * On success the result code depends on the status the screen was opened with:
	 * RESU_NEED_REFRESH_BOOK for BOOK and RESU_NEED_REFRESH_ACCEPT for ACCEPT. Any other status sets
	 * no result code, so the caller gets the default. The list position is passed back so the caller
	 * can tell which row changed.
	 */
	private Handler processOrderHandler = new BaseHandler(this) {
		@Override
		public void processSuccessData(Message msg) {
			MessageBox.CreateToast(CommodityOrderDetailActivity.this, "操作成功").show();
			Intent resIntent = new Intent();
			resIntent.putExtra("currentPosition", mCurrentPosition);
			if("BOOK".equals(mOrderStatus)){
				setResult(Constant.RESU_NEED_REFRESH_BOOK, resIntent);				
			} else if("ACCEPT".equals(mOrderStatus)){
				setResult(Constant.RESU_NEED_REFRESH_ACCEPT, resIntent);				
			}
			// finish runs after setResult so the caller receives the code and Intent set just
			// above.
			finish();			
		}
	};
	
	private void findGoodsOrderDetail() {
		HashMap<String, String> params = new HashMap<String, String>();
		// The lookup sends the id under "orderBody.order_id", unlike the "orderHeader.order_id"
		// key that the actions use.
		params.put("orderBody.order_id", mOrderId);
		
		AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(this, params, Constant.URL_FIND_GOODS_ORDER_DETAIL, false);
		accessNetworkAsyn.execute(orderDetailListHandler);
	}
	
	private Handler orderDetailListHandler = new BaseHandler(this) {
		@Override
		public void processSuccessData(Message msg) {
			try {
				String data = msg.obj.toString();
				// The response must hold an "orderHeader" object and an "orderBody" array; if
				// either is missing, getJSONObject or getJSONArray throws into the outer catch.
				JSONObject resObj = new JSONObject(data);
				JSONObject orderHeaderJson = resObj.getJSONObject("orderHeader");
				// optString yields an empty string for an absent key, so a missing header field
				// leaves its row untouched instead of failing.
				String customerAddress = orderHeaderJson.optString("customer_address");
				String customerName = orderHeaderJson.optString("customer_name");
				String customerTel = orderHeaderJson.optString("customer_tel");
				String deliverTime = orderHeaderJson.optString("deliver_time");
				String payText = orderHeaderJson.optString("pay_text");
				String orderSummary = orderHeaderJson.optString("order_summary");
				String orderInfo = orderHeaderJson.optString("order_info");
				String registerMobile = "";
				try {
					registerMobile = orderHeaderJson.optString("user_mobile");
				} catch (Exception e) {
				}
				
				// These blocks only ever make rows visible and never hide them, so an empty field
				// keeps whatever visibility the layout gives its row.
				if(!StringUtils.isEmpty(customerAddress)) {
					customerAddressTv.setText(customerAddress);
					addressLay.setVisibility(View.VISIBLE);
				}
				// Name and telephone share namePhoneLay. The row appears if either is present, but
				// each tip and value pair is shown on its own, so an order with only a telephone
				// shows the row with just the telephone half.
				if(!StringUtils.isEmpty(customerName)) {
					customerNameTv.setText(customerName);
					namePhoneLay.setVisibility(View.VISIBLE);
					nameTip.setVisibility(View.VISIBLE);
					customerNameTv.setVisibility(View.VISIBLE);
				}
				if(!StringUtils.isEmpty(customerTel)) {
					customerTelTv.setText(customerTel);
					namePhoneLay.setVisibility(View.VISIBLE);
					telTip.setVisibility(View.VISIBLE);
					customerTelTv.setVisibility(View.VISIBLE);
				}
				if(!StringUtils.isEmpty(registerMobile)) {
					registerMobileTv.setText(registerMobile);
					registerMobileLay.setVisibility(View.VISIBLE);
				}
				if(!StringUtils.isEmpty(deliverTime)) {
					deliverTimeTv.setText(deliverTime);
					deliverTimeLay.setVisibility(View.VISIBLE);
				}
				if(!StringUtils.isEmpty(payText)) {
					payTextTv.setText(payText);
					payTextLay.setVisibility(View.VISIBLE);
				}
				if(!StringUtils.isEmpty(orderSummary)) {
					orderSummaryTv.setText(orderSummary);
					orderSummaryLay.setVisibility(View.VISIBLE);
				}
				// order_info holds a JSON object encoded as a string. Each key with a non-empty
				// value becomes one "key:" and value row appended to otherInfoLay. For
				// {"floor":"3","note":""} a single row "floor:" / "3" is added, and rows follow
				// the iterator's key order.
				if(!StringUtils.isEmpty(orderInfo)) {
					try {
						JSONObject jsonObject = new JSONObject(orderInfo);
						Iterator<String> keys = jsonObject.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							String value = jsonObject.optString(key);
							if(!StringUtils.isEmpty(value))  {
								View view = LayoutInflater.from(CommodityOrderDetailActivity.this).inflate(R.layout.view_other_info, null);
								TextView infoNameTv = (TextView) view.findViewById(R.id.otherInfoName);
								TextView infoValueTv = (TextView) view.findViewById(R.id.otherInfoValue);
								infoNameTv.setText(key+":");
								infoValueTv.setText(value);
								otherInfoLay.addView(view);
								otherInfoLay.setVisibility(View.VISIBLE);
							}
						}
					} catch (Exception e) {
						// A malformed order_info is only logged here, so the item list below still
						// loads.
						e.printStackTrace();
					}
				}
				
				// Unlike the header, every item field is read with getString, which throws when a
				// key is absent. That ends the loop through the outer catch after the earlier
				// items have already been appended.
				JSONArray jsonArray = resObj.getJSONArray("orderBody");
				for(int i=0;i<jsonArray.length();i++){
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					Map<String,String> mapContent = new HashMap<String,String>();
					String tuangouTitle = jsonObject.getString("tuangou_title");
					String tuangouNumber = jsonObject.getString("tuangou_number");
					String commodityUnit = jsonObject.getString("commodity_unit");
					String tuangouUnitprice = jsonObject.getString("tuangou_unitprice");
					String tuangouPrice = jsonObject.getString("tuangou_price");
					String tuangouCode = jsonObject.getString("tuangou_code");
					String tuangouProperty = jsonObject.getString("tuangou_property");
					// A code or property that StringUtils.isEmpty reports as empty is stored as
					// "", and getView hides the property row for that value.
					if(StringUtils.isEmpty(tuangouCode))
						tuangouCode = "";
					if(StringUtils.isEmpty(tuangouProperty))
						tuangouProperty = "";
					
					mapContent.put("tuangouTitle", tuangouTitle);
					mapContent.put("tuangouNumber", tuangouNumber);
					mapContent.put("commodityUnit", commodityUnit);
					mapContent.put("tuangouUnitprice", tuangouUnitprice);
					mapContent.put("tuangouPrice", tuangouPrice);
					mapContent.put("tuangouCode", tuangouCode);
					mapContent.put("tuangouProperty", tuangouProperty);
					orderDetailList.add(mapContent);
				}
				
				orderDetailAdapter.notifyDataSetChanged();
				loadingLay.setVisibility(View.GONE);
				orderDetailListView.setVisibility(View.VISIBLE);
				
				// Buttons by status: BOOK shows accept and cancel, ACCEPT shows confirm and
				// cancel, and SALE shows neither. Any other value, including a missing status,
				// shows only cancel. This runs only after parsing succeeds, so a failed load
				// leaves the buttons as the layout sets them.
				if ("BOOK".equals(mOrderStatus)) {
					acceptOrder.setVisibility(View.VISIBLE);
				} else if ("ACCEPT".equals(mOrderStatus)) {
					confirmOrder.setVisibility(View.VISIBLE);
				}
				if (!"SALE".equals(mOrderStatus)) {
					abolishOrder.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				// Any parse failure is reported by showing the exception text itself in a long
				// toast.
				Toast.makeText(CommodityOrderDetailActivity.this, e.toString(), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void alwaysDo() {
			// Repeats the switch from the loading view to the list, so whenever BaseHandler calls
			// this, the spinner goes away even if processSuccessData stopped early in its catch.
			loadingLay.setVisibility(View.GONE);
			orderDetailListView.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * 商品订单详情的内容适配
	 * */
	protected class goodsOrderAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Map<String, String>> dataList;

		public goodsOrderAdapter(List<Map<String, String>> objects) {
			// Keeps the caller's list rather than a copy, so appends to orderDetailList appear
			// after notifyDataSetChanged.
			dataList = objects;
			mInflater = LayoutInflater.from(CommodityOrderDetailActivity.this);
		}

		public int getCount() {
			return dataList.size();
		}

		public Object getItem(int position) {
			return dataList.get(position);
		}

		public long getItemId(int position) {
			// Rows carry no ids of their own, so the position serves as the id.
			return position;
		}
		
		/**
		 * Caches a row's TextViews in the view tag so that recycled rows skip findViewById.
		 */
		private class MyHolder {
			public TextView tuangouTitle;
			public TextView tuangouNumber;
			public TextView tuangouUnitprice;
			public TextView tuangouPrice;
			public TextView tuangouCode;
			public TextView tuangouProperty;
			public TextView propertyTip;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyHolder mh = null;
			// A new row is inflated only when the ListView offers none to recycle; it fills the
			// list's width and wraps its content's height.
			if (convertView == null) {
				mh = new MyHolder();
				convertView = mInflater.inflate(R.layout.item_goods_order_detail, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

				mh.tuangouTitle = (TextView) convertView.findViewById(R.id.tuangouTitle);
				mh.tuangouNumber = (TextView) convertView.findViewById(R.id.tuangouNumber);
				mh.tuangouUnitprice = (TextView) convertView.findViewById(R.id.tuangouUnitprice);
				mh.tuangouPrice = (TextView) convertView.findViewById(R.id.tuangouPrice);
				mh.tuangouCode = (TextView) convertView.findViewById(R.id.tuangouCode);
				mh.propertyTip = (TextView) convertView.findViewById(R.id.propertyTip);
				mh.tuangouProperty = (TextView) convertView.findViewById(R.id.tuangouProperty);
				convertView.setTag(mh);
			} else {
				mh = (MyHolder) convertView.getTag();
			}
			mh.tuangouTitle.setText(dataList.get(position).get("tuangouTitle"));
			// Quantity and unit are joined with no separator, so "2" and "kg" show as "2kg". Both
			// prices get the yuan suffix, so "12.5" shows as "12.5元".
			mh.tuangouNumber.setText(dataList.get(position).get("tuangouNumber") + dataList.get(position).get("commodityUnit"));
			mh.tuangouUnitprice.setText(dataList.get(position).get("tuangouUnitprice") + "元");
			mh.tuangouPrice.setText(dataList.get(position).get("tuangouPrice") + "元");
			mh.tuangouCode.setText(dataList.get(position).get("tuangouCode"));
			// Both branches set visibility because a recycled row may still be hidden from an
			// earlier item that had no property.
			if(StringUtils.isEmpty(dataList.get(position).get("tuangouProperty"))) {
				mh.propertyTip.setVisibility(View.GONE);
				mh.tuangouProperty.setVisibility(View.GONE);
			} else {
				mh.tuangouProperty.setText(dataList.get(position).get("tuangouProperty"));
				mh.propertyTip.setVisibility(View.VISIBLE);
				mh.tuangouProperty.setVisibility(View.VISIBLE);
			}

			return convertView;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press finishes without setResult, so the caller receives the default
		// result; repeats from a held key are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
		}
		// Returning true for every back event, repeated or not, stops the default back handling
		// from also running; other keys go to the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
