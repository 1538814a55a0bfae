/*
 * Lets a seller enter a new commodity: a form for title, code, category, prices, unit,
 * description, property and promotion, plus one picture that is taken or picked, cropped to 5:3,
 * shrunk if large and saved locally. On creation it requests the category and promotion lists,
 * whose replies refill parallel key and name lists behind the two spinners. The picture is
 * uploaded separately first; the upload reply supplies attachment_id, and only after that does the
 * report button send the whole form with that id to the goods insert URL. The fileName field
 * carries the picture path through initImageUri, cropPic, savaBitmap, the upload and the cleanup
 * after a successful save. The result set on leaving tells the calling screen how much of its
 * goods list to refresh.
 */
package com.talnolia.client.android.seller.ui;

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
 * All form state lives in fields, and the network callbacks are Handler fields that write into the
 * same lists and flags the click listeners read.
 */
public class AddCommodityActivity extends Activity {
	private EditText goodsName, goodsCode,originalPrice,tuangouPrice, goodsUnit, goodsDesc, tuangouProperty;
	private Spinner goodsTypeSpinner,promotionSpinner;
	private ArrayAdapter<String> goodsTypeAdapter, promotionAdapter;
	private Button goodsTypeManageBtn, picChooseBtn, btnReport, reChooseBtn;
	private ImageView goodsPic, showImage,closeXImage;
	private Button uploadBtn;
	private TextView tv_title;
	/**
	 * Absolute path of the current picture file: set by initImageUri, extended by cropPic to the
	 * crop path, then read by savaBitmap, the upload click and reportHandler.
	 */
	private String fileName,goodsTypeId;  
	/**
	 * Becomes true only in uploadHandler and is reset to false whenever a new crop is shown, so
	 * each new picture must be uploaded again before saving.
	 */
	private boolean hasUpload = false;
	/**
	 * Parallel to goodsTypeNameList: index i holds the id of the category shown at spinner
	 * position i.
	 */
	private List<String> goodsTypeIdList = new ArrayList<String>();
	private List<String> goodsTypeNameList = new ArrayList<String>();
	/**
	 * Id returned by the image upload; sent as imgsbox_add_ids when the goods are saved.
	 */
	private String attachment_id;
	private PhotoViewAttacher attacher;	
	/**
	 * Index 0 is the noPromotion placeholder, added again on every reload, so a spinner position
	 * maps straight to a key.
	 */
	private List<String> promotionKeyList = new ArrayList<String>();
	private List<String> promotionNameList = new ArrayList<String>();
	private RelativeLayout maskLay;
	
	private final String TAG = "AddCommodityActivity";
	/**
	 * Chooses the document picker over ACTION_PICK for album selection.
	 */
	private final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	// 用于打开本地图库方式挑选图片
	private static final int MEDIA_CONTENT_REQUEST = 21;
	// 声明请求码，用于判断某照片是从哪里打开的（相机／图库）
	private static final int REQUEST_CAPTURE = 22;
	/**
	 * Result of the crop screen started by cropPic.
	 */
	private static final int REQUESTCODE_CUTTING = 23;
	/**
	 * Album pick through the document picker; its URI is turned into a file path before cropping.
	 */
	private static final int REQUESTCODE_PICK_KITKAT = 24;
	/**
	 * Category management screen, which may answer with RESU_NEED_REFRESH.
	 */
	private static final int REQUESTCODE_GOODS_TYPE_LIST = 25;
	private Uri imageUri;
	private String mAlbumPicturePath = null;
	/**
	 * Refuses further upload taps while one is running; cleared in uploadHandler.alwaysDo.
	 */
	private boolean mIsUploading = false;
	/**
	 * Set once categories changed in the management screen; selects the wider refresh code when
	 * this screen closes.
	 */
	private boolean mNeedRefreshParent = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commodity_add);
		// Unavailable storage only warns; the form stays usable, but pictures are written under
		// external storage.
		if (!createSDCardDir()) {
			Toast.makeText(this, "您当前的SD卡或存储不可用,将影响拍照和相册选取图片功能的使用!",
					Toast.LENGTH_LONG).show();
		}
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("商品录入");
		goodsName = (EditText) findViewById(R.id.goodsName);
		goodsCode = (EditText) findViewById(R.id.goodsCode);
		goodsTypeSpinner = (Spinner) findViewById(R.id.goodsTypeSpinner);
		promotionSpinner = (Spinner) findViewById(R.id.promotionSpinner);
		originalPrice = (EditText) findViewById(R.id.originalPrice);
		tuangouPrice = (EditText) findViewById(R.id.tuangouPrice);
		tuangouProperty = (EditText) findViewById(R.id.tuangouProperty);
		goodsUnit = (EditText) findViewById(R.id.goodsUnit);
		goodsDesc = (EditText) findViewById(R.id.goodsDesc);
		goodsTypeManageBtn = (Button) findViewById(R.id.goodsTypeManageBtn);
		btnReport = (Button) findViewById(R.id.btnReport);
		picChooseBtn = (Button) findViewById(R.id.picChooseBtn);
		goodsPic = (ImageView) findViewById(R.id.goodsPic);
		uploadBtn = (Button) findViewById(R.id.uploadBtn);
		reChooseBtn = (Button) findViewById(R.id.reChooseBtn);
		showImage = (ImageView) findViewById(R.id.showImage);
		maskLay = (RelativeLayout) findViewById(R.id.maskLay);
		closeXImage = (ImageView) findViewById(R.id.closeXImage);
		// The close icon hides the full-screen picture overlay.
		closeXImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				maskLay.setVisibility(View.GONE);
			}
		});
		// The adapter wraps goodsTypeNameList itself, so goodsTypeHandler refills that list in
		// place and calls notifyDataSetChanged rather than building a new adapter.
		goodsTypeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, goodsTypeNameList);
		goodsTypeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		goodsTypeSpinner.setAdapter(goodsTypeAdapter);
		// Asynchronous; the spinner stays empty until goodsTypeHandler has filled the lists.
		findGoodsType();
		
		// The placeholder is added before the request so the spinner has an entry even before the
		// reply arrives.
		promotionKeyList.add("noPromotion");
		promotionNameList.add("请选择");
		promotionAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, promotionNameList);
		promotionAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		promotionSpinner.setAdapter(promotionAdapter);
		findPromotionList();

		picChooseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowPickDialog();
			}
		});
		
		reChooseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowPickDialog();
			}
		});

		uploadBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Taps during a running upload do nothing.
				if(!mIsUploading) {				
					// goodsPic is made visible only after a crop was decoded, so GONE means there
					// is no picture yet.
					if (goodsPic.getVisibility() == View.GONE) {
						MessageBox.CreateToast(AddCommodityActivity.this,
								"请选择商品图片").show();
					} else {
	
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("attachment.business_flag",
								"LOGO"));
	
						// The file parameter is the local path of the cropped picture held in
						// fileName.
						params.add(new BasicNameValuePair("file",
								fileName));
						UploadImageAsync uploadImageAsync = new UploadImageAsync(
								AddCommodityActivity.this, params,
								Constant.URL_UPLOAD_IMG);
					
						// Flag and button look switch before execute, so a quick second tap is
						// already refused.
						mIsUploading = true;
						uploadBtn.setBackgroundResource(R.drawable.confirm_button_disabled_pressed);
						uploadBtn.setText("上传中...");					
						uploadImageAsync.execute(uploadHandler);
					}
				}
			}
		});
		goodsPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The attacher is bound to showImage, which holds the same bitmap as goodsPic,
				// before the overlay is shown.
				attacher = new PhotoViewAttacher(showImage);
				attacher.update();
				maskLay.setVisibility(View.VISIBLE);
			}
		});
		goodsTypeManageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddCommodityActivity.this,
						CommodityTypeListActivity.class);
				startActivityForResult(intent, REQUESTCODE_GOODS_TYPE_LIST);
			}
		});

		btnReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in a fixed order and stop at the first failure with a toast: title,
				// category, original price, member price, unit, picture present, picture uploaded;
				// code, description and property may be empty.
				HashMap<String, String> params = new HashMap<String, String>();
				String goodsNameStr = goodsName.getText().toString();
				if (TextUtils.isEmpty(goodsNameStr)) {
					MessageBox.CreateToast(AddCommodityActivity.this,
							"请填写商品标题").show();
				} else {
					String goodsCodeStr = goodsCode.getText().toString();
					int pos = goodsTypeSpinner.getSelectedItemPosition();
					// No selection or an empty category list, as before goodsTypeHandler has
					// answered, blocks saving because pos would not index goodsTypeIdList.
					if ((pos < 0)
							|| (goodsTypeIdList == null)
							|| (goodsTypeIdList != null && goodsTypeIdList.size() <= 0)) {
						MessageBox.CreateToast(AddCommodityActivity.this,
								  "请选择一个商品分类").show();
					} else {
						goodsTypeId = goodsTypeIdList.get(pos);
												
						String originalPriceStr = originalPrice.getText().toString();
						if (TextUtils.isEmpty(originalPriceStr)) {
							MessageBox.CreateToast(
									AddCommodityActivity.this, "请填写商品原价")
									.show();
						} else {
							String tuangouPriceStr = tuangouPrice
									.getText().toString();
							if (TextUtils.isEmpty(tuangouPriceStr)) {
								MessageBox.CreateToast(
										AddCommodityActivity.this, "请填写商品会员价")
										.show();
							} else {
								String goodsUnitStr = goodsUnit.getText()
										.toString();
								if (TextUtils.isEmpty(goodsUnitStr)) {
									MessageBox.CreateToast(
											AddCommodityActivity.this,
											"请填写商品计量单位").show();
								} else {
	
									String goodsDescStr = goodsDesc.getText()
											.toString();
									String tuangouPropertyStr = tuangouProperty
											.getText().toString();
																	
									// Position 0 is the placeholder, whose key noPromotion is sent
									// as an empty string.
									int posPromotion = promotionSpinner.getSelectedItemPosition();
									String promotionKey = promotionKeyList.get(posPromotion);
									if(promotionKey.equals("noPromotion")){
										promotionKey = "";
									}
									
									if (goodsPic.getVisibility() == View.GONE) {
										MessageBox
												.CreateToast(
														AddCommodityActivity.this,
														"请选择商品图片").show();
									} else {
										if (!hasUpload) {
											MessageBox
													.CreateToast(
															AddCommodityActivity.this,
															"请上传商品图片").show();
										} else {
											params.put(
													"tuangou.tuangou_title",
													goodsNameStr);
											params.put(
													"tuangou.tuangou_code",
													goodsCodeStr);
											params.put(
													"tuangou.commodity_type",
													goodsTypeId);

											params.put(
													"tuangou.original_price",
													originalPriceStr);
											params.put(
													"tuangou.tuangou_price",
													tuangouPriceStr);

											params.put(
													"tuangou.commodity_unit",
													goodsUnitStr);
											params.put(
													"tuangou.tuangou_content",
													goodsDescStr);
											// Counters and text fields this form does not collect
											// are sent as the literal 0.
											params.put(
													"tuangou.ab_sale",
													"0");
											params.put(
													"tuangou.ab_click",
													"0");
											params.put(
													"tuangou.ab_book",
													"0");
											params.put(
													"tuangou.pre_arrange",
													"0");
											params.put(
													"tuangou.arrange_text",
													"0");
											params.put(
													"tuangou.purchase_notes",
													"0");
											// Marks the record as a commodity entry.
											params.put(
													"tuangou.tuangou_flag",
													"COMMODITY");
											params.put(
													"tuangou.tuangou_property",
													tuangouPropertyStr);
											params.put(
													"tuangou.promotion_property",
													promotionKey);
																						
											// Links the record to the picture uploaded earlier.
											params.put("imgsbox_add_ids",
													attachment_id);
											// On success reportHandler sets the result, deletes
											// the uncropped file and finishes.
											AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(
													AddCommodityActivity.this,
													params,
													Constant.URL_GOODS_INSERT,true);
											accessNetworkAsyn
													.execute(reportHandler);
										}
									}
								}
							}
						}
					}
				}
			}
		});

		// Registers this screen with the application-wide activity list.
		ApplicationContext.mApplicationContext.addActivity(this);
	}

	/**
	 * Sends an empty parameter map; goodsTypeHandler handles the reply. Called again when
	 * categories changed in the management screen.
	 */
	private void findGoodsType() {
		HashMap<String, String> params = new HashMap<String, String>();
		AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(this,
				params, Constant.URL_FIND_GOODS_TYPE, true);

		accessNetworkAsyn.execute(goodsTypeHandler);
	}
	/**
	 * Same pattern as findGoodsType; promotionHandler handles the reply.
	 */
	private void findPromotionList() {
		HashMap<String, String> params = new HashMap<String, String>();
		AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(this,
				params, Constant.URL_LIST_PROMOTION, true);

		accessNetworkAsyn.execute(promotionHandler);
	}
	/**
	 * Both choices call initImageUri first, so every pick gets a fresh timestamped fileName for
	 * cropPic to extend.
	 */
	private void ShowPickDialog() {
		new AlertDialog.Builder(this)
				.setTitle("选择商品图片")
				.setNegativeButton("相册", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						initImageUri();
						// Newer systems return document URIs, handled under
						// REQUESTCODE_PICK_KITKAT via SelectPicUtils.getPath; older ones use
						// ACTION_PICK on the media store.
						if (isKitKat) {
							Intent intent = new Intent(
									Intent.ACTION_OPEN_DOCUMENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("image/*");
							startActivityForResult(intent,
									REQUESTCODE_PICK_KITKAT);// 打开相册
						} else {
							Intent intent = new Intent(Intent.ACTION_PICK,
									null);
							intent.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							startActivityForResult(intent,
									MEDIA_CONTENT_REQUEST);// 打开相册
						}
					}
				})
				.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						initImageUri();
						// 指定开启系统相机的Action
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// 照片保存到指定的Uri
						intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
						// The camera writes to imageUri, so REQUEST_CAPTURE can pass that same URI
						// to the cropper.
						startActivityForResult(intent, REQUEST_CAPTURE);
					}
				}).show();
	}

	/**
	 * Returns true whenever external storage is mounted, creating DCIM/Camera under it if absent;
	 * the mkdirs result is not consulted.
	 */
	public boolean createSDCardDir() {
		boolean result = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			// 获取到外部存储的目录路径，需要权限
			File sdCardDir = Environment.getExternalStorageDirectory();
			// 需要创建的文件夹目录
			String path = sdCardDir.getPath() + "/DCIM/Camera/";
			File dir = new File(path);
			if (!dir.exists()) {
				// 创建目录
				dir.mkdirs();
			}
			result = true;
		}

		return result;
	}

	/** 根据照片名称指定照相保存路径 */
	private void initImageUri() {
		imageUri = null;
		// 获取当前系统时间，并转换成字符串,即当前照片名称， 注意，这里是系统时间
		Date date = new Date(System.currentTimeMillis());
		// The pattern gives IMG followed by 17 digits of date and time down to milliseconds, so
		// pictures taken in different milliseconds get different names.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'yyyyMMddHHmmssSSS");
		String dateString = dateFormat.format(date);
		// 需要创建的文件夹目录，和文件名
		String filePath = Environment.getExternalStorageDirectory().getPath()+"/DCIM/Camera/";
		// Path is DCIM/Camera/IMG plus 17 digits plus Constant.IMGTYPE_JPG; cropPic and
		// reportHandler rely on this suffix.
		fileName = filePath+dateString+ Constant.IMGTYPE_JPG;
		String imageFileLoaction = "file://" + fileName; // 要保存的文件名
		// 根据此链接创建一个Uri
		imageUri = Uri.parse(imageFileLoaction);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The outer switch filters on resultCode; a canceled result skips all request handling.
		switch (resultCode) {
			// RESU_NEED_REFRESH does not break: it reloads the goods types, marks the parent for
			// refresh, then falls through into the request-code switch below.
			case RESULT_CANCELED:
				break;
			case Constant.RESU_NEED_REFRESH:  // 商品分类有变动，重新加载分类
				mNeedRefreshParent = true;
				findGoodsType();
				// 继续按请求码处理
			default: {
				switch (requestCode) {
				case MEDIA_CONTENT_REQUEST:// 当选择的是相册
					// Album pick on older systems: the returned content URI goes straight to the
					// cropper.
					if (data != null)
						cropPic(data.getData());
					break;
				case REQUEST_CAPTURE:// 当选择的是照相
					if (imageUri != null)
						cropPic(imageUri);
					break;
				case REQUESTCODE_CUTTING:

					// The crop screen was told to write to this path, so the result is read back
					// from the file rather than from data.
					Uri imageCropUri = Uri.parse("file://" + fileName);
					if (imageCropUri != null) {
						Bitmap bitmap = decodeUriAsBitmap(imageCropUri);
						if (bitmap != null) {						
						
							// Preview width is screen width minus 20 px with height keeping the
							// ratio: on a 1080 px wide screen a 1000×600 crop gets 1060×636.
							int width = bitmap.getWidth();
							int height = bitmap.getHeight();
							WindowManager wm = this.getWindowManager(); 
			                int screenWidth = wm.getDefaultDisplay().getWidth()-20; 
			                ViewGroup.LayoutParams para; 
			                para = goodsPic.getLayoutParams();
			                para.width = screenWidth; 
			                para.height = screenWidth * height  / width; 
			                goodsPic.setLayoutParams(para);							
							
							// 最长边超过该值时按比例缩小
							int size = 1000;

							// scale is 1000 over the longer side: 2000×1200 gives 0.5 and a
							// 1000×600 bitmap; if the longer side is 1000 or less, scale is at
							// least 1 and the bitmap is used as is.
							float scale;
							if (width > height) {
								scale = (float) ((double) size / width);
							} else {
								scale = (float) ((double) size / height);
							}
							if (scale < 1.0f) {
								Matrix matrix = new Matrix();
								matrix.postScale(scale, scale);
								Bitmap resizeBmp = Bitmap.createBitmap(bitmap,
										0, 0, width, height, matrix, true);
								// The crop file is deleted and rewritten at the same path with the
								// smaller bitmap, so the uploaded file matches the preview.
								File f = new File(fileName);
								f.delete();
								
								// 保存裁剪图像
								boolean succ = savaBitmap(resizeBmp);
								// When saving fails, for example over 800K, this break leaves the
								// inner switch before preview and buttons change, so the user must
								// pick again.
								if(!succ)
								break; 
								
								goodsPic.setImageBitmap(resizeBmp);
								showImage.setImageBitmap(resizeBmp);
							} else {
								// A picture within 1000 px on its longer side is shown as decoded,
								// and its file stays as the crop screen wrote it.
								goodsPic.setImageBitmap(bitmap);
								showImage.setImageBitmap(bitmap);
							}
							goodsPic.setVisibility(View.VISIBLE);
							uploadBtn.setVisibility(View.VISIBLE);
							reChooseBtn.setVisibility(View.VISIBLE);
							picChooseBtn.setVisibility(View.GONE);
							// Any newly shown picture needs its own upload before saving.
							hasUpload = false;
						}
					}
					break;
				case REQUESTCODE_PICK_KITKAT:
					// A failure resolving the path or starting the crop is only printed; the form
					// is left unchanged.
					try {
						// 得到所选择图片的路径
						mAlbumPicturePath = SelectPicUtils.getPath(
								getApplicationContext(), data.getData());
						cropPic(Uri.fromFile(new File(mAlbumPicturePath)));
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
				break;
			}
		}
	}

	/** 打开系统裁剪程序 */
	private void cropPic(Uri uri) {
		// 调用系统的裁剪服务
		Intent intent = new Intent("com.android.camera.action.CROP");
		// 注意这一步，必须要
		intent.setDataAndType(uri, "image/*");
		// 发送裁剪信号
		intent.putExtra("crop", "true");
		// 裁剪后的图片的宽与高的比例
		intent.putExtra("aspectX", 5);
		// With aspectX 5 this fixes the crop frame to 5:3.
		intent.putExtra("aspectY", 3);
		intent.putExtra("scale", true);
		// 不返回图片数据，结果写入输出文件
		intent.putExtra("return-data", false);
		// Turns dir/IMG<digits> plus suffix into dir/IMG<digits>crop plus suffix; the crop screen
		// writes there, and reportHandler strips crop again to find the uncropped file. Requires
		// fileName from initImageUri ending in the suffix.
		fileName = fileName.substring(0, fileName.length()
				- Constant.IMGTYPE_JPG.length());
		fileName += "crop";
		fileName += Constant.IMGTYPE_JPG;			
		Uri imageCropUri = Uri.parse("file://" + fileName); // 要保存的文件名
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCropUri);
		// Asks for JPEG output so the crop file matches its suffix.
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		// 不启用人脸识别功能
		intent.putExtra("noFaceDetection", true);
		// The result comes back under REQUESTCODE_CUTTING with the file at the path built above.
		startActivityForResult(intent, REQUESTCODE_CUTTING);
	}

	/**
	 * Writes JPEG at quality 100 to fileName and returns true only for a file under 800×1024 =
	 * 819,200 bytes; a larger file is deleted with a toast, and a create, open, flush or close
	 * failure returns false.
	 */
	public boolean savaBitmap(Bitmap bitmap) {
		boolean result = false;
		File f = new File(fileName);
		FileOutputStream fOut = null;
		try {
			f.createNewFile();
			fOut = new FileOutputStream(f);
		} catch (Exception e) {
			e.printStackTrace();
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
		// 超过800K的图片不让上传，提示用户重新截图
		if(f.length() >= 800*1024)
		{
			Toast.makeText(this, "您截取的图片大小超出了限制(800K),请重新截图", Toast.LENGTH_LONG).show();
			f.delete();
		}
		else
		{
			result = true;
		}
		
		return result;
	}
	
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	/**
	 * Handles the insert reply: picks the refresh code, removes the uncropped picture and closes
	 * the screen.
	 */
	private Handler reportHandler = new BaseHandler(this) {
		@Override
		public void processSuccessData(final Message msg) {

			Toast.makeText(
					AddCommodityActivity.this,
					"保存成功!请等待管理员审核",
					Toast.LENGTH_LONG).show();
			
			if(mNeedRefreshParent)
			{
				setResult(Constant.RESU_NEED_REFRESH_GOODS_LIST_ALL);  // 通知上级页面刷新
			}
			else
			{	
				setResult(Constant.RESU_NEED_REFRESH_GOODS_LIST);
			}			
						
			// 删除裁剪前的原始图片文件
			String delFileName = fileName.substring(0, fileName.length()- Constant.IMGTYPE_JPG.length() - "crop".length());
			delFileName += Constant.IMGTYPE_JPG;
			File f = new File(delFileName);
			if(f.exists())
			{
				f.delete();
			}
           
			finish();
		}
	};
	/**
	 * Handles the upload reply, reading attachment.attachment_id from the JSON and marking the
	 * picture as uploaded.
	 */
	private Handler uploadHandler = new BaseHandler(this) {
		@Override
		public void processSuccessData(Message msg) {
			try {
				String data = msg.obj.toString();
				JSONObject jsonObject = new JSONObject(data);
				JSONObject obj = jsonObject.getJSONObject("attachment");
				attachment_id = obj.get("attachment_id").toString();
			} catch (Exception e) {
				LogHelper.e(TAG, "handleMessage   " + e.toString());
			}
			MessageBox.CreateToast(AddCommodityActivity.this, "上传成功").show();
			hasUpload = true;
		}
		
		// Clears the in-flight flag and restores the button look and label set when the upload
		// started.
		public void alwaysDo() 
		{
			mIsUploading = false;
			uploadBtn.setBackgroundResource(R.drawable.button_confirm_selector);
			uploadBtn.setText("上传");		
		}
	};
	
	private Handler goodsTypeHandler = new BaseHandler(this) {
		@Override
		public void processSuccessData(Message msg) {
			// Both lists are cleared and refilled in step from list[].type_id and type_text, so an
			// id and its name share one index.
			goodsTypeIdList.clear();
			goodsTypeNameList.clear();
			try {
				String data = msg.obj.toString();
				JSONObject jsonObject = new JSONObject(data);
				JSONArray jsonArray = jsonObject.getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					goodsTypeIdList.add(obj.getString("type_id"));
					goodsTypeNameList.add(obj.getString("type_text"));
				}
				goodsTypeAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LogHelper.e(TAG, "handleMessage   " + e.toString());
			}
		}
	};
	private Handler promotionHandler = new BaseHandler(this) {
		@Override
		public void processSuccessData(Message msg) {
			// Clearing and re-adding the placeholder first keeps noPromotion at index 0 after
			// every reload.
			promotionKeyList.clear();
			promotionNameList.clear();
			promotionKeyList.add("noPromotion");
			promotionNameList.add("请选择");
			try {
				String data = msg.obj.toString();
				JSONObject jsonObject = new JSONObject(data);
				JSONArray jsonArray = jsonObject.getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					promotionKeyList.add(obj.getString("promotion_key"));
					promotionNameList.add(obj.getString("promotion_name"));
				}
				promotionAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				LogHelper.e(TAG, "handleMessage   " + e.toString());
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the image viewer overlay if open; otherwise it finishes, passing
		// RESU_NEED_REFRESH_GOODS_LIST_ALL only when types changed. Other keys go on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(maskLay.getVisibility() == View.VISIBLE)
			{
				maskLay.setVisibility(View.GONE);
			}
			else
			{
				if(mNeedRefreshParent)
				{
					setResult(Constant.RESU_NEED_REFRESH_GOODS_LIST_ALL);  // 通知上级页面刷新
				}
				finish();
			}
		}
		// Back is reported as handled, so the default handling never runs for it, including
		// repeated presses.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
