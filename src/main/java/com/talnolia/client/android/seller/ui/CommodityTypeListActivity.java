/*
 * Shows the seller's commodity types in a list fetched from the server, with a loading overlay
 * covering the list while a fetch runs. findGoodsType sends the request, and goodsTypeListHandler
 * rebuilds goodsTypeList in place. goodsTypeAdapter reads that same list, so each rebuild must be
 * followed by notifyDataSetChanged. Row buttons open the edit screen or confirm and send a delete.
 * A successful delete, or a success result from the add or edit screen, shows the overlay and
 * fetches again. The back key finishes the screen and passes a refresh result only when something
 * changed.
 */
package com.talnolia.client.android.seller.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.async.AccessNetworkAsync;
import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.service.ApplicationContext;
import com.talnolia.client.android.seller.service.BaseHandler;
import com.talnolia.client.android.seller.utils.StringUtils;
import com.talnolia.client.android.seller.widget.MessageBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Lists the seller's commodity types, lets the user add, edit or delete one, and reports any
 * change back to its caller through RESU_NEED_REFRESH.
 */
public class CommodityTypeListActivity extends Activity{
	private goodsTypeAdapter adapter;
	private ListView goodsTypeListView;
	/**
	 * The adapter holds this same list object, so it is cleared and refilled in place rather than
	 * replaced. Each map is one row with the keys typeId, typeName, typeDesc, orderNum, sellWay
	 * and sellWayName.
	 */
	private List<Map<String, String>> goodsTypeList = new ArrayList<Map<String, String>>();
	private TextView tv_title;
	private RelativeLayout loadingLay;
	private GifImageView loadingImg;
	private Button btnAdd;
	/**
	 * Set once any add, edit or delete has succeeded here; the back key reads it to decide whether
	 * the caller gets RESU_NEED_REFRESH.
	 */
	private boolean needRefresh = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_type_list);
		btnAdd = (Button)findViewById(R.id.btnAdd);
		btnAdd.setVisibility(View.VISIBLE);
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText("商品类型列表");
		loadingImg = (GifImageView)findViewById(R.id.loadingImg);
        loadingImg.setImageResource(R.drawable.loading);
        loadingLay = (RelativeLayout)findViewById(R.id.loadingLay);
		goodsTypeListView = (ListView)findViewById(R.id.goodsTypeList);
		adapter = new goodsTypeAdapter(goodsTypeList);
		goodsTypeListView.setAdapter(adapter);
		btnAdd = (Button)findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CommodityTypeListActivity.this, AddCommodityTypeActivity.class);
				startActivityForResult(intent, Constant.REQU_ADD_GOODS_CATEGORY);
			}
		});
		// This first fetch relies on the layout's initial overlay state. Later reloads in
		// onActivityResult and goodsTypeDelHandler hide the list and show the overlay themselves
		// before calling findGoodsType.
		findGoodsType();
		ApplicationContext.mApplicationContext.addActivity(this);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESU_ADD_GOODS_TYPE_SUCC triggers a reload, and the add and edit screens both share
        // it; requestCode is ignored, so the request codes used when launching are never checked.
        switch(resultCode){
        case Constant.RESU_ADD_GOODS_TYPE_SUCC:
        	needRefresh = true;
        	goodsTypeListView.setVisibility(View.GONE);
        	loadingLay.setVisibility(View.VISIBLE);
        	findGoodsType();
        	break;
        }
    }
	
	private void findGoodsType(){
		HashMap<String, String> params = new HashMap<String, String>();
		// The parameter map is empty. The final false is passed to AccessNetworkAsync, while the
		// delete and edit requests pass true.
		AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(this, params,
				Constant.URL_FIND_GOODS_TYPE, false);
		accessNetworkAsyn.execute(goodsTypeListHandler);
	}

	private Handler goodsTypeListHandler = new BaseHandler(CommodityTypeListActivity.this) {
		@Override
		public void processSuccessData(Message msg) {
			// The list is cleared before parsing. If parsing fails part-way, only the rows read so
			// far remain, and the catch still notifies the adapter so the view matches that
			// partial list.
			goodsTypeList.clear();
			try {
				String data = msg.obj.toString();
				JSONObject jsonObject = new JSONObject(data);
				// Expects a "list" array of objects with type_id, type_text, type_summary,
				// type_order and sell_way. A missing key makes getString throw, which ends the
				// loop in the catch.
				JSONArray jsonArray = jsonObject.getJSONArray("list");
				for(int i=0; i<jsonArray.length(); i++){
					jsonObject = jsonArray.getJSONObject(i);
					Map<String, String> mapContent = new HashMap<String, String>();
					String typeId = jsonObject.getString("type_id");
					String typeName = jsonObject.getString("type_text");
					String typeDesc = jsonObject.getString("type_summary");
					String orderNum = jsonObject.getString("type_order");
					String sellWay = jsonObject.getString("sell_way");
					String sellWayName = "";
					// A JSON null read with getString arrives as the text "null", so that text and
					// a real null are both shown as an empty string.
					if(null == typeDesc || "null".equals(typeDesc)){
						typeDesc = "";
					}
					if(null == orderNum || "null".equals(orderNum)){
						orderNum = "";
					}
					// Only IN, OUT and INOUT get a display label. Any other code keeps its raw
					// sellWay value but has an empty sellWayName, so its row shows no sell-way
					// text.
					if(StringUtils.isEmpty(sellWay)){
						sellWay = "";
					}else if("IN".equals(sellWay)){
						sellWayName = "仅店内";
					}else if("OUT".equals(sellWay)){
						sellWayName = "仅店外";
					}else if("INOUT".equals(sellWay)){
						sellWayName = "店内&店外";
					}
					mapContent.put("typeId", typeId);
					mapContent.put("typeName", typeName);
					mapContent.put("typeDesc", typeDesc);
					mapContent.put("orderNum", orderNum);
					mapContent.put("sellWay", sellWay);
					mapContent.put("sellWayName", sellWayName);
					goodsTypeList.add(mapContent);
				}
				adapter.notifyDataSetChanged();
				loadingLay.setVisibility(View.GONE);
	        	goodsTypeListView.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				adapter.notifyDataSetChanged();
				Toast.makeText(CommodityTypeListActivity.this, e.toString(), Toast.LENGTH_LONG).show();
			}
		}
		@Override
		public void alwaysDo(){
			loadingLay.setVisibility(View.GONE);
        	goodsTypeListView.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * 商品类型列表适配器
	 */
	protected class goodsTypeAdapter extends BaseAdapter{
		private LayoutInflater mInflater = LayoutInflater.from(CommodityTypeListActivity.this);
		/**
		 * This is the activity's goodsTypeList itself, so every position indexes the current
		 * contents after each reload.
		 */
		private List<Map<String, String>> dataList;
		
		public goodsTypeAdapter(List<Map<String, String>> objects) {
			dataList = objects;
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
			// The id is the row position, so it does not follow a type across reloads that reorder
			// the list.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyHolder mh;
			
			// Each row is inflated once and then recycled. The holder stored in the tag caches the
			// six child views, so reused rows skip findViewById.
			if(convertView == null){
				mh = new MyHolder();
				convertView = mInflater.inflate(R.layout.item_goods_type, null);
				// The row is inflated with a null parent, so it gets no layout params; these are
				// set explicitly to fill the width.
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				mh.typeName = (TextView)convertView.findViewById(R.id.typeName);
				mh.typeDesc = (TextView)convertView.findViewById(R.id.typeDesc);
				mh.sellWayName = (TextView)convertView.findViewById(R.id.sellWayName);
				mh.orderNum = (TextView)convertView.findViewById(R.id.orderNum);
				mh.changeOrderBtn = (TextView)convertView.findViewById(R.id.changeOrderBtn);
				mh.deleteTypeBtn = (TextView)convertView.findViewById(R.id.deleteTypeBtn);
				convertView.setTag(mh);
			}else{
				mh = (MyHolder)convertView.getTag();
			}
			mh.typeName.setText(dataList.get(position).get("typeName"));
			mh.typeDesc.setText(dataList.get(position).get("typeDesc"));
			mh.sellWayName.setText(dataList.get(position).get("sellWayName"));
			mh.orderNum.setText(dataList.get(position).get("orderNum"));
			// This runs on every bind, recycled or not. setFlags replaces all paint flags, so
			// setAntiAlias must come after it or the underline call would clear anti-aliasing.
			mh.changeOrderBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
			mh.changeOrderBtn.getPaint().setAntiAlias(true);//抗锯齿  
			mh.deleteTypeBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
			mh.deleteTypeBtn.getPaint().setAntiAlias(true);//抗锯齿  
			
			// The listeners are set again on each bind, so a recycled row acts on the position it
			// now shows. Every field is passed as an extra because the edit screen builds its form
			// from them.
			mh.changeOrderBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(CommodityTypeListActivity.this, EditCommodityTypeActivity.class);
					intent.putExtra("typeName", dataList.get(position).get("typeName"));
					intent.putExtra("typeDesc", dataList.get(position).get("typeDesc"));
					intent.putExtra("sellWay", dataList.get(position).get("sellWay"));
					intent.putExtra("orderNum", dataList.get(position).get("orderNum"));
					intent.putExtra("typeId", dataList.get(position).get("typeId"));
					// The request code 0 is not checked; the edit screen signals success with
					// RESU_ADD_GOODS_TYPE_SUCC, which onActivityResult handles.
					startActivityForResult(intent, 0);
				}
			});
			mh.deleteTypeBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					// The delete is sent only after the user confirms. The dialog text names the
					// type by its typeName.
					new AlertDialog.Builder(CommodityTypeListActivity.this).setTitle("提示").setMessage("您确定要删除"+dataList.get(position).get("typeName")+"吗?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							HashMap<String, String> params = new HashMap<String, String>();
							// Only the type id is sent. The row is not removed locally; the list
							// reappears only after goodsTypeDelHandler fetches it again.
							params.put("commodityType.type_id", dataList.get(position).get("typeId"));
							AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(CommodityTypeListActivity.this, params,
									Constant.URL_DEL_GOODS_TYPE, true);
							accessNetworkAsyn.execute(goodsTypeDelHandler);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						// Cancel just dismisses the dialog and sends nothing.
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
			});
			
			return convertView;
		}
		
		
		private class MyHolder {
			public TextView typeName, typeDesc, sellWayName, orderNum, changeOrderBtn, deleteTypeBtn;
		}
	}
	
	/**
	 * Runs after a successful delete. It marks the change for the back key, then shows the overlay
	 * while findGoodsType reloads the list.
	 */
	private Handler goodsTypeDelHandler = new BaseHandler(CommodityTypeListActivity.this) {
		@Override
		public void processSuccessData(Message msg) {
			MessageBox.CreateToast(CommodityTypeListActivity.this, "删除成功!").show();
			needRefresh = true;
			goodsTypeListView.setVisibility(View.GONE);
			loadingLay.setVisibility(View.VISIBLE);
			findGoodsType();
		}
	};
	
	/**
	 * Always returns true and never calls super, so every key, not just back, is consumed here.
	 * Back finishes only on its first event (repeat count 0), so holding the key does not call
	 * finish again.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
        case KeyEvent.KEYCODE_BACK://监控/拦截/屏蔽返回键
            if (event.getRepeatCount() == 0) { 
            	if(needRefresh){
            		// With no change, setResult is skipped and the caller receives the Activity
            		// default, RESULT_CANCELED.
            		setResult(Constant.RESU_NEED_REFRESH);   
            	}
            	finish();
            }
            break;
    
        default:
            break;
    	}
		return true;
    }
}
