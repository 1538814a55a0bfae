/*
 * Collects a category name, a sort order and a selling mode, and posts them as three
 * "commodityType.*" parameters to URL_ADD_GOODS_TYPE through AccessNetworkAsync. The request gets
 * addGoodsTypeHandler, and its processSuccessData callback handles a successful save. Selling-mode
 * ids and their display labels are kept in two parallel lists, and the spinner position indexes
 * both. Only the name is validated before sending.
 */
package com.talnolia.client.android.seller.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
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
 * Form for adding a goods category; on a successful save it returns RESU_ADD_GOODS_TYPE_SUCC and
 * closes.
 */
public class AddCommodityTypeActivity extends Activity{
	private TextView tv_title;

	private EditText typeName;
	private EditText typeOrder;
	private Spinner sellWaySpinner;

	private ArrayAdapter<String> sellWayAdapter;
	private Button btnSave;
	/**
	 * Same order as sellWayNameList. The spinner shows the names but the request sends the id at
	 * the same index.
	 */
	private List<String> sellWayIdList=new ArrayList<String>();
	private List<String> sellWayNameList=new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_goods_type_add);
		
		tv_title=(TextView)findViewById(R.id.tv_title);
		tv_title.setText("新增商品分类");
		
		typeName=(EditText)findViewById(R.id.typeName);
		typeOrder=(EditText)findViewById(R.id.typeOrder);
		btnSave=(Button)findViewById(R.id.btnSave);
		sellWaySpinner=(Spinner)findViewById(R.id.sellWaySpinner);
		
		//初始化适配器
		sellWayIdList.add("IN");
		// The order here must match the name list below. For example, a spinner selection at
		// position 1 shows the second label and sends "OUT".
		sellWayIdList.add("OUT");
		sellWayIdList.add("INOUT");
		sellWayNameList.add("仅店内");
		sellWayNameList.add("仅店外");
		sellWayNameList.add("店内&店外");
		sellWayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sellWayNameList);
		sellWayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sellWaySpinner.setAdapter(sellWayAdapter);
		
		btnSave.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String typeNameStr=typeName.getText().toString();
				// Only an empty name is rejected. The sort order is sent as typed, including an
				// empty string.
				if(TextUtils.isEmpty(typeNameStr)){
					MessageBox.CreateToast(AddCommodityTypeActivity.this,"请填写分类名称").show();
				}else{
					String typeOrderStr=typeOrder.getText().toString();
					// getSelectedItemPosition indexes the id list. Position 0, the adapter's first
					// item, maps to "IN".
					String sellWayId=sellWayIdList.get(sellWaySpinner.getSelectedItemPosition());
					
					HashMap<String,String> params = new HashMap<String,String>();
					params.put("commodityType.type_text", typeNameStr);
					params.put("commodityType.type_order", typeOrderStr);
					params.put("commodityType.sell_way", sellWayId);
					AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(AddCommodityTypeActivity.this,params, Constant.URL_ADD_GOODS_TYPE,true);
					// The handler passed to execute receives the network result. Its
					// processSuccessData runs only for a response BaseHandler treats as success.
					accessNetworkAsyn.execute(addGoodsTypeHandler);
				}
			}
		});
		
		// Registers this activity with the application-wide ApplicationContext.
		ApplicationContext.mApplicationContext.addActivity(this);
	}
	
	/**
	 * Built as a field initializer, so it exists before onCreate wires the save button that uses
	 * it.
	 */
	private Handler addGoodsTypeHandler=new BaseHandler(AddCommodityTypeActivity.this){
		@Override
		public void processSuccessData(Message msg) {
			MessageBox.CreateToast(AddCommodityTypeActivity.this,"保存成功!").show();
			// The result is set before finish() so the calling screen's onActivityResult receives
			// this code.
			setResult(Constant.RESU_ADD_GOODS_TYPE_SUCC);
			finish();
		}
	};
}
