/*
 * Two-pane goods screen. The left list shows categories from URL_FIND_GOODS_TYPE, and the right
 * list shows goods of the selected category from URL_FIND_GOODS_BY_TYPE. onAttach builds the three
 * response handlers, and onActivityCreated binds the views and adapters, then requests the
 * categories. The category handler refills leftTypeList and then requests goods for the first
 * category. A left-row click requests goods for that row. Both adapters share the fragment's lists
 * by reference, so every handler clears and refills a list and then calls notifyDataSetChanged.
 * Price edits go through a dialog whose success handler patches the affected row in place, and
 * results from child screens trigger a reload of the current category or of everything.
 */
package com.talnolia.client.android.seller.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.adapter.LeftTypeAdapter;
import com.talnolia.client.android.seller.async.AccessNetworkAsync;
import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.service.BaseHandler;
import com.talnolia.client.android.seller.widget.MessageBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommodityListFragment extends Fragment {

	private Button btnAddGoods;
	private Activity mActivity;

	/**
	 * Shared with LeftTypeAdapter. Each entry has the keys typeId, typeName, typeDesc and
	 * orderNum, written by goodsTypeListHandler.
	 */
	private List<Map<String, String>> leftTypeList = new ArrayList<Map<String, String>>();
	/**
	 * Shared with RightGoodsAdapter. Entries use the keys tuangouId, tuangouTitle, tuangouPrice,
	 * commodityUnit, statusText, tuangouCode and originalPrice.
	 */
	private List<Map<String, String>> rightGoodsList = new ArrayList<Map<String, String>>();

	private ListView leftTypeListView;
	private ListView rightGoodsListView;
	private LeftTypeAdapter leftTypeAdapter;
	private RightGoodsAdapter rightGoodsAdapter;
	private TextView tv_title_goods;
	private TextView noGoodsTip;

	/**
	 * Prices confirmed in the dialog are kept here so changeGoodsPriceHandler can write them into
	 * the row without fetching the list again.
	 */
	private String mOriginNewPrice = "";
	private String mMemberNewPrice = "";

	/**
	 * Index of the category whose goods are shown. onActivityResult uses it to reload that
	 * category.
	 */
	private int currentTypePosition = 0;

	/**
	 * Row whose price button was last tapped. The price success handler updates this row.
	 */
	private int mGoodsPosition;
	
	//判断是否第一次加载
	private boolean isFirstLoad=true;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
		// The handlers capture mActivity, so they are created after it is set and before
		// onActivityCreated starts the first request.
		initHandlers();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 处理横竖屏问题
		setRetainInstance(true);
		// Keeping the instance also keeps both lists and currentTypePosition when the activity is
		// recreated.
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_goods_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views are found through the host activity, whose hierarchy includes this fragment's
		// layout by the time onActivityCreated runs.
		tv_title_goods = (TextView) mActivity.findViewById(R.id.tv_title_goods);
		tv_title_goods.setText("我的商品");
		noGoodsTip = (TextView) mActivity.findViewById(R.id.noGoodsTip);
		btnAddGoods = (Button) mActivity.findViewById(R.id.btnAddGoods);
		btnAddGoods.setText("新增");
		btnAddGoods.setVisibility(View.VISIBLE);
		btnAddGoods.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, AddCommodityActivity.class);
				// Launching from the fragment routes the result code to this fragment's
				// onActivityResult. Request code 0 is not checked there.
				startActivityForResult(intent, 0);
			}
		});

		leftTypeListView = (ListView) mActivity
				.findViewById(R.id.leftTypeListView);
		// The adapters wrap the same list objects the handlers clear and refill, so those lists
		// must never be reassigned.
		leftTypeAdapter = new LeftTypeAdapter(mActivity, leftTypeList);
		leftTypeListView.setAdapter(leftTypeAdapter);

		rightGoodsListView = (ListView) mActivity
				.findViewById(R.id.rightGoodsListView);
		rightGoodsAdapter = new RightGoodsAdapter(rightGoodsList);
		rightGoodsListView.setAdapter(rightGoodsAdapter);

		// 加载商品分类列表
		findGoodsType();

		// 加载商品列表
		leftTypeListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is saved for later refreshes, the goods request is sent, and the
				// highlight moves at once without waiting for the response.
				currentTypePosition = position;
				String typeId = leftTypeList.get(position).get("typeId");
				findGoodsByTypeId(typeId);
				leftTypeAdapter.setSelectedItem(position);
				leftTypeAdapter.notifyDataSetChanged();
			}
		});

	}

	private void initHandlers() {
		goodsTypeListHandler = new BaseHandler(mActivity) {

			@Override
			public void processSuccessData(Message msg) {
				// The list is cleared before parsing. If a later getString throws, rows added
				// before the failure stay, and the size check below still runs.
				leftTypeList.clear();

				try {
					String data = msg.obj.toString();
					JSONObject json = new JSONObject(data);
					JSONArray jsonArray = json.getJSONArray("list");

					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject jsonObject = jsonArray.getJSONObject(i);

						Map<String, String> mapContent = new HashMap<String, String>();
						String typeId = jsonObject.getString("type_id");
						String typeName = jsonObject.getString("type_text")
								.trim();
						String typeDesc = jsonObject.getString("type_summary");
						String orderNum = jsonObject.getString("type_order");

						// org.json returns a JSON null as the text "null", so it is turned into an
						// empty string here.
						if (typeDesc == null || "null".equals(typeDesc)) {
							typeDesc = "";
						}
						if (orderNum == null || "null".equals(orderNum)) {
							orderNum = "";
						}

						mapContent.put("typeId", typeId);
						mapContent.put("typeName", typeName);
						mapContent.put("typeDesc", typeDesc);
						mapContent.put("orderNum", orderNum);

						leftTypeList.add(mapContent);
					}
					leftTypeAdapter.notifyDataSetChanged();
				} catch (Exception ex) {
					leftTypeAdapter.notifyDataSetChanged();
				}
				// After any category load, goods for row 0 are fetched. This matches
				// LeftTypeAdapter, whose highlight starts at 0.
				if (leftTypeList.size() > 0) {
					String typeId = leftTypeList.get(0).get("typeId");
					findGoodsByTypeId(typeId);
				} else {
					noGoodsTip.setText("没有商品信息");
					noGoodsTip.setVisibility(View.VISIBLE);
					rightGoodsListView.setVisibility(View.GONE);
				}
			}
		};

		rightGoodsListHandler = new BaseHandler(mActivity) {
			@Override
			public void processSuccessData(Message msg) {

				// The first goods response turns the flag off, so every later request passes true
				// as its last argument.
				if(isFirstLoad){
					isFirstLoad=false;
				}
				rightGoodsList.clear();

				try {
					String data = msg.obj.toString();
					JSONObject json = new JSONObject(data);
					JSONArray jsonArray = json.getJSONArray("list");

					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject jsonObject = jsonArray.getJSONObject(i);

						Map<String, String> mapContent = new HashMap<String, String>();
						String tuangouId = jsonObject.getString("tuangou_id");
						String tuangouTitle = jsonObject
								.getString("tuangou_title");
						String tuangouPrice = jsonObject
								.getString("tuangou_price");
						String commodityUnit = jsonObject
								.getString("commodity_unit");
						String statusText = jsonObject.getString("status_text");
						String tuangouCode = jsonObject.getString("tuangou_code");
						String originalPrice = jsonObject
								.getString("original_price");

						// Only the code is normalised. Other fields are stored exactly as
						// getString returns them.
						if (TextUtils.isEmpty(tuangouCode) || "null".equals(tuangouCode)) {
							tuangouCode = "";
						}

						mapContent.put("tuangouId", tuangouId);
						mapContent.put("tuangouTitle", tuangouTitle);
						mapContent.put("tuangouPrice", tuangouPrice);
						mapContent.put("commodityUnit", commodityUnit);
						mapContent.put("statusText", statusText);
						mapContent.put("tuangouCode", tuangouCode);
						mapContent.put("originalPrice", originalPrice);

						rightGoodsList.add(mapContent);
					}
					rightGoodsAdapter.notifyDataSetChanged();
					
					// Either the tip or the list is visible, never both, depending on whether this
					// category returned any goods.
					if (rightGoodsList.size() > 0) {
						noGoodsTip.setVisibility(View.GONE);
						rightGoodsListView.setVisibility(View.VISIBLE);
					} else {
						noGoodsTip.setText("没有该分类的商品信息");
						noGoodsTip.setVisibility(View.VISIBLE);
						rightGoodsListView.setVisibility(View.GONE);
					}
				} catch (Exception ex) {
					// On a parse error the adapter is refreshed with whatever rows were added, and
					// the visibility of the tip and the list stays unchanged.
					rightGoodsAdapter.notifyDataSetChanged();
				}
			}
		};

		changeGoodsPriceHandler = new BaseHandler(mActivity) {
			@Override
			public void processSuccessData(Message msg) {
				MessageBox.CreateToast(mActivity, "修改成功!").show();
				// mGoodsPosition and the two price fields were set by the dialog before the
				// request, so the displayed row changes without a reload.
				rightGoodsList.get(mGoodsPosition).put("tuangouPrice",
						mMemberNewPrice);
				rightGoodsList.get(mGoodsPosition).put("originalPrice",
						mOriginNewPrice);
				rightGoodsAdapter.notifyDataSetChanged();
			}

		};
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//35：重新加载当前分类的商品；36：重新加载商品分类列表
		if (resultCode == Constant.RESU_NEED_REFRESH_GOODS_LIST) {
			// Reloads the goods of the category recorded at currentTypePosition.
			String typeId = leftTypeList.get(currentTypePosition).get("typeId");
			findGoodsByTypeId(typeId);
		}else if(resultCode == Constant.RESU_NEED_REFRESH_GOODS_LIST_ALL){
			// The selection is reset to row 0 before the category reload, because the category
			// handler then fetches the goods of row 0.
			currentTypePosition=0;
			leftTypeAdapter.setSelectedItem(currentTypePosition);
			findGoodsType();
		}
	}

	// 商品分类列表
	private Handler goodsTypeListHandler;

	private void findGoodsType() {
		HashMap<String, String> params = new HashMap<String, String>();
		AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(
				mActivity, params,
				Constant.URL_FIND_GOODS_TYPE, !isFirstLoad);
		accessNetworkAsyn.execute(goodsTypeListHandler);
	}

	// 商品列表
	private Handler rightGoodsListHandler;

	// 调整价格处理
	private Handler changeGoodsPriceHandler;

	private void findGoodsByTypeId(String typeId) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The typeId from the clicked or first category row is sent as the filter.
		params.put("tuangou.commodity_type", typeId);
		AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(
				mActivity, params, Constant.URL_FIND_GOODS_BY_TYPE,!isFirstLoad);
		accessNetworkAsyn.execute(rightGoodsListHandler);
	}

	/**
	 * 右边的商品列表适配器
	 * 
	 */
	protected class RightGoodsAdapter extends BaseAdapter {
		private List<Map<String, String>> dataList;

		/**
		 * The inflater is built when the adapter is constructed in onActivityCreated, after
		 * onAttach has set mActivity.
		 */
		private LayoutInflater mInflater = LayoutInflater.from(mActivity);

		public RightGoodsAdapter(List<Map<String, String>> objects) {
			super();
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
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			MyHolder mh = null;
			// Same recycling pattern as LeftTypeAdapter: the holder is created once per inflated
			// row and reused through the view tag.
			if (convertView == null) {
				mh = new MyHolder();
				convertView = mInflater.inflate(R.layout.item_goods_info, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				mh.goodsName = (TextView) convertView
						.findViewById(R.id.goodsName);
				mh.goodsCode = (TextView) convertView
						.findViewById(R.id.goodsCode);
				mh.originGoodsPrice = (TextView) convertView
						.findViewById(R.id.originGoodsPrice);
				mh.memberGoodsPrice = (TextView) convertView
						.findViewById(R.id.memberGoodsPrice);
				mh.statusText = (TextView) convertView
						.findViewById(R.id.statusText);
				mh.changePriceBtn = (Button) convertView
						.findViewById(R.id.changePriceBtn);
				mh.editBtn = (Button) convertView.findViewById(R.id.editBtn);
				mh.priceLay=(RelativeLayout)convertView.findViewById(R.id.priceLay);
				convertView.setTag(mh);
			} else {
				mh = (MyHolder) convertView.getTag();
			}
			mh.goodsName.setText(dataList.get(position).get("tuangouTitle"));
			mh.goodsCode.setText(dataList.get(position).get("tuangouCode"));
			// Shown as price + "元/" + unit. For example, price "12" with unit "斤" displays
			// "12元/斤".
			mh.originGoodsPrice
					.setText(dataList.get(position).get("originalPrice")
							+ "元/"
							+ dataList.get(position).get("commodityUnit"));
			mh.memberGoodsPrice
					.setText(dataList.get(position).get("tuangouPrice")
							+ "元/"
							+ dataList.get(position).get("commodityUnit"));
			String statusStr = dataList.get(position).get("statusText");
			mh.statusText.setText(statusStr);
			// The status label is hidden only for that one status value, and shown for every other
			// value.
			if (!"发布中".equals(statusStr)) {
				mh.statusText.setVisibility(View.VISIBLE);
			}else{
				mh.statusText.setVisibility(View.GONE);
			}
			// Only the exact text "0" hides the price block. A value such as "0.00" still shows
			// it.
			if (!"0".equals(dataList.get(position).get("tuangouPrice"))) {
				mh.priceLay.setVisibility(View.VISIBLE);
			}else{
				mh.priceLay.setVisibility(View.GONE);
			}
			// Listeners are set again on every bind so the final position they capture matches the
			// row this view now shows.
			mh.changePriceBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Recorded when the dialog opens, and read later by changeGoodsPriceHandler.
					mGoodsPosition = position;
					LayoutInflater li = LayoutInflater.from(mActivity);
					View changePriceView = li.inflate(R.layout.view_change_price,
							null);
					final EditText originNewPrice = (EditText) changePriceView
							.findViewById(R.id.originNewPrice);
					final EditText memberNewPrice = (EditText) changePriceView
							.findViewById(R.id.memberNewPrice);
					originNewPrice.setText(dataList.get(position)
							.get("originalPrice"));
					memberNewPrice.setText(dataList.get(position)
							.get("tuangouPrice"));
					// Moves the cursor to the end of the prefilled value so typing appends to it.
					originNewPrice.setSelection(originNewPrice.getText()
							.length());
					memberNewPrice.setSelection(memberNewPrice.getText()
							.length());
					// 自定义弹出框
					Dialog alertDialog = new AlertDialog.Builder(mActivity)
							.setTitle("调整价格")
							.setView(changePriceView)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The original price is checked first, then the member
											// price. mOriginNewPrice is already set when the
											// member-price check fails.
											String originNewPriceStr = originNewPrice
													.getText().toString();
											if (TextUtils
													.isEmpty(originNewPriceStr)) {
												MessageBox
														.CreateToast(mActivity,
																"请输入新的原价")
														.show();
											} else {
												mOriginNewPrice = originNewPriceStr;
												String memberNewPriceStr = memberNewPrice
														.getText().toString();
												if (TextUtils
														.isEmpty(memberNewPriceStr)) {
													MessageBox
															.CreateToast(
																	mActivity,
																	"请输入新的会员价")
															.show();
												} else {
													mMemberNewPrice = memberNewPriceStr;
													HashMap<String, String> params = new HashMap<String, String>();
													params.put(
															"tuangou.tuangou_id",
															dataList.get(
																	position)
																	.get("tuangouId"));
													params.put(
															"tuangou.tuangou_price",
															memberNewPriceStr);
													params.put(
															"tuangou.original_price",
															originNewPriceStr);
													// The member price is sent as tuangou_price and the
													// original price as original_price, matching how the
													// list maps those JSON fields.
													AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(
															mActivity, params,
															Constant.URL_CHANGE_GOODS_PRICE,true);
													accessNetworkAsyn
															.execute(changeGoodsPriceHandler);
												}
											}
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).create();
					alertDialog.show();
				}
			});
			mh.editBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity,
							EditCommodityActivity.class);
					// Request code 0. The edit screen's result code selects a refresh in
					// onActivityResult.
					startActivityForResult(intent, 0);
				}
			});
			return convertView;
		}

		private class MyHolder {
			public TextView goodsName;
			public TextView goodsCode;
			public TextView originGoodsPrice;
			public TextView memberGoodsPrice;
			public RelativeLayout priceLay;
			public TextView statusText;
			public Button changePriceBtn;
			public Button editBtn;
		}
	}

	@Override
	public void onResume() {
		// Categories are requested on resume only while the list is empty. A retained instance
		// that already holds categories skips the request.
		if(leftTypeList==null||leftTypeList.size()<=0){
			findGoodsType();
		}
		super.onResume();
	}
}
