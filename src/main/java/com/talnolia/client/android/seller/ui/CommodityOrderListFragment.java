/*
 * Shows a seller's commodity orders in three switchable lists: new (BOOK), accepted (ACCEPT) and
 * finished (SALE). Each list is a list of string maps drawn by one shared adapter class. Every
 * request goes through AccessNetworkAsync to one order-list URL, and the reply goes to a
 * BaseHandler for its status, which parses the JSON "list" array with processJsonData and
 * refreshes the adapter. BOOK rows are fetched on start, on the refresh icon and on each new-order
 * broadcast; maxOrderId and mUnreadCount track them for the badge and the host listener. ACCEPT
 * and SALE are paged through a footer, a scroll trigger, running totals and page counters;
 * onAttach must run first because it builds every handler.
 */
package com.talnolia.client.android.seller.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class CommodityOrderListFragment extends Fragment{
	/**
	 * Set in onAttach and used as the context for requests, toasts, inflation and the broadcast
	 * receiver registration.
	 */
	private Activity mActivity;
	//接受新订单广播器
	private NewOrderReceiver newOrderReceiver;
	//新订单listHandler
	private Handler goodsBookOrderListHandler;
	/**
	 * The ACCEPT and SALE result handlers also advance their list's running total and page counter
	 * on each reply.
	 */
	private Handler goodsAcceptOrderListHandler;
	private Handler goodsSaleOrderListHandler;
	//订单列表视图(三种订单状态)
	private ListView goodsBookOrderListView;
	private ListView goodsAcceptOrderListView;
	private ListView goodsSaleOrderListView;
	//三种订单转态适配器
	private goodsOrderAdapter goodsBookOrderAdapter;
	private goodsOrderAdapter goodsAcceptOrderAdapter;
	private goodsOrderAdapter goodsSaleOrderAdapter;
	//列表数据源
	private List<Map<String, String>> goodsBookOrderList = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> goodsAcceptOrderList = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> goodsSaleOrderList = new ArrayList<Map<String, String>>();
	//listener对象
	private onNewOrderComeListener mListener;
	/**
	 * Holds the order_id of the last row of the newest BOOK batch that was added. An empty string
	 * means no batch has been taken since start or since the refresh icon. It is sent as the BOOK
	 * request filter and handed to the listener after each BOOK reply.
	 */
	private String maxOrderId = "";
	//顶部标题
	private TextView tv_title;
	/**
	 * This stays null when ApplicationContext has no role. Only the value "agent" makes seller
	 * names get parsed and shown.
	 */
	private String userRoleName; 
	//请求最大、最小订单要求的新订单，刷新按钮
	private ImageView refreshImg;
	//动态重新刷新订单数据列表标志
	private boolean mNeedRefresh = false;
	//是否显示Loading动画(首次界面打开和每次重新刷新显示)
	private boolean showLoading = true;
	//新订单顶部栏按钮
	private RelativeLayout newOrderReLay;
	private TextView newOrderTv;
	private TextView acceptOrderTv;
	private TextView saleOrderTv;
	//栏目下面横线效果
	private ImageView bottomLine1;
	private ImageView bottomLine2;
	private ImageView bottomLine3;
	//待处理订单标记
	private TextView newOrderNum;
	//动态加载更多提示
	private View moreFinishView;
	private View moreAcceptView;
	//加载更多
	private Handler loadMoreDataHandler;
	//Loading
	private GifImageView loadingImg;
    private String TAG = "CommodityOrderListFragment";
	/**
	 * These hold the index of the last visible row, updated on every scroll callback. The footer
	 * counts as a row, which is why they can equal the loaded-row totals.
	 */
	private int lastAcceptItem = 0;
	private int lastFinishItem = 0;
	//接受、完成订单类型，订单总数量和每次请求页数
	private int totalAcceptCount = 0;
	private int totalFinishCount = 0;
	/**
	 * These count replies received for each list, not pages the server holds. A reply with zero
	 * rows still adds one.
	 */
	private int acceptPageNum = 0;
	private int finishPageNum = 0;
	//保持CPU唤醒标识
	public static PowerManager.WakeLock wakeLock = null;
	/**
	 * In this class onNewOrderCome is only ever called with 0. changeServiceMaxOrderId gets the
	 * current maxOrderId after every BOOK reply, even when the batch was skipped as a duplicate.
	 */
	public interface onNewOrderComeListener{
		public void onNewOrderCome(int count);
		public void changeServiceMaxOrderId(String maxOrderId);
	}
	/**
	 * Counts BOOK rows added since the last refresh click. Each RESU_NEED_REFRESH_BOOK result
	 * lowers it by one, and it drives the newOrderNum badge.
	 */
	private int mUnreadCount = 0;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			mListener = (onNewOrderComeListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implements onNewOrderComeListener");
		}
		this.mActivity = activity;
		initHandlers();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A retained instance keeps its lists, counters and maxOrderId when the activity is
		// recreated. onAttach then runs again with the new activity and rebuilds the handlers.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_goods_order_list, container,
				false);

	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//顶部标题
		tv_title = (TextView) getView().findViewById(R.id.tv_title);
		tv_title.setText("商品订单列表");
		refreshImg = (ImageView) getView().findViewById(R.id.refreshImg);
		refreshImg.setVisibility(View.VISIBLE);
		//点击刷新，将maxOrderId 置为空字符串，显示Loading动画
		refreshImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing maxOrderId and the rows makes the next BOOK request start over. Setting
				// showLoading true makes the reply be treated as a first load: the BOOK list is
				// shown and an empty reply gives a toast. It also makes the request pass true as
				// its last argument.
				maxOrderId = "";
				goodsBookOrderList.clear();
				hideAllListView();
				showLoading = true;
				mUnreadCount = 0;
				newOrderNum.setVisibility(View.GONE);
				findGoodsOrderList("BOOK",false);
				initTopCard();
				newOrderTv.setTextColor(0xFFF15B54);
				bottomLine1.setVisibility(View.VISIBLE);
			}
		});
		// With no role, userRoleName stays null, so seller names are neither read nor shown.
		Role role = ApplicationContext.mApplicationContext.getUserRole();
		if(role != null){
			userRoleName = role.getRoleName();
		}
		// Each paged list gets its own inflated footer, because one view can only have one parent.
		moreFinishView = mActivity.getLayoutInflater().inflate(
				R.layout.load_more, null);
		moreAcceptView = mActivity.getLayoutInflater().inflate(
				R.layout.load_more, null);
		loadingImg = (GifImageView)getView().findViewById(R.id.loadingImg);
		//gif序列帧播放
		loadingImg.setImageResource(R.drawable.loading);
		//三个订单状态显示列表
		goodsBookOrderListView = (ListView) getView().findViewById(
				R.id.goodsBookOrderList);
		goodsBookOrderAdapter = new goodsOrderAdapter(goodsBookOrderList);
		goodsBookOrderListView.setAdapter(goodsBookOrderAdapter);

		goodsAcceptOrderListView = (ListView) getView().findViewById(
				R.id.goodsAcceptOrderList);
		//首次先显示查看更多标签
		goodsAcceptOrderListView.addFooterView(moreAcceptView);
		goodsAcceptOrderAdapter = new goodsOrderAdapter(goodsAcceptOrderList);
		goodsAcceptOrderListView.setAdapter(goodsAcceptOrderAdapter);
		
		goodsSaleOrderListView = (ListView) getView().findViewById(
				R.id.goodsSaleOrderList);
		//首次先显示查看更多标签
		goodsSaleOrderListView.addFooterView(moreFinishView);
		goodsSaleOrderAdapter = new goodsOrderAdapter(goodsSaleOrderList);
		goodsSaleOrderListView.setAdapter(goodsSaleOrderAdapter);
		//顶部栏
		newOrderReLay = (RelativeLayout)getView().findViewById(R.id.newOrderLay);
		newOrderTv = (TextView)getView().findViewById(R.id.newOrderTv);
		acceptOrderTv = (TextView)getView().findViewById(R.id.acceptOrderTv);
		saleOrderTv = (TextView)getView().findViewById(R.id.saleOrderTv);
		bottomLine1 = (ImageView)getView().findViewById(R.id.bottomLine1);
		bottomLine2 = (ImageView)getView().findViewById(R.id.bottomLine2);
		bottomLine3 = (ImageView)getView().findViewById(R.id.bottomLine3);
		newOrderNum = (TextView)getView().findViewById(R.id.newOrderNum);
		
		// One listener serves all three tabs and picks the action by the clicked view's id.
		TopCardClickListener topCardClickListener = new TopCardClickListener();
		newOrderReLay.setOnClickListener(topCardClickListener);
		acceptOrderTv.setOnClickListener(topCardClickListener);
		saleOrderTv.setOnClickListener(topCardClickListener);
		
		//待接单列表项点击，打开订单详情
		goodsBookOrderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mActivity, CommodityOrderDetailActivity.class);
				// position maps directly into the list because the BOOK list has no header or
				// footer. It is sent along so RESU_NEED_REFRESH_BOOK can remove the same row.
				intent.putExtra("orderId", goodsBookOrderList.get(position).get("orderId"));
				intent.putExtra("orderStatus","BOOK");
				intent.putExtra("position", position);
				startActivityForResult(intent, Constant.REQU_GOODS_ORDER_DETAIL);
			}
		});
		
		//待做单列表项点击，打开订单详情
		goodsAcceptOrderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//点击底部加载更多不打开详情
				if(position >= goodsAcceptOrderList.size()){
					return;
				}
				Intent intent = new Intent(mActivity, CommodityOrderDetailActivity.class);
				intent.putExtra("orderId", goodsAcceptOrderList.get(position).get("orderId"));
				intent.putExtra("orderStatus","ACCEPT");
				startActivityForResult(intent, Constant.REQU_GOODS_ORDER_DETAIL);
			}
		});
		
		//已完成列表项点击，打开订单详情
		goodsSaleOrderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				//点击底部加载更多不打开详情
				if(position >= goodsSaleOrderList.size()){
					return;
				}
				Intent intent = new Intent(mActivity, CommodityOrderDetailActivity.class);
				intent.putExtra("orderId", goodsSaleOrderList.get(position).get("orderId"));
				intent.putExtra("orderStatus","SALE");
				startActivityForResult(intent, Constant.REQU_GOODS_ORDER_DETAIL);
			}
		});
		
		//滑动到底部动态加载更多
		goodsSaleOrderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				try {
					Log.i(TAG, "scrollState=" + scrollState);
					// lastFinishItem is the index of the last visible row, and the footer counts
					// as a row. The footer sits at index totalFinishCount, so this holds only when
					// the footer is on screen and scrolling has stopped. For
					// example, with 10 rows loaded the footer is index 10.
					if (lastFinishItem == totalFinishCount
							&& scrollState == SCROLL_STATE_IDLE) {
						Log.i(TAG, "拉到最底部");
						// The visibility check keeps a second load from starting while one is
						// pending. The result handler sets the footer back to GONE, which arms the
						// trigger again.
						if(moreFinishView.getVisibility() != View.VISIBLE){
							moreFinishView.setVisibility(View.VISIBLE);
							loadMoreDataHandler.sendEmptyMessage(3);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				try {
					// With the first visible index 5 and 6 rows visible, this gives 10. That
					// equals the footer's index when 10 rows are loaded.
					lastFinishItem = (firstVisibleItem + visibleItemCount) - 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		//滑动到底部动态加载更多
		goodsAcceptOrderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				try {
					Log.i(TAG, "scrollState=" + scrollState);
					// This applies the same footer-on-screen rule as the SALE list, using the
					// ACCEPT counters and message code 2.
					if (lastAcceptItem == totalAcceptCount
							&& scrollState == SCROLL_STATE_IDLE) {
						Log.i(TAG, "拉到最底部");
						if(moreAcceptView.getVisibility() != View.VISIBLE){
							moreAcceptView.setVisibility(View.VISIBLE);
							loadMoreDataHandler.sendEmptyMessage(2);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				try {
					lastAcceptItem = (firstVisibleItem + visibleItemCount) - 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		//注册接收广播
		newOrderReceiver = new NewOrderReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.ACTION_NEWORDER_RECEIVE);
		mActivity.registerReceiver(newOrderReceiver, intentFilter);
		// This is the first BOOK request. showLoading is still true here, so the reply shows the
		// BOOK list and the request passes true as its last argument.
		findGoodsOrderList("BOOK",false);
	}
	
	//handler函数
	private void initHandlers() {
		// The BOOK handler appends only new rows through processJsonData. A reply whose last
		// order_id matches maxOrderId leaves the list unchanged.
		goodsBookOrderListHandler = new BaseHandler(mActivity) {
			@Override
			public void processSuccessData(Message msg) {
				String data = msg.obj.toString();
				JSONArray jsonArray = null;
				try {
					jsonArray = new JSONObject(data).getJSONArray("list");
					processJsonData(jsonArray,goodsBookOrderList,"BOOK");
				} catch (Exception e) {
				}
				goodsBookOrderAdapter.notifyDataSetChanged();
				// On a first load or after a refresh, the handler switches to the BOOK list and
				// warns when it is empty. Later replies only jump to the end of the list when rows
				// came back.
				if(showLoading){
					//首次显示待接单列表
					showLoading = false;
					hideAllListView();
					goodsBookOrderListView.setVisibility(View.VISIBLE);
					if(jsonArray.length() <= 0){
						Toast.makeText(mActivity, "目前没有新的商品订单信息!",Toast.LENGTH_SHORT).show();
					}
				}else{
					if(jsonArray.length()>0){
						goodsBookOrderListView.setSelection(goodsBookOrderList.size());
					}
				}
				//将得到的最大订单号通知监听者
				mListener.changeServiceMaxOrderId(maxOrderId);
			}
		};
		
		goodsAcceptOrderListHandler = new BaseHandler(mActivity) {
			@Override
			public void processSuccessData(Message msg) {
				String data = msg.obj.toString();
				JSONArray jsonArray = null;
				try {
					jsonArray = new JSONObject(data).getJSONArray("list");
					processJsonData(jsonArray,goodsAcceptOrderList,"ACCEPT");
				} catch (Exception e) {
				}
				// The totals grow by each page's row count. loadMoreData compares them with
				// pageNum * PAGESIZE to detect the end.
				totalAcceptCount = totalAcceptCount + jsonArray.length();
				acceptPageNum = acceptPageNum + 1;
				goodsAcceptOrderAdapter.notifyDataSetChanged();
				// Every ACCEPT reply switches the screen to the ACCEPT list and hides the footer,
				// including load-more replies.
				hideAllListView();
				goodsAcceptOrderListView.setVisibility(View.VISIBLE);
				moreAcceptView.setVisibility(View.GONE);
				if(jsonArray.length() <= 0){
					Toast.makeText(mActivity, "目前没有已确认的商品订单信息!",Toast.LENGTH_SHORT).show();
				}else{
					// The list jumps to the top only while it holds at most one page. With
					// PAGESIZE 20, a first page of 20 rows goes to row 0, but after a second page
					// brings it to 35 rows the scroll position is kept.
					if(goodsAcceptOrderList.size() <= Constant.PAGESIZE){
						goodsAcceptOrderListView.setSelection(0);
					}
				}
			}
		};
		
		goodsSaleOrderListHandler = new BaseHandler(mActivity) {
			@Override
			public void processSuccessData(Message msg) {
				String data = msg.obj.toString();
				JSONArray jsonArray = null;
				try {
					jsonArray = new JSONObject(data).getJSONArray("list");
					processJsonData(jsonArray,goodsSaleOrderList,"SALE");
				} catch (Exception e) {
				}
				// This follows the same bookkeeping as the ACCEPT handler: the total grows by the
				// row count and the page counter grows by one per reply.
				totalFinishCount = totalFinishCount + jsonArray.length();
				finishPageNum = finishPageNum + 1;
				goodsSaleOrderAdapter.notifyDataSetChanged();
				hideAllListView();
				goodsSaleOrderListView.setVisibility(View.VISIBLE);
				moreFinishView.setVisibility(View.GONE);
				if(jsonArray.length() <= 0){
					Toast.makeText(mActivity, "目前没有已完成的商品订单信息!", Toast.LENGTH_SHORT).show();
				}else{
					if(goodsSaleOrderList.size() <= Constant.PAGESIZE){
						goodsSaleOrderListView.setSelection(0);
					}
				}
			}
		};

		// Message code 2 loads more ACCEPT rows and code 3 loads more SALE rows; other codes are
		// ignored. Posting through this handler runs loadMoreData after the scroll callback has
		// returned.
		loadMoreDataHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 2:
					loadMoreData("ACCEPT");
					break;
				case 3:
					loadMoreData("SALE");
					break;
				}
			}
		};
	}
	
	/**
	 * This loads the next page of PAGESIZE rows for ACCEPT or SALE. Any other status is ignored.
	 */
	private void loadMoreData(String orderStatus){
		if("SALE".equals(orderStatus)){
			// The last page came back short when the running total is below the pages loaded times
			// PAGESIZE. For example, 2 pages holding 17 rows gives 17 < 20, so the footer is removed
			// and no more requests are made. With 20 rows the next request starts at 20.
			if(totalFinishCount < finishPageNum * Constant.PAGESIZE){
				Toast.makeText(mActivity, "没有更多数据！",Toast.LENGTH_LONG).show();
				goodsSaleOrderListView.removeFooterView(moreFinishView);
			}else{
				// Paged requests send an empty order_id and ask for PAGESIZE rows from the next
				// offset.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("commodityOrder.order_id", "");
				params.put("limit",String.valueOf(Constant.PAGESIZE));
				params.put("start",String.valueOf(finishPageNum * Constant.PAGESIZE));
				params.put("commodityOrder.order_status", orderStatus);
				AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(mActivity,
						params,Constant.URL_FIND_GOODS_ORDER_LIST, true);
				accessNetworkAsyn.execute(goodsSaleOrderListHandler);
			}
		}else if("ACCEPT".equals(orderStatus)){
			// This uses the same end test as SALE. For example, with 2 ACCEPT replies holding 40
			// rows and PAGESIZE 20, 40 is not below 40, so a request with start 40 is sent.
			if(totalAcceptCount < acceptPageNum * Constant.PAGESIZE){
				Toast.makeText(mActivity, "没有更多数据！",Toast.LENGTH_LONG).show();
				goodsAcceptOrderListView.removeFooterView(moreAcceptView);
			}else{
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("commodityOrder.order_id", "");
				params.put("limit",String.valueOf(Constant.PAGESIZE));
				params.put("start",String.valueOf(acceptPageNum * Constant.PAGESIZE));
				params.put("commodityOrder.order_status", orderStatus);
				AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(mActivity,
						params,Constant.URL_FIND_GOODS_ORDER_LIST, true);
				accessNetworkAsyn.execute(goodsAcceptOrderListHandler);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The switch tests only resultCode, not requestCode. Any child activity that returns one
		// of these codes triggers the matching branch.
		switch (resultCode) {
		case Constant.RESU_NEED_REFRESH_BOOK:
			// This result removes the BOOK row at the position passed back and lowers the unread
			// badge. The badge is hidden at zero or below.
			int currentPosition = data.getIntExtra("currentPosition", 0);
			// The position comes from the "currentPosition" extra and defaults to 0 when absent.
			// It must fall inside the list, or remove throws IndexOutOfBoundsException.
			goodsBookOrderList.remove(currentPosition);
			goodsBookOrderAdapter.notifyDataSetChanged();
			mUnreadCount--;
			if(mUnreadCount<=0){
				newOrderNum.setVisibility(View.GONE);
			}else{
				newOrderNum.setText(String.valueOf(mUnreadCount));
				newOrderNum.setVisibility(View.VISIBLE);
			}
			break;

		case Constant.RESU_NEED_REFRESH_ACCEPT:
			// This result reloads the ACCEPT list from its first page.
			findGoodsOrderList("ACCEPT",true);
			break;

		default:
			break;
		}

	}

	//进行json数据处理
	private void processJsonData(JSONArray jsonArray,List<Map<String, String>> goodsOrderList,String currentOrderStatus) throws Exception {
		// An empty array adds no rows and changes neither maxOrderId nor the badge.
		if (jsonArray.length() > 0) {
			if("BOOK".equals(currentOrderStatus)){
				// Only the last element's order_id is compared. For example, if maxOrderId is "57"
				// and a reply ends with "57", the whole batch is dropped, so a repeated broadcast
				// adds no duplicate rows and does not raise the badge.
				String orderId = jsonArray.getJSONObject(jsonArray.length() -1).getString("order_id");
				//若与前一个订单最大序列号相同则不处理
				if(orderId.equals(maxOrderId)){
					return;
				}
				maxOrderId = orderId;
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Map<String, String> mapContent = new HashMap<String, String>();
				// getString throws JSONException when a key is missing. That ends the loop and
				// reaches the caller's catch, with the rows before it already appended.
				String statusText = jsonObject.getString("status_text");
				String orderNumber = jsonObject.getString("order_number");
				String createDatetime = jsonObject.getString("create_datetime");
				String orderId = jsonObject.getString("order_id");
				String orderPrice = jsonObject.getString("order_price");
				String orderStatus = jsonObject.getString("order_status");
				String sellerName = "";
				// seller_name is read only for the agent role. A row without it keeps an empty shop
				// name, so the rows after it are still appended.
				if("agent".equals(userRoleName)){
					sellerName = jsonObject.optString("seller_name");
				}
				mapContent.put("statusText", statusText);
				mapContent.put("orderNumber", orderNumber);
				mapContent.put("createDatetime", createDatetime);
				mapContent.put("orderId", orderId);
				mapContent.put("orderPrice",orderPrice);
				mapContent.put("orderStatus",orderStatus);
				mapContent.put("sellerName", sellerName);
				// The "new" marker follows each row's own order_status, not the status that was
				// requested.
				if("BOOK".equals(orderStatus)){
					mapContent.put("showNewImg", "1");
				}else{
					mapContent.put("showNewImg", "0");
				}
				goodsOrderList.add(mapContent);
			}
			// For a BOOK batch that added rows, this shows a toast, selects the BOOK tab and list,
			// and adds the batch size to the unread count before alerting. For example, an unread
			// count of 2 plus a batch of 3 gives a badge of 5.
			if("BOOK".equals(currentOrderStatus)){
				Toast.makeText(mActivity, "您有新的商品订单!",Toast.LENGTH_LONG).show();
				initTopCard();
				newOrderTv.setTextColor(0xFFF15B54);
				bottomLine1.setVisibility(View.VISIBLE);
				hideAllListView();
				goodsBookOrderListView.setVisibility(View.VISIBLE);
				mUnreadCount+=jsonArray.length();
				showNewOrder();
			}
		}
	}
	//显示新订单
	private void showNewOrder(){
		//播放铃声、震动、显示通知栏信息
		ApplicationContext.hasNewCommOrder = true;
		ApplicationContext.mApplicationContext.vibrateAndRing(mActivity);
		ApplicationContext.mApplicationContext.showNewOrderNotice(mActivity);
		// The listener is called with 0 rather than the unread count. The count shown is the badge
		// set next.
		mListener.onNewOrderCome(0);
		newOrderNum.setVisibility(View.VISIBLE);
		newOrderNum.setText(String.valueOf(mUnreadCount));
	}

	
	//执行网络请求订单数据服务
	private void findGoodsOrderList(String orderStatus,boolean reload) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The order_id filter is empty for ACCEPT, for SALE and whenever mNeedRefresh is set.
		// Otherwise it is maxOrderId, which is also empty before the first BOOK batch and after a
		// refresh.
		if (mNeedRefresh ||!"BOOK".equals(orderStatus)) {
			params.put("commodityOrder.order_id", "");
		} else {
			params.put("commodityOrder.order_id", maxOrderId);
		}
		params.put("commodityOrder.order_status", orderStatus);
		// The last AccessNetworkAsync argument is false only for BOOK requests made while
		// showLoading is false, such as broadcast-driven fetches after the first load. It is true
		// in every other case.
		boolean flag = true;
		if(!showLoading && "BOOK".equals(orderStatus)){
			flag = false;
		}
		if("BOOK".equals(orderStatus)){
			AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(
					mActivity, params,Constant.URL_FIND_GOODS_ORDER_LIST, flag);
			accessNetworkAsyn.execute(goodsBookOrderListHandler);
		}else if("ACCEPT".equals(orderStatus)){
			params.put("limit",String.valueOf(Constant.PAGESIZE));
			// A reload resets the counters and rows and puts back the footer if loadMoreData had
			// removed it, so paging can run again.
			if(reload){
				acceptPageNum = 0;
				lastAcceptItem = 0;
				totalAcceptCount = 0;
				goodsAcceptOrderList.clear();
				if(goodsAcceptOrderListView.getFooterViewsCount() <=0){
					goodsAcceptOrderListView.addFooterView(moreAcceptView);
				}
			}
			// The first request of a reload sends start as the page counter, which is 0 after a
			// reset. Later pages are requested by loadMoreData with pageNum * PAGESIZE.
			params.put("start",String.valueOf(acceptPageNum));
			AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(mActivity,
					params,Constant.URL_FIND_GOODS_ORDER_LIST, flag);
			accessNetworkAsyn.execute(goodsAcceptOrderListHandler);
		}else if("SALE".equals(orderStatus)){
			params.put("limit",String.valueOf(Constant.PAGESIZE));
			if(reload){
				finishPageNum = 0;
				lastFinishItem = 0;
				totalFinishCount = 0;
				goodsSaleOrderList.clear();
				if(goodsSaleOrderListView.getFooterViewsCount() <=0){
					goodsSaleOrderListView.addFooterView(moreFinishView);
				}
			}
			params.put("start",String.valueOf(finishPageNum));
			AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(
					mActivity, params,Constant.URL_FIND_GOODS_ORDER_LIST, flag);
			accessNetworkAsyn.execute(goodsSaleOrderListHandler);
		}
	}


	//三种ListView适配器
	protected class goodsOrderAdapter extends BaseAdapter {
		private LayoutInflater mInflater = LayoutInflater.from(mActivity);
		private List<Map<String, String>> dataList;

		public goodsOrderAdapter(List<Map<String, String>> objects) {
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
			// The row position is used as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyHolder mh = null;
			// New row views get a holder stored as their tag, and recycled views reuse it, so
			// findViewById runs once per row view.
			if (convertView == null) {
				mh = new MyHolder();
				convertView = mInflater.inflate(R.layout.item_goods_order,null);
				// Layout params are set here because the row was inflated with no parent.
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				mh.orderId = (TextView) convertView
						.findViewById(R.id.orderId);
				mh.orderNumber = (TextView) convertView
						.findViewById(R.id.orderNumber);
				mh.orderPrice = (TextView) convertView
						.findViewById(R.id.orderPrice);
				mh.createDateTime = (TextView) convertView
						.findViewById(R.id.createDateTime);
				mh.orderStatusTx = (TextView) convertView
						.findViewById(R.id.orderStatusTx);
				
				mh.sellerName = (TextView) convertView
						.findViewById(R.id.sellerName);
				mh.newImg = (GifImageView) convertView
						.findViewById(R.id.newImg);
				// The new-order image is set once per row view. Each bind then only changes its
				// visibility.
				mh.newImg.setImageResource(R.drawable.neworder);
				convertView.setTag(mh);
			} else {
				mh = (MyHolder) convertView.getTag();
			}

			mh.orderId.setText(dataList.get(position).get("orderId"));
			mh.orderNumber.setText(dataList.get(position).get("orderNumber"));
			mh.orderPrice.setText(dataList.get(position).get("orderPrice")+"元");
			mh.createDateTime.setText(dataList.get(position).get(
					"createDatetime"));
			mh.orderStatusTx.setText(dataList.get(position).get("statusText"));
			// Values other than "0" or "1" leave the visibility the recycled view already had.
			String tempStr = dataList.get(position).get("showNewImg");
			if("0".equals(tempStr)){
				mh.newImg.setVisibility(View.GONE);
			}else if("1".equals(tempStr)){
				mh.newImg.setVisibility(View.VISIBLE);
			}
			if("agent".equals(userRoleName)){
				mh.sellerName.setText(dataList.get(position).get("sellerName"));
				mh.sellerName.setVisibility(View.VISIBLE);
			}else{
				mh.sellerName.setVisibility(View.GONE);
			}
			// Each known status sets its own text color and background. An unknown status keeps
			// the colors of the recycled view.
			String orderStatusStr = dataList.get(position).get("orderStatus");
			if("BOOK".equals(orderStatusStr)){
				mh.orderStatusTx.setTextColor(0xFFF15B54);
				mh.orderStatusTx.setBackgroundResource(R.drawable.com_btn_red_n);
			}else if("ACCEPT".equals(orderStatusStr)){
				mh.orderStatusTx.setTextColor(0xFFFFC853);
				mh.orderStatusTx.setBackgroundResource(R.drawable.com_btn_yellow_n);
			}else if("SALE".equals(orderStatusStr)){
				mh.orderStatusTx.setTextColor(0xFF2CA81E);
				mh.orderStatusTx.setBackgroundResource(R.drawable.com_btn_green_n);
			}else if("CANCEL".equals(orderStatusStr)){
				mh.orderStatusTx.setTextColor(0xFFACB1AC);
				mh.orderStatusTx.setBackgroundResource(R.drawable.com_btn_grey_n);
			}
			// Padding is set after the background because setting a background can change the
			// view's padding.
			mh.orderStatusTx.setPadding(10, 0, 10, 0);
			return convertView;

		}

		/**
		 * Caches the row's child views so that a recycled row can be rebound without lookups.
		 */
		private class MyHolder {
			public TextView orderId;
			public TextView orderNumber;
			public TextView orderPrice;
			public TextView createDateTime;
			public TextView orderStatusTx;
			public TextView sellerName;
			public GifImageView newImg;
		}
	}

	//接受新订单广播接收器
	public class NewOrderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			findGoodsOrderList("BOOK",false);
		}
	}

	@Override
	public void onDestroy() {
		if (newOrderReceiver != null) {
			mActivity.unregisterReceiver(newOrderReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		//保持CPU唤醒
		acquireWakeLock();
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	//顶部栏按钮事件监听器
	private class TopCardClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			initTopCard();
			switch(viewId){
			case R.id.newOrderLay:
				newOrderTv.setTextColor(0xFFF15B54);
				bottomLine1.setVisibility(View.VISIBLE);
				hideAllListView();
				goodsBookOrderListView.setVisibility(View.VISIBLE);
				break;
			case R.id.acceptOrderTv:
				acceptOrderTv.setTextColor(0xFFFFC853);
				bottomLine2.setVisibility(View.VISIBLE);
				findGoodsOrderList("ACCEPT",true);
				break;
			case R.id.saleOrderTv:
				saleOrderTv.setTextColor(0xFF2CA81E);
				bottomLine3.setVisibility(View.VISIBLE);
				findGoodsOrderList("SALE",true);
				break;
			}
		}
	}
	
	//隐藏所有列表视图
	private void hideAllListView(){
		goodsBookOrderListView.setVisibility(View.GONE);
		goodsAcceptOrderListView.setVisibility(View.GONE);
		goodsSaleOrderListView.setVisibility(View.GONE);
	}
	
	/**
	 * PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off. The lock is tagged with the
	 * class's canonical name and acquired with no timeout.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getActivity().getSystemService(
					Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, getClass()
					.getCanonicalName());
			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}
	}
	
	/**
	 * Greys all three tab labels and hides their underlines. Callers then color one tab and show
	 * its line.
	 */
	private void initTopCard(){
		newOrderTv.setTextColor(0xFF5E6060);
		acceptOrderTv.setTextColor(0xFF5E6060);
		saleOrderTv.setTextColor(0xFF5E6060);
		bottomLine1.setVisibility(View.INVISIBLE);
		bottomLine2.setVisibility(View.INVISIBLE);
		bottomLine3.setVisibility(View.INVISIBLE);
	}
}
