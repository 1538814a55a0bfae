/*
 * Edits one commodity type. onCreate fills the name field, order field and sell-way spinner from
 * the extras sent by the list screen. The save button posts the edited values, together with the
 * unchanged typeId, to URL_CHANGE_GOODS_TYPE_ORDER. editGoodsTypeHandler then shows a toast and
 * finishes the screen.
 */
package com.talnolia.client.android.seller.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.async.AccessNetworkAsync;
import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.service.ApplicationContext;
import com.talnolia.client.android.seller.service.BaseHandler;
import com.talnolia.client.android.seller.widget.MessageBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Edits an existing commodity type passed in as extras, and on success returns
 * RESU_ADD_GOODS_TYPE_SUCC so the list screen reloads.
 */
public class EditCommodityTypeActivity extends Activity{
	private TextView  tv_title;
	private EditText  typeName, typeOrder;
	private Button btnSave;
	private Spinner sellWaySpinner;
	private ArrayAdapter<String> sellWayAdapter;
	/**
	 * Replaced by the typeId extra in onCreate, and sent unchanged with every save so the server
	 * updates that same type.
	 */
	private String typeId  = "";
	/**
	 * sellWayIdList and sellWayNameList are parallel lists: index 0 is IN, 1 is OUT and 2 is
	 * INOUT. The spinner shows the names in that same order.
	 */
	private List<String> sellWayIdList = new ArrayList<String>();
	private List<String> sellWayNameList = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_goods_type_add);
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText("修改商品分类");
		typeName = (EditText)findViewById(R.id.typeName);
		typeOrder = (EditText)findViewById(R.id.typeOrder);
		btnSave = (Button)findViewById(R.id.btnSave);
		
		sellWaySpinner = (Spinner)findViewById(R.id.sellWaySpinner);
		sellWayIdList.add("IN");
		sellWayIdList.add("OUT");
		sellWayIdList.add("INOUT");
		sellWayNameList.add("仅店内");
		sellWayNameList.add("仅店外");
		sellWayNameList.add("店内&店外");
		sellWayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sellWayNameList);
		sellWayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sellWaySpinner.setAdapter(sellWayAdapter);
		
		Intent intent = getIntent();
		typeId = intent.getStringExtra("typeId");
		String typeNameStr = intent.getStringExtra("typeName");
		String orderNumStr = intent.getStringExtra("orderNum");
		String sellWay = intent.getStringExtra("sellWay");
		// Selects the spinner row whose code equals the sellWay extra. If nothing matches, for
		// example the empty string the list screen stores for a missing code, the spinner stays on
		// its first row, IN.
		for(int i=0; i<sellWayIdList.size(); i++){
			if(sellWay.equals(sellWayIdList.get(i))){
				sellWaySpinner.setSelection(i);
				break;
			}
		}
		
		typeName.setText(typeNameStr);
		typeOrder.setText(orderNumStr);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String typeNameStr = typeName.getText().toString();
				// Only the name is required. An empty order field is still sent, as an empty
				// string.
				if(TextUtils.isEmpty(typeNameStr)){
					MessageBox.CreateToast(EditCommodityTypeActivity.this, "请填写分类名称").show();
				}else{
					String typeOrderStr = typeOrder.getText().toString();
					// The spinner position indexes straight into sellWayIdList, so position 2
					// sends INOUT. This works only while both lists keep the same order.
					String sellWayId = sellWayIdList.get(sellWaySpinner.getSelectedItemPosition());
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("commodityType.type_id", typeId);
					params.put("commodityType.type_text", typeNameStr);
					params.put("commodityType.type_order", typeOrderStr);
					params.put("commodityType.sell_way", sellWayId);
					AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(EditCommodityTypeActivity.this, params,
							Constant.URL_CHANGE_GOODS_TYPE_ORDER, true);
					accessNetworkAsyn.execute(editGoodsTypeHandler);
				}
				
			}
		});
		ApplicationContext.mApplicationContext.addActivity(this);
	}
	
	private Handler editGoodsTypeHandler = new BaseHandler(EditCommodityTypeActivity.this) {
		@Override
		public void processSuccessData(Message msg) {
			MessageBox.CreateToast(EditCommodityTypeActivity.this, "修改成功!").show();
			// RESU_ADD_GOODS_TYPE_SUCC is what CommodityTypeListActivity checks before reloading its
			// list.
			setResult(Constant.RESU_ADD_GOODS_TYPE_SUCC);  
			finish();
		}
	};
}
