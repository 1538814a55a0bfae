/*
 * Hosts the seller web app in a WebView that starts at the login page, and bridges the page to
 * native features: dialing phone links, native JS dialogs, geolocation, and taking or picking a
 * product photo that is cropped, shrunk and passed back to the page's upload callback. Four
 * broadcast receivers registered in onActivityCreated handle new-order, logout, cookie-change and
 * go-to-navigation actions. The new-order path queries the server through AccessNetworkAsync.
 * maxOrderHandler then compares the newest order id with the stored maximum for that order type
 * before alerting and loading the matching list page. The host activity must implement
 * onNewOrderComeListener and call unRegister to remove the receivers.
 */
package com.talnolia.client.android.seller.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.async.AccessNetworkAsync;
import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.service.ApplicationContext;
import com.talnolia.client.android.seller.service.BaseHandler;
import com.talnolia.client.android.seller.service.JavaScriptinterface;
import com.talnolia.client.android.seller.utils.ProcessUnLoginUtil;
import com.talnolia.client.android.seller.utils.SelectPicUtils;
import com.talnolia.client.android.seller.utils.StringUtils;
import com.talnolia.client.android.seller.widget.MessageBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationFragment extends Fragment implements GoBackListener, UnregisterbroadcastListener{
	private static final String LOGIN_PAGE = "/2.0/zlydSeller/login.jsp";
	private static final String NAVIGATION_PAGE = "/2.0/zlydSeller/navigation.jsp";
	private static final String COMMONORDER_ORDER_PAGE = "/2.0/zlydSeller/commodityOrderList.jsp";
	private static final String ROOMS_ORDER_PAGE = "/2.0/zlydSeller/roomsOrderList.jsp";
	private static final String XIYI_ORDER_PAGE = "/2.0/zlydSeller/xiyiOrderList.jsp";
	private static final String NEWORDER_RECEIVE_ACTION = "amode.intent.action.newOrder.receive";
	private static final String UNLOGIN_RECEIVE_ACTION = "amode.intent.action.unlogin.receive";
	private static final String CHANGECOOKIE_RECEIVE_ACTION = "amode.intent.action.changecookie.receive";
	private static final String TONAV_RECEIVE_ACTION = "amode.intent.action.tonav.receive";

	private WebView webView;
	private Button retryBtn;
	ProgressBar progressBar;
	/**
	 * Stays true until the first page finishes. While it is true, onPageStarted ignores the login
	 * URL, so the initial login load is not taken as a lost session.
	 */
	private boolean firstLoad = true;
	/**
	 * When true, the next onPageFinished copies the login-page cookie into ApplicationContext and
	 * clears the flag. The logout, cookie-change and navigation receivers set it again.
	 */
	private boolean needChangeCookie = true;
	private View mErrorView;
	/**
	 * Newest order id seen for each type: C is the default (commodity) type, R is rooms, X is
	 * xiyi. Each starts empty, so the first response carrying a non-empty id counts as a new
	 * order.
	 */
	private String mMaxCOrderId = "";
	private String mMaxROrderId = "";
	private String mMaxXOrderId = "";
	/**
	 * Set by NewOrderReceiver from the broadcast extra. It picks which stored max id
	 * findGoodsOrderList sends and which order_type it asks for.
	 */
	private String currOrderType = "";
	
	//定义代理接口对象
	private onNewOrderComeListener mListener;
	//定义Activity对象
	private Activity mActivity;
	//定义广播接收器
	private ToNavReceiver toNavReceiver;
	private NewOrderReceiver newOrderReceiver;
	private UnloginReceiver unloginReceiver;
	
	private ChangeCookieReceiver changeCookieReceiver;
	private CookieManager mCookieManager;
	//策列接口对象
	public interface onNewOrderComeListener{
		public void onNewOrderCome(int mark);
		public void changeServiceMaxOrderId(String orderId,String orderType);
	}
	/**
	 * Upload callback from the page, held from openFileChooser until onActivityResult hands it a
	 * Uri or null and then clears it.
	 */
	public ValueCallback<Uri> mUploadMessage;
	//更新购买商品订单的最大的订单号的处理handler
	private Handler maxOrderHandler;
	
    private Uri imageUri;
    
    /**
     * Chooses the ACTION_OPEN_DOCUMENT album path on KitKat and later, and ACTION_GET_CONTENT
     * before that.
     */
    private final boolean isKitKat =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    private String mAlbumPicturePath = null;
    /**
     * Absolute image path shared across several activity results. initImageUri sets it, cropPic
     * rewrites it to the crop name, then the CROP result and savaBitmap read and write that same
     * file.
     */
    private String fileName;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            mListener = (onNewOrderComeListener) activity;
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString()+" must implements onNewOrderComeListener");
        }
        mActivity = activity;
        CookieSyncManager.createInstance(mActivity);  
        mCookieManager = CookieManager.getInstance(); 
        initHandlers(); 
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The retained instance keeps fields such as the stored max order ids and fileName when
    	// the activity is recreated. onAttach then rebinds mActivity and mListener to the new
    	// activity.
    	this.setRetainInstance(true);
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nav, container, false);
    }
    
    @SuppressLint("NewApi")
	@Override
    @SuppressWarnings("deprecation")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);       
	    progressBar = (ProgressBar)getView().findViewById(R.id.progressBar);
	    webView =(WebView) getView().findViewById(R.id.webview);
	    webView.setInitialScale(100);
	    
		mErrorView = getView().findViewById(R.id.errLay);
		retryBtn = (Button)getView().findViewById(R.id.retryBtn);
		// Retry hides the error layout and reloads the page that failed.
		retryBtn.setOnClickListener(new View.OnClickListener() {        
		    public void onClick(View v) {            
		    	hideErrorPage();
		    	webView.reload();        
		    }    
		});

		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);    
        // The app-private "database" directory is used as the geolocation database path.
        String dir = mActivity.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(dir);
        settings.setDomStorageEnabled(true);  
        
        // Exposes JavaScriptinterface to page scripts as the global object androidSeller.
        webView.addJavascriptInterface(new JavaScriptinterface(mActivity), "androidSeller");
        webView.setWebViewClient(new WebViewClient() {			
        	// Returns true only after handing a tel: link to the dialer. Every other URL is left
        	// for the WebView to load, after the cookie for that URL is saved.
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ret = false;
				if (url == null) {
					MessageBox.CreateToast(mActivity, "请求的地址有误!").show();
			    }else if(url.startsWith("tel:")){
					// Length is measured on the trimmed URL. "tel:" gives 4 and shows the
					// empty-number toast, while "tel:12345" gives 9 and dials "12345".
					int pos = url.trim().length();
					if(pos == 4){
						MessageBox.CreateToast(mActivity, "电话号码为空,无法拨打!").show();
					}else{
						String phoneNumber = url.substring(4,pos);
						Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+ phoneNumber)); 
						startActivity(intent);			
						ret = true;
					}
				} else {
					changeCookie(url);
				}
				
				return ret;
			}
			
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				webView.setVisibility(View.VISIBLE);
				if(firstLoad){
					firstLoad = false;		
				}
				
				// The cookie is read for the login page URL whatever page just finished. That
				// works because CookieManager returns cookies by domain and path, not by page.
				if(needChangeCookie){
					String urlStr = ApplicationContext.mApplicationContext.getServerURL()+ LOGIN_PAGE;
					changeCookie(urlStr);
					needChangeCookie = false;
				}
				
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// After the first load, any navigation to the login page means the session ended,
				// so ProcessUnLoginUtil handles the logout.
				if ((!firstLoad) && (url.contains(LOGIN_PAGE))) {
					ProcessUnLoginUtil.getInstance(mActivity).process();
				} 
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl){
				super.onReceivedError(view, errorCode, description, failingUrl);
				showErrorPage();
			}
		});	
		
        // On key-down, Back is always consumed, even with no history, so it never reaches the
        // activity through this view.
        webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN 
						&& keyCode == KeyEvent.KEYCODE_BACK){
					if(webView.canGoBack()){
						webView.goBack();
					}
					
					ret = true;
				}
				return ret;
			}
        });	
        
        webView.setWebChromeClient(new WebChromeClient(){
			// Replaces the JS alert with a non-cancelable native dialog. Returning true tells the
			// WebView the alert is handled, and the page script stays blocked until result.confirm
			// runs.
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)  
			{  
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);  
		        builder.setTitle("提示");
		        builder.setMessage(message);
		        builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
		        	public void onClick(DialogInterface dialog,int which){
		        		result.confirm();
		            }
				});
		        builder.setCancelable(false);	        
		        builder.create();
		        builder.show();
			    return true;  
			}
				
			// OK maps to confirm() and Cancel to cancel(), so the page's confirm() returns true or
			// false. The dialog can't be dismissed without choosing one.
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)  
			{  
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);  
			    builder.setTitle("提示");
			    builder.setMessage(message);
			    builder.setPositiveButton("确定",new DialogInterface.OnClickListener(){  
		            public void onClick(DialogInterface dialog,int which){  
			            result.confirm();
	                }
			    });
			       
		        builder.setNegativeButton("取消",new DialogInterface.OnClickListener(){  
		    		public void onClick(DialogInterface dialog,int which){
		    			result.cancel();
	                }
			    });  
			       
			    builder.setCancelable(false);		            	          
			    builder.create();
			    builder.show();

			    return true;  
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				} else {
					if (progressBar.getVisibility() == View.GONE)
						progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				// Grants location to every origin without asking. Passing false for retain means
				// the grant is not remembered.
				callback.invoke(origin, true, false);
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}
			
			// Three overloads match the file-chooser signatures older WebViews look up by name.
			// Each clears mUploadMessage, rejects a null callback with a toast, then stores it and
			// shows the picker.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadMessage = null;
				if (uploadMsg == null) {
					MessageBox.CreateToast(mActivity, "无法选择图片文件").show();
					return;
				}
				mUploadMessage = uploadMsg;
				ShowPickDialog();
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,String acceptType) {
				mUploadMessage = null;
				if (uploadMsg == null) {
					MessageBox.CreateToast(mActivity, "无法选择图片文件").show();
					return;
				}	
				mUploadMessage = uploadMsg;
				ShowPickDialog();
			}                                                                                         
			
			public void openFileChooser(ValueCallback<Uri> uploadMsg,String acceptType, String capture) {
				mUploadMessage = null;
				if (uploadMsg == null) {
					MessageBox.CreateToast(mActivity, "无法选择图片文件").show();
					return;
				}	
				mUploadMessage = uploadMsg;
				ShowPickDialog();
			}
		});
		
		//加载初始界面
		String urlStr = ApplicationContext.mApplicationContext.getServerURL()+ LOGIN_PAGE;
		webView.loadUrl(urlStr);
		webView.requestFocus();

		// The receivers are registered on the activity and stay active until unRegister is called.
		newOrderReceiver = new NewOrderReceiver();
		IntentFilter orderFilter = new IntentFilter();
		orderFilter.addAction(NEWORDER_RECEIVE_ACTION);
		mActivity.registerReceiver(newOrderReceiver,orderFilter);
		
		unloginReceiver = new UnloginReceiver();
		IntentFilter loginFilter = new IntentFilter();
		loginFilter.addAction(UNLOGIN_RECEIVE_ACTION);
		mActivity.registerReceiver(unloginReceiver,loginFilter);
		
		changeCookieReceiver = new ChangeCookieReceiver();
		IntentFilter cookieFilter = new IntentFilter();
		cookieFilter.addAction(CHANGECOOKIE_RECEIVE_ACTION);
		mActivity.registerReceiver(changeCookieReceiver,cookieFilter);
		
		toNavReceiver = new ToNavReceiver();
		IntentFilter toNavFilter = new IntentFilter();
		toNavFilter.addAction(TONAV_RECEIVE_ACTION);
		mActivity.registerReceiver(toNavReceiver,toNavFilter);
    }
    
    @SuppressLint("NewApi") 
    @SuppressWarnings("deprecation")
	private void ShowPickDialog() {
        // "相册" (album) is the negative button and "拍照" (camera) the positive one. Both call
        // initImageUri first, because cropPic builds its output name from fileName even for album
        // picks.
        new AlertDialog.Builder(mActivity).setTitle("选择商品图片").setNegativeButton("相册",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    initImageUri();              
                    if (isKitKat){
		            	Intent intent = new Intent(
		               			Intent.ACTION_OPEN_DOCUMENT);
		               	intent.addCategory(Intent.CATEGORY_OPENABLE);
		               	intent.setType("image/*");
		               	// Each source uses its own request code, so onActivityResult knows how to
		               	// turn the result into a Uri to crop.
		               	startActivityForResult(intent, Constant.SELECET_A_PICTURE_AFTER_KIKAT);
		            }else {
		               	
		               	Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		               	intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		               	startActivityForResult(intent, Constant.FROMPHOTO);
		            }

                }
            }).setPositiveButton("拍照", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
	                    initImageUri();
	                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	                    // EXTRA_OUTPUT makes the camera save the full image to imageUri instead of
	                    // returning a thumbnail in the result intent.
	                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	                    startActivityForResult(intent,Constant.FROMCAMERA);
                    }
                }).show();
    }

    /**
     * Builds a path under external storage DCIM/Camera named IMG plus a timestamp down to
     * milliseconds plus IMGTYPE_JPG, so each pick gets its own file name.
     */
    private void initImageUri(){
		imageUri = null;
	    Date date = new Date(System.currentTimeMillis());
	    SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'yyyyMMddHHmmssSSS"); 
	    String timeString = dateFormat.format(date);
	    fileName = Environment.getExternalStorageDirectory().getPath()+ "/DCIM/Camera/"+timeString+Constant.IMGTYPE_JPG;
	    String imageFileLoaction = "file://" + fileName; 
	    imageUri = Uri.parse(imageFileLoaction);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (resultCode) {
    	case Activity.RESULT_CANCELED:
			mUploadMessage.onReceiveValue(null);
	        mUploadMessage = null;
    		break;
		default:
	 		switch(requestCode){
				case Constant.FROMPHOTO: 
					if (data != null) {
						cropPic(data.getData());
					}
					break;
				case Constant.FROMCAMERA:
					if (imageUri != null) {
						cropPic(imageUri);
					}
					break;
				case Constant.CROP:
					// Reads the crop output path, which is fileName as cropPic rewrote it.
					Uri imageCropUri = Uri.parse("file://" + fileName); 
					if (imageCropUri != null) {
						Bitmap resizeBmp = null;
						Bitmap bitmap = decodeUriAsBitmap(imageCropUri);
						if(bitmap != null){
					        int oWidth = bitmap.getWidth();
				            int oHeight = bitmap.getHeight();
				            // shrink so the longer side is at most 1000 pixels
				            float scalePercent = (float)(1000.0/((oWidth>oHeight)? oWidth : oHeight));  
				            // Only images above 1000 pixels are resized. Otherwise the cropped
				            // file itself is passed to the page unchanged.
				            if(scalePercent<1F){
					            Matrix matrix = new Matrix();  
					            matrix.postScale(scalePercent, scalePercent);
					            resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, oWidth, oHeight, matrix,true);
					            // The crop file is deleted first because savaBitmap writes the
					            // resized image back to the same path.
					            File delFile = new File(fileName);
					            delFile.delete();	
					            boolean succ = savaBitmap(resizeBmp);
					            // A failed save, including one over the 800K limit, gives the page
					            // null instead of a Uri.
					            if(!succ){
	            			        mUploadMessage.onReceiveValue(null);
	            			        mUploadMessage = null;
	            			        break;
	            		        }
				            }
	            		    mUploadMessage.onReceiveValue(Uri.parse("file://" + fileName));
		    		        mUploadMessage = null;
		    			}
					}
					break;
				case Constant.SELECET_A_PICTURE_AFTER_KIKAT:
		           	try {
		               	// Turns the picked document Uri into a file path, then crops that file.
		               	// Any exception, such as a null path reaching new File, sends null to the
		               	// page.
		               	mAlbumPicturePath = SelectPicUtils.getPath(mActivity.getApplicationContext(),data.getData());
		               	cropPic(Uri.fromFile(new File(mAlbumPicturePath)));
		           	} catch (Exception e) {
		               	e.printStackTrace();
		               	mUploadMessage.onReceiveValue(null);
		               	mUploadMessage = null;
		           	}
					break;
			}
    	}
    }
    
	/**
	 * Starts the system crop activity at a 5:3 aspect ratio and has it write a JPEG file instead
	 * of returning bitmap data. fileName must already end in IMGTYPE_JPG: "IMG…" plus the suffix
	 * becomes "IMG…crop" plus the suffix.
	 */
	private void cropPic(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        //设置为裁剪状态
        intent.putExtra("crop", "true");
        //设置对焦纵横比
        intent.putExtra("aspectX", 5);
        intent.putExtra("aspectY", 3);
        intent.putExtra("scale", true); 
        intent.putExtra("return-data", false);
        fileName = fileName.substring(0,fileName.length()-Constant.IMGTYPE_JPG.length())+"crop"+Constant.IMGTYPE_JPG;
        Uri imageCropUri = Uri.parse("file://" + fileName); 
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCropUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, Constant.CROP);
    }

	/**
	 * Opens the Uri through the ContentResolver, so file and content Uris both work. It returns
	 * null on an IO error or when the data can't be decoded.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri){
	    Bitmap bitmap = null;
	    try (InputStream in = mActivity.getContentResolver().openInputStream(uri)) {
	        bitmap = BitmapFactory.decodeStream(in);
	    } catch (IOException e) {
	        e.printStackTrace();
	        bitmap = null;
	    }
	    return bitmap;
	}
	
	/**
	 * Writes bm as a quality-100 JPEG to fileName. It returns true only when the write succeeds
	 * and the file is under 819200 bytes, that is 800 × 1024. A larger file is deleted and a toast
	 * asks for a smaller crop.
	 */
	public boolean savaBitmap(Bitmap bm) {
		boolean ret = false;
		File f = new File(fileName);		
	    FileOutputStream fOut;
		try {
			// createNewFile does nothing if the file exists. The stream that follows overwrites it
			// either way.
			f.createNewFile();   
		    fOut = new FileOutputStream(f);  
		} catch (Exception e) {
			e.printStackTrace();
			return ret;
		}
		      
		bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
	    try {
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
			return ret;
		}

		// 800K limit
		if(f.length()>= 819200L){
			Toast.makeText(mActivity, "您截取的图片大小超出了限制(800K),请重新截图", Toast.LENGTH_LONG).show();
			f.delete();
		}else{
			ret = true;
		}

		return ret;
	}
	
    private void showErrorPage() {        
    	webView.setVisibility(View.GONE);  
        mErrorView.setVisibility(View.VISIBLE);    
    }
    
    private void hideErrorPage() {    
    	mErrorView.setVisibility(View.GONE);    
    	webView.setVisibility(View.GONE);
    }
    
	/**
	 * Turns cookie acceptance on, syncs, then stores the WebView's cookie string for urlStr in
	 * ApplicationContext, where getCurrentCookie later returns it.
	 */
	private void changeCookie(String urlStr){
		mCookieManager = CookieManager.getInstance();	
		mCookieManager.setAcceptCookie(true);  
		CookieSyncManager.getInstance().sync(); 
		ApplicationContext.mApplicationContext.setCurrentCookie(mCookieManager.getCookie(urlStr));
	}

	//查询购买商品订单类表
	private void findGoodsOrderList(String initOrderStatus){
		String id = "";
		switch (currOrderType){
			case Constant.ROOMS_ORDER:
				id = mMaxROrderId;
		  	    break;
			case Constant.XIYI_ORDER:
				id = mMaxXOrderId;
		  	    break;
			default:
				id = mMaxCOrderId;
		  	    break;
		}
		
		HashMap<String,String> params = new HashMap<String,String>() ;		
		params.put("orderHeader.order_id",id);
		params.put("orderHeader.order_status", initOrderStatus);
		params.put("orderHeader.order_type", currOrderType);

		AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(mActivity,params,
				Constant.URL_FIND_NEWORDERLIST,false);
		accessNetworkAsyn.execute(maxOrderHandler);
	}
	
	private void initHandlers(){		
		//更新购买商品订单的最大的订单号的处理handler
		maxOrderHandler = new BaseHandler(mActivity) {
			// Takes order_type from orderHeader and the first list entry's order_id as the newest
			// order. An empty list or a parse error returns without any effect.
			public void processSuccessData(Message msg) {			
				String data = msg.obj.toString();
				String maxOrderId = "";
				String type = "";
				String urlStr = ApplicationContext.mApplicationContext.getServerURL()+
						COMMONORDER_ORDER_PAGE;
				try{
					JSONObject 	orderHeaderJson = new JSONObject(data).getJSONObject("orderHeader");
					type = orderHeaderJson.optString("order_type");

				    JSONArray list = new JSONObject(data).getJSONArray("list");
			
				    if (list.length() <= 0) {
				    	return;
				    }
				    maxOrderId = list.getJSONObject(0).optString("order_id");
				}catch(JSONException e){
					return;
				}
				
				// Acts only when the newest id differs from the stored one. It then updates that
				// id, sets the type's flag and picks the list page. The default commodity type
				// keeps COMMONORDER_ORDER_PAGE.
				switch (type) {
					case Constant.ROOMS_ORDER:
						if (! maxOrderId.equals(mMaxROrderId)){
							mMaxROrderId = maxOrderId;
							urlStr = ApplicationContext.mApplicationContext.getServerURL()+
								ROOMS_ORDER_PAGE;
							ApplicationContext.hasNewRoomsOrder = true;
						}else{
							return;
						}	
						break;
					case Constant.XIYI_ORDER:
						if (! maxOrderId.equals(mMaxXOrderId)){
							mMaxXOrderId = maxOrderId;
							urlStr = ApplicationContext.mApplicationContext.getServerURL()+
								XIYI_ORDER_PAGE;
							ApplicationContext.hasNewXiyiOrder = true;

						}else{
							return;
						}	
						break;
					default:
						if (!maxOrderId.equals(mMaxCOrderId) ){
							mMaxCOrderId = maxOrderId;
							ApplicationContext.hasNewCommOrder = true;
						}else{
							return;
						}	
						break;
				}
				
				// The listener gets the new max id first. Then the device vibrates and rings, the
				// notice shows, the listener is told, and the matching list page loads.
				mListener.changeServiceMaxOrderId(maxOrderId,type);
				ApplicationContext.mApplicationContext.vibrateAndRing(mActivity);					 
				ApplicationContext.mApplicationContext.showNewOrderNotice(mActivity);
				mListener.onNewOrderCome(0);			
				webView.loadUrl(urlStr);
			}
		};
	}
	
	/**
	 * A static wake lock shared by every instance. The null check means it is created and acquired
	 * only on the first onResume.
	 */
	public static PowerManager.WakeLock wakeLock = null;
	private void acquireWakeLock() {     
	       if (wakeLock == null) {      
	           PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE); 	
	           // A partial wake lock keeps the CPU running with the screen off, so new-order
	           // broadcasts can still be handled.
	           wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
	                   getClass().getCanonicalName());    
	           if (wakeLock != null) {       
	               wakeLock.acquire();     
	           }     
	       }    
	  }
	   
	@Override
	public void onResume(){
		acquireWakeLock();
		super.onResume();
	}

	//接收广播
	public class NewOrderReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context,Intent intent){
			// The orderType extra sets which type's max id is queried. Orders are asked for with
			// status "BOOK".
			currOrderType = intent.getStringExtra("orderType");
			findGoodsOrderList("BOOK");
		}
	}
	
	public class UnloginReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context,Intent intent){
			// Goes back to the login page and calls onNewOrderCome(0). The next finished page
			// saves the fresh cookie again.
			String urlStr = ApplicationContext.mApplicationContext.getServerURL()+ LOGIN_PAGE;
			webView.loadUrl(urlStr);		
			mListener.onNewOrderCome(0);	
			needChangeCookie = true;
		}
	}

	/**
	 * Copies the cookie stored in ApplicationContext into the WebView cookie store for the cookie
	 * domain, removing session cookies first. An empty stored cookie leaves the store as it is.
	 */
	public class ChangeCookieReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context,Intent intent){		
			mCookieManager.setAcceptCookie(true);
			String str = ApplicationContext.mApplicationContext.getCurrentCookie();
			if(!StringUtils.isEmpty(str)){
				mCookieManager.removeSessionCookie();
				mCookieManager.setCookie(ApplicationContext.mApplicationContext.getCookieDomain(), str);
				CookieSyncManager.getInstance().sync(); 
				needChangeCookie = true;
			}
		}
	}
	
	public class ToNavReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context,Intent intent){
			String urlStr = ApplicationContext.mApplicationContext.getServerURL()+ NAVIGATION_PAGE;
			// location.replace swaps the current history entry for the navigation page instead of
			// adding one, so Back does not return to the page being left.
			String toLoad = "javascript:window.location.replace('"+urlStr+"')";
			webView.loadUrl(toLoad);		
			mListener.onNewOrderCome(0);	
			needChangeCookie = true;
		}
	}
	
	public void webviewGoBack() {
		webView.goBack();
	}
	
	public boolean webviewCanGoBack() {
		return webView.canGoBack();
	}
	
	@Override
	public void unRegister(){
		if(newOrderReceiver != null){
			mActivity.unregisterReceiver(newOrderReceiver);
		}
		if(unloginReceiver != null){
			mActivity.unregisterReceiver(unloginReceiver);
		}
		if(changeCookieReceiver != null){
			mActivity.unregisterReceiver(changeCookieReceiver);
		}
		if(toNavReceiver != null){
			mActivity.unregisterReceiver(toNavReceiver);
		}
	}
}
