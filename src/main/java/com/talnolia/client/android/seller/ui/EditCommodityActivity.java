/*
 * Lets a seller fill in a commodity form, pick or photograph a picture, crop it, shrink and save
 * it, upload it, and then submit the commodity with the returned attachment id. onCreate wires the
 * views and starts loading the goods-type list, and the picture dialog launches a gallery,
 * document picker or camera whose results come back through onActivityResult, on to a cropper and
 * back as CROP, where the image is shown. The fields timeString, imageUri and filename all name
 * one file under DCIM/Camera; the dialog sets them, and cropping, resizing, saving and uploading
 * read them. Submission needs a finished upload (hasUpload), and mNeedRefreshParent decides which
 * refresh code goes back to the caller.
 */
package com.talnolia.client.android.seller.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.async.AccessNetworkAsync;
import com.talnolia.client.android.seller.async.UploadImageAsync;
import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.service.ApplicationContext;
import com.talnolia.client.android.seller.service.BaseHandler;
import com.talnolia.client.android.seller.utils.LogHelper;
import com.talnolia.client.android.seller.utils.SelectPicUtils;
import com.talnolia.client.android.seller.widget.MessageBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * One screen whose fields hold view references plus the picture and list state shared by the
 * dialog callbacks, the result callback and the three network handlers.
 */
public class EditCommodityActivity extends Activity {
	
	private EditText goodsName;
	private EditText goodsCode;
	private EditText originalPrice;
	private Spinner goodsTypeSpinner;
	private Spinner sellWaySpinner;
	private EditText goodsUnit;
	private EditText goodsDesc;
	private Button picChooseBtn;
	private ImageView goodsPic;
	private Button uploadBtn;
	private Button reChooseBtn;
	private ImageView showImage;
	private RelativeLayout maskLay;
	private ImageView closeXImage;
	
	/**
	 * Taken from the upload response and sent as imgsbox_add_ids on submit; it stays null until an
	 * upload response has been parsed.
	 */
	private String attachment_id;
	/**
	 * Set to true by the upload handler and back to false whenever CROP shows a new picture, so
	 * each new picture must be uploaded again before submitting.
	 */
	private boolean hasUpload = false;
	/**
	 * Absolute path of the picture file; set by the pick dialog and again by savaBitmap, and sent
	 * as the "file" parameter of the upload.
	 */
	private String filename;
	/**
	 * Base name "IMG_" plus the time to the second; two picks within the same second get the same
	 * name and therefore the same file.
	 */
	private String timeString;
	/**
	 * File URI of the same path as filename: the camera writes its photo there, the cropper writes
	 * its output there, and CROP decodes it from there.
	 */
	private Uri imageUri;
	
	/**
	 * The id and name lists run in parallel, so index i of one matches index i of the other; the
	 * name lists are the adapters' backing lists and are changed in place.
	 */
	private List<String> goodsTypeIdList = new ArrayList<String>();
	private List<String> goodsTypeNameList = new ArrayList<String>();	
	private List<String> sellWayIdList = new ArrayList<String>();
	private List<String> sellWayNameList = new ArrayList<String>();
	private ArrayAdapter<String> goodsTypeAdapter;
	private ArrayAdapter<String> sellWayAdapter;
	
	private String goodsTypeId;
	private String sellWayId;
	private final String TAG = "ReportActivity";
	private TextView tv_title;
	private PhotoViewAttacher attacher;
	private Button goodsTypeManageBtn;

	/**
	 * Fixed once per instance; it chooses between the document picker and ACTION_PICK in the pick
	 * dialog.
	 */
	private final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	private String mAlbumPicturePath = null;
	/**
	 * Blocks a second upload tap while one is running; set in the upload click and cleared in
	 * alwaysDo.
	 */
	private boolean mIsUploading = false;
	/**
	 * Set when the type screen returns RESU_NEED_REFRESH; it turns the result sent back on finish
	 * into RESU_NEED_REFRESH_GOODS_LIST_ALL.
	 */
	private boolean mNeedRefreshParent = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commodity_add);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("商品修改");
		goodsName = (EditText)findViewById(R.id.goodsName);
		goodsCode = (EditText)findViewById(R.id.goodsCode);
		goodsTypeSpinner = (Spinner)findViewById(R.id.goodsTypeSpinner);
		sellWaySpinner = (Spinner)findViewById(R.id.sellWaySpinner);
		originalPrice = (EditText)findViewById(R.id.originalPrice);
		goodsUnit = (EditText)findViewById(R.id.goodsUnit);
		goodsDesc = (EditText)findViewById(R.id.goodsDesc);
		goodsTypeManageBtn = (Button)findViewById(R.id.goodsTypeManageBtn);
		btnReport = (Button)findViewById(R.id.btnReport);
		picChooseBtn = (Button)findViewById(R.id.picChooseBtn);
		goodsPic = (ImageView)findViewById(R.id.goodsPic);
		uploadBtn = (Button)findViewById(R.id.uploadBtn);
		reChooseBtn = (Button)findViewById(R.id.reChooseBtn);
		showImage = (ImageView)findViewById(R.id.showImage);		
		maskLay = (RelativeLayout)findViewById(R.id.maskLay);
		closeXImage = (ImageView)findViewById(R.id.closeXImage);
		
		// Hides the full-screen preview overlay that a tap on the thumbnail opens.
		closeXImage.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				maskLay.setVisibility(View.GONE);
			}
		});
		
		//绑定下拉菜单
		goodsTypeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, goodsTypeNameList);
		// The adapter wraps goodsTypeNameList, which is empty here and filled later by
		// goodsTypeHandler.
		goodsTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		goodsTypeSpinner.setAdapter(goodsTypeAdapter);
		
		//门店销售,外送,销售方式定死
		sellWayIdList.add("IN");
		// Spinner position maps to id by index: 0 is IN, 1 is OUT and 2 is INOUT, and submit reads
		// sellWayIdList at the selected position.
		sellWayIdList.add("OUT");
		sellWayIdList.add("INOUT");
		sellWayNameList.add("仅店内");
		sellWayNameList.add("仅外送");
		sellWayNameList.add("店内&外送");
		sellWayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, sellWayNameList);
		sellWayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sellWaySpinner.setAdapter(sellWayAdapter);
		
		// Runs after the adapter is attached, so the handler's notifyDataSetChanged reaches the
		// spinner.
		findGoodsType();
		picChooseBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ShowPickDialog();
			}
		});
		reChooseBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ShowPickDialog();
			}
		});
		uploadBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!mIsUploading){
					// goodsPic only becomes visible after CROP has shown a picture, so GONE means
					// nothing has been picked yet.
					if (goodsPic.getVisibility() == View.GONE) {
						MessageBox.CreateToast(
								EditCommodityActivity.this,
								"请选择商品图片").show();
						return;
					}
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("attachment.business_flag",
							"LOGO"));
					// The upload task gets the local path of the saved picture under the "file"
					// key.
					params.add(new BasicNameValuePair("file", filename));
					UploadImageAsync uploadImageAsync = new UploadImageAsync(EditCommodityActivity.this, params,
								Constant.URL_UPLOAD_IMG);
					// The guard and the busy look are set before execute; alwaysDo in
					// uploadHandler undoes both.
					mIsUploading = true;
					uploadBtn.setBackgroundResource(R.drawable.confirm_button_disabled_pressed);
					uploadBtn.setText("上传中...");
					uploadImageAsync.execute(uploadHandler);
							
				}
			}
		});
		goodsPic.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {	
				// A fresh attacher wraps showImage, which holds the same bitmap as the thumbnail,
				// and update() makes it recompute its view for that image before the overlay
				// appears.
				attacher = new PhotoViewAttacher(showImage);
				attacher.update();
				maskLay.setVisibility(View.VISIBLE);
			}
		});		
		goodsTypeManageBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EditCommodityActivity.this,CommodityTypeListActivity.class);
				// That screen answers with RESU_NEED_REFRESH when the types need reloading.
				EditCommodityActivity.this.startActivityForResult(intent, Constant.REQU_SHOW_GOODS_CATEGORYLIST);
			}
		});
		// Checks run in order, and the first failing one shows a toast and returns without sending
		// anything.
		btnReport.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, String> params = new HashMap<String, String>();
				String goodsNameStr = goodsName.getText().toString();
				if(TextUtils.isEmpty(goodsNameStr)){
					MessageBox.CreateToast(EditCommodityActivity.this, "请填写商品标题").show();
					return;
				}
				String goodsCodeStr = goodsCode.getText().toString();
				int pos = goodsTypeSpinner.getSelectedItemPosition();
				// pos is negative when nothing is selected; the size check also catches a type
				// list that has not loaded or came back empty.
				if (pos < 0 || goodsTypeIdList.size() <= 0) {
					MessageBox.CreateToast(EditCommodityActivity.this, "请选择一个商品分类").show();
					return;
				}else{
				    goodsTypeId = goodsTypeIdList.get(pos);
				}
				String goodsPriceStr = originalPrice.getText().toString();
				if (TextUtils.isEmpty(goodsPriceStr)) {
					MessageBox.CreateToast(EditCommodityActivity.this, "请填写商品价格").show();
					return;
				}
				String goodsUnitStr = goodsUnit.getText().toString();
				if (TextUtils.isEmpty(goodsUnitStr)) {
					MessageBox.CreateToast(EditCommodityActivity.this, "请填写商品计量单位").show();
					return;
				}
				int location = sellWaySpinner.getSelectedItemPosition();
				if (location < 0 || sellWayIdList.size() <= 0) {
					MessageBox.CreateToast(EditCommodityActivity.this, "请选择一个售卖方式").show();
					return;
				}else{
				     sellWayId = sellWayIdList.get(location);
				}
				String goodsDescStr = goodsDesc.getText().toString();						
				// A picture must both be shown and uploaded, and since hasUpload resets on each
				// new crop, attachment_id belongs to the picture now shown.
				if (goodsPic.getVisibility() == View.GONE) {
					MessageBox.CreateToast(EditCommodityActivity.this,
							"请选择商品图片").show();
					return;
				}
				if(hasUpload==false){
					MessageBox.CreateToast(EditCommodityActivity.this, "请上传商品图片").show();
					return;
				}
				params.put("tuangou.tuangou_title", goodsNameStr);
				params.put("tuangou.tuangou_code", goodsCodeStr);
				params.put("tuangou.commodity_type", goodsTypeId);
				// The same price text is sent as both the original price and the tuangou price.
				params.put("tuangou.original_price", goodsPriceStr);
				params.put("tuangou.tuangou_price", goodsPriceStr);
				params.put("tuangou.commodity_unit", goodsUnitStr);
				params.put("tuangou.sell_way", sellWayId);				
				params.put("tuangou.tuangou_content", goodsDescStr);
				// These fields are always sent with the fixed value "0".
				params.put("tuangou.ab_sale", "0");
				params.put("tuangou.ab_click", "0");
				params.put("tuangou.ab_book", "0");
				params.put("tuangou.pre_arrange", "0");
				params.put("tuangou.arrange_text", "0");
				params.put("tuangou.purchase_notes", "0");
				params.put("tuangou.tuangou_flag", "COMMODITY");
				// Sends the id that uploadHandler stored from the upload response.
				params.put("imgsbox_add_ids", attachment_id);
				AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(
						EditCommodityActivity.this, params,
						Constant.URL_GOODS_INSERT, true);
				accessNetworkAsyn.execute(reportHandler);
			}
		});
		
		ApplicationContext.mApplicationContext.addActivity(this);
	}
	
	/**
	 * The submit button; though declared after onCreate, it is a field and is assigned there like
	 * the other views.
	 */
	private Button btnReport;

	/**
	 * Sends an empty parameter map to the type URL and hands the reply to goodsTypeHandler; it
	 * runs from onCreate and again after the type screen asks for a refresh.
	 */
	private void findGoodsType() {
		HashMap<String, String> params = new HashMap<String, String>();	
		AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(
				EditCommodityActivity.this, params,
				Constant.URL_FIND_GOODS_TYPE, true);
		accessNetworkAsyn.execute(goodsTypeHandler);		
	}

	/**
	 * Negative button picks from the album and positive button takes a photo; each first sets
	 * timeString, makes sure the directory exists, and points imageUri and filename at the same
	 * new file before launching.
	 */
	private void ShowPickDialog() {
		new AlertDialog.Builder(this)
		.setTitle("选择商家图片")
		.setNegativeButton("相册", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
						Date date = new Date(System.currentTimeMillis());
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"'IMG'_yyyyMMddHHmmss");
						timeString = dateFormat.format(date);		
						
						createSDCardDir();												
						// The album picture itself is not written to; this new path is where the
						// cropper will write its output.
						String imageFileLoaction = "file://" + Environment.getExternalStorageDirectory()
								+ "/DCIM/Camera/" + timeString + Constant.IMGTYPE_JPG;
						imageUri = Uri.parse(imageFileLoaction);
						filename = Environment.getExternalStorageDirectory()
								.getPath() + "/DCIM/Camera/" + timeString + Constant.IMGTYPE_JPG;
							
						// Uses ACTION_OPEN_DOCUMENT on API 19 and above (SELECET_A_PICTURE_AFTER_KIKAT)
						// and ACTION_PICK below it (FROMPHOTO). The result handler sorts them by
						// request code.
						if(isKitKat){
						
						    // CATEGORY_OPENABLE limits the picker to documents that can be opened
						    // as a stream, which SelectPicUtils then turns into a file path.
						    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						    intent.addCategory(Intent.CATEGORY_OPENABLE);
						    intent.setType("image/*");
						    EditCommodityActivity.this.startActivityForResult(intent, Constant.SELECET_A_PICTURE_AFTER_KIKAT);						
							
					    } else {

							Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");							
							EditCommodityActivity.this.startActivityForResult(intent, Constant.FROMPHOTO);
							
					    }				
					}
				})
		.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();						
						Date date = new Date(System.currentTimeMillis());
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"'IMG'_yyyyMMddHHmmss");
						timeString = dateFormat.format(date);
						createSDCardDir();
						// With EXTRA_OUTPUT the camera writes its full photo to imageUri, and
						// FROMCAMERA then crops that same file with the output going back onto it.
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);						
						// 下面这句指定调用相机拍照后的照片存储的路径
						imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory()									
									+ "/DCIM/Camera/", timeString + Constant.IMGTYPE_JPG));												
						filename = Environment.getExternalStorageDirectory()
								.getPath() + "/DCIM/Camera/" + timeString + Constant.IMGTYPE_JPG;
						intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
						EditCommodityActivity.this.startActivityForResult(intent, Constant.FROMCAMERA);
					}
				})
		.show();
	}

	
	/**
	 * Opens the URI through the ContentResolver and decodes it; returns null if opening throws an
	 * IOException, and also when decodeStream cannot decode the data, and the stream is closed
	 * either way.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri){
	    Bitmap bitmap = null;
	    try (InputStream in = getContentResolver().openInputStream(uri)) {
	        bitmap = BitmapFactory.decodeStream(in);
	    } catch (IOException e) {
	        e.printStackTrace();
	        return null;
	    }
	    return bitmap;
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Used only in the CROP branch.
		int width;
		int height;
		// RESULT_CANCELED means the child screen was cancelled, so nothing happens.
		// RESU_NEED_REFRESH comes back from the type-management screen: it reloads the type list and
		// then falls through into the request-code switch below. Every other result code also goes
		// to that switch.
		switch (resultCode) {
		case RESULT_CANCELED:
			break;		
		case Constant.RESU_NEED_REFRESH:
			mNeedRefreshParent = true;
			findGoodsType();
		default:
			// Request codes: FROMPHOTO is the gallery pick before API 19, FROMCAMERA is the camera,
			// SELECET_A_PICTURE_AFTER_KIKAT is the document picker on API 19 and above, and CROP is
			// the crop result. Both pick paths go through cropping, and only CROP shows the image.
			switch (requestCode) {			
			case Constant.FROMPHOTO:
				// A gallery result may carry no data; then nothing is cropped.
				if(data!=null){
					cropPic(data.getData());
				}
				break;
			case Constant.FROMCAMERA:
				// The camera result carries no URI, so the file set up before launching is
				// cropped.
				cropPic(imageUri);
				break;
			case Constant.CROP:
				if (imageUri != null) {					
					// Decodes the cropper's output from the file that imageUri names.
					Bitmap bitmap = decodeUriAsBitmap(imageUri);
					if(bitmap!=null){
						width = bitmap.getWidth();
						height = bitmap.getHeight();						
						WindowManager wm = this.getWindowManager();
						// The thumbnail is as wide as the screen minus 20 pixels and keeps the
						// bitmap's aspect ratio: a 500x300 crop on a 1080-pixel screen gives 1060
						// by 1060*300/500 = 636.
						int screenWidth = wm.getDefaultDisplay().getWidth() - 20;																	
						ViewGroup.LayoutParams para = goodsPic.getLayoutParams();
						para.width = screenWidth;
						para.height = screenWidth * height / width;
						goodsPic.setLayoutParams(para);						
						int max = 0;
						if (width > height) {
							max = width;
						} else {
							max = height;
						}
						// Scales so that the longer side becomes 1000 pixels: a 2000x1200 crop
						// gives max 2000 and scale 0.5, so 1000x600; when the longer side is 1000
						// or less the scale is at least 1 and the bitmap and its file are kept as
						// they are.
						float scale = (float) 1000 / max;
						if (scale < 1) {
							Matrix matrix = new Matrix();
							matrix.postScale(scale, scale);
							Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0,
									width, height, matrix, true);							
							// 删除之前保存的照片
							File fileToDelete = new File(Environment.getExternalStorageDirectory()
											.getPath()
											+ "/DCIM/Camera/"
											+ timeString
											+ Constant.IMGTYPE_JPG);
							// The cropper's file is removed so that savaBitmap can write the
							// smaller bitmap under the same path.
							fileToDelete.delete();
							boolean succ = savaBitmap(resizeBmp);
							if (!succ) {
								// When saving fails, including a file of 800 KB or more, nothing
								// is shown and the previous picture state stays as it was.
								return;
							}
							goodsPic.setImageBitmap(resizeBmp);
							showImage.setImageBitmap(resizeBmp);
						}else{
							goodsPic.setImageBitmap(bitmap);
							showImage.setImageBitmap(bitmap);							
						}					
						goodsPic.setVisibility(View.VISIBLE);
						uploadBtn.setVisibility(View.VISIBLE);
						reChooseBtn.setVisibility(View.VISIBLE);
						picChooseBtn.setVisibility(View.GONE);
						// A new picture has not been uploaded yet, so submit will refuse it until
						// the upload button is used again.
						hasUpload = false;
					}
				}
				break;
			case Constant.SELECET_A_PICTURE_AFTER_KIKAT:
				 try {
					// Turns the picked document URI into a file path; any exception here, such as
					// from missing data or a path that cannot be found, is printed and the pick is
					// dropped.
					mAlbumPicturePath = SelectPicUtils.getPath(getApplicationContext(),data.getData());
					cropImageUriAfterKikat(Uri.fromFile(new File(mAlbumPicturePath)));
					 } catch (Exception e) {
					 e.printStackTrace();
                 }
				 break;
			}		
		}
	}

	
	
/**
 * 专为APP的KITKAT（4.4）版本提供的照片剪切方法（针对4.4以前版本的图库不适用）
 */

@SuppressLint("NewApi")
private void cropImageUriAfterKikat(Uri uri) {
// Sends the same crop request as cropPic, but for a file URI built from the resolved path; any
// exception from starting the crop activity is logged and nothing else happens.
try {
       Intent intent = new Intent("com.android.camera.action.CROP");
       intent.setDataAndType(uri, "image/*");
       intent.putExtra("crop", "true");
       // Asks the cropper for a 5:3 frame and for output written to `imageUri` rather than
       // returned as data. CROP then decodes that file.
       intent.putExtra("aspectX", 5);
       intent.putExtra("aspectY", 3);
       intent.putExtra("scale", true);
       intent.putExtra("return-data", false);
       intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
       intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
       intent.putExtra("noFaceDetection", true); // no face detection
	   startActivityForResult(intent, Constant.CROP);
                 
			} catch (Exception e) {
                   LogHelper.e(TAG, "cropImageUriAfterKikat:" + e.toString());
			}
     
}
	
	/**
	 * Starts the cropper on the given URI with a 5:3 frame and output to imageUri; the result
	 * arrives as CROP.
	 */
	private void cropPic(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 5);
		intent.putExtra("aspectY", 3);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, Constant.CROP);
	}

	
	/**
	 * Writes the bitmap as JPEG at quality 100 to the timeString path and returns true only if the
	 * file was written and is under 800 KB.
	 */
	public boolean savaBitmap(Bitmap bitmap) {
		boolean result = false;
		// Rebuilds filename from timeString, so the upload uses the resized file's path.
		filename = Environment.getExternalStorageDirectory().getPath()
				+ "/DCIM/Camera/" + timeString + Constant.IMGTYPE_JPG;
		File f = new File(filename);
		FileOutputStream fOut;
		try {
			f.createNewFile();
			fOut = new FileOutputStream(f);
		} catch (Exception e) {
			e.printStackTrace();
			// Returns false when the file cannot be created or opened.
			return result;
		}
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
			return result;
		}
		long size = f.length();		
		// The limit is 800 * 1024 = 819200 bytes: a 850000-byte file is refused, deleted and
		// reported in a toast, so the user has to crop again.
		if (size >= 800 * 1024) {
			Toast.makeText(EditCommodityActivity.this, "您截取的图片大小超出了限制(800K),请重新截图",
					Toast.LENGTH_LONG).show();
			f.delete();
			return result;
		} else {
			result = true;
		}
		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the full-screen preview if it is open. Otherwise it finishes, passing
		// RESU_NEED_REFRESH_GOODS_LIST_ALL when the types were edited here.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(maskLay.getVisibility()!=View.VISIBLE){
				if(mNeedRefreshParent){
					setResult(Constant.RESU_NEED_REFRESH_GOODS_LIST_ALL);
				}
			    finish();
			}else{
				maskLay.setVisibility(View.GONE);
			}
			
		}
		// The back key is consumed here; other keys go on to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {		
		super.onResume();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Makes sure DCIM/Camera exists before the camera, cropper or savaBitmap write into it; when
	 * external storage is not mounted it does nothing.
	 */
	public void createSDCardDir() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {			
			File sdcardDir = Environment.getExternalStorageDirectory();
			// 得到一个路径，内容是sdcard的文件夹路径和名字
			String path = sdcardDir.getPath() + "/DCIM/Camera/";
			File dir = new File(path);
			if (!dir.exists()) {
				// 若不存在，创建目录，可以在应用启动的时候创建
				dir.mkdirs();				
			}
		}
	}
	
	/**
	 * Runs when the submit request succeeds, then picks the refresh code for the caller and closes
	 * the screen.
	 */
	private Handler reportHandler = new BaseHandler(this) {
		@Override
		public void processSuccessData(Message msg) {
			Toast.makeText(EditCommodityActivity.this,
					"保存成功!请等待管理员审核", Toast.LENGTH_LONG).show();
			if(mNeedRefreshParent){
				EditCommodityActivity.this.setResult(Constant.RESU_NEED_REFRESH_GOODS_LIST_ALL);
			}else{
			    EditCommodityActivity.this.setResult(Constant.RESU_NEED_REFRESH_GOODS_LIST);
			}
			EditCommodityActivity.this.finish();
		}
	};
	
	
	/**
	 * Reads the attachment id from a reply shaped {"attachment":{"attachment_id":...}} and marks
	 * the current picture as uploaded.
	 */
	private Handler uploadHandler = new BaseHandler(this) {
		@Override
		public void processSuccessData(Message msg) {
			try {
				String jsonData = msg.obj.toString();
				JSONObject json = new JSONObject(jsonData);
				JSONObject attachment = json.getJSONObject("attachment");
				attachment_id = attachment.get("attachment_id").toString();
			} catch (Exception e) {
				LogHelper.e(TAG, "handleMessage   " + e.toString());
			}
			MessageBox.CreateToast(EditCommodityActivity.this, "上传成功").show();
			hasUpload = true;
		}

		@Override
		public void alwaysDo() {
			mIsUploading = false;
			uploadBtn.setBackgroundResource(R.drawable.button_confirm_selector);
			uploadBtn.setText("上传");
		}

	};
	
	
/**
 * Expects {"list":[{"type_id":...,"type_text":...}]} and rebuilds both parallel lists from it, so
 * a reload replaces the old types rather than adding to them.
 */
private Handler goodsTypeHandler = new BaseHandler(this) {
		@Override
		public void processSuccessData(Message msg) {
			goodsTypeIdList.clear();
			goodsTypeNameList.clear();					
			try {
				String jsonData = msg.obj.toString();
				JSONObject json = new JSONObject(jsonData);
				JSONArray data = json.getJSONArray("list");
				for (int i = 0; i < data.length(); i++) {
					JSONObject temp = data.getJSONObject(i);	
					goodsTypeIdList.add(temp.getString("type_id"));
					goodsTypeNameList.add(temp.getString("type_text"));												
				}
				// Refreshes the spinner once every entry has been added; if parsing fails partway,
				// this call is skipped and the lists keep only the entries read so far.
				goodsTypeAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LogHelper.e(TAG, "handleMessage   " + e.toString());
			}			
		}
	};

}
