/*
 * Collects a user's name, ID number and three ID pictures, uploads each picture as soon as it is
 * picked, and then submits everything for verification. A tap on a picture or button sets
 * imageSlot and opens the gallery or the camera for a result. onActivityResult decodes and shrinks
 * the image and hands it to sendSingleImg. A worker thread uploads the image, and its reply goes
 * through handler message 3, which shows the bitmap and stores the returned pic in pic1, pic2 or
 * pic3. The submit button runs validate, then initManager, which posts the three names joined by
 * commas; MyHttpHandler handles the reply.
 */
package com.garvifen.ca.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.AsyncHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.garvifen.ca.activity.comm.InfoHelper;
import com.garvifen.ca.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidateNameActivity extends BaseActivity {
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera shot; both
	 * picker paths and imageChooseItem must use the same two values.
	 */
	private static final int REQUEST_CODE_GETIMAGE_BYSDCARD = 0;
	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 1;
	ProgressDialog dialog;
	/**
	 * Placeholder layouts for the three slots; handler message 3 hides the matching one once its
	 * picture has uploaded.
	 */
	private RelativeLayout layout1;
	private RelativeLayout layout2;
	private RelativeLayout layout3;
	/**
	 * Each view shows its slot's uploaded picture, and a tap on it reopens the gallery-or-camera
	 * chooser for that slot.
	 */
	private ImageView imgView1;
	private ImageView imgView2;
	private ImageView imgView3;
	
	private EditText etName;
	private EditText etCard;
	/**
	 * Selects which slot the picked picture fills: 1 is the front of the ID card, 2 is the back, 3
	 * is the photo holding the card. Every picker sets it before starting an activity for result,
	 * and sendSingleImg passes it on with the upload.
	 */
	private int imageSlot;//1,2,3 为图片
	private String latestImage = null;
	/**
	 * Written by every camera launcher just before the camera starts, and read by the camera
	 * branch of onActivityResult; only the latest launch's path is kept.
	 */
	private String cameraPath = null;

	/**
	 * pic holds the server name from the most recent message 3, and pic1 to pic3 hold one name per
	 * slot. validate requires all three to be non-empty, and initManager sends them in slot order.
	 */
	String pic;
	String pic1;
	String pic2;
	String pic3;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myuser_validate_name);
		layout1 = (RelativeLayout) findViewById(R.id.my_user_idcard_layout1);
		layout2 = (RelativeLayout) findViewById(R.id.my_user_idcard_layout2);
		layout3 = (RelativeLayout) findViewById(R.id.my_user_idcard_layout3);
		imgView1 = (ImageView) findViewById(R.id.my_user_idcard_img_zheng);
		etName = (EditText) findViewById(R.id.my_user_name);
		etCard = (EditText) findViewById(R.id.my_user_idcard);
		// Each of the three image views sets its own slot before the chooser opens, so the
		// chooser's result lands in the slot that was tapped.
		imgView1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageSlot = 1;
				CharSequence[] items = { "手机相册", "手机拍照" };
				imageChooseItem(items);
			}
		});
		imgView2 = (ImageView) findViewById(R.id.my_user_idcard_img_fan);
		imgView2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageSlot = 2;
				CharSequence[] items = { "手机相册", "手机拍照" };
				imageChooseItem(items);
			}
		});
		imgView3 = (ImageView) findViewById(R.id.my_user_idcard_img_shouchi);
		imgView3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageSlot = 3;
				CharSequence[] items = { "手机相册", "手机拍照" };
				imageChooseItem(items);
			}
		});
		// The six buttons come in pairs, one pair per slot: buttons 1, 3 and 5 pick from the
		// gallery for slots 1, 2 and 3, and buttons 2, 4 and 6 take a camera photo for the same
		// slots.
		this.findViewById(R.id.my_user_idcard_imgbtn1).setOnClickListener(buttonClickListener);
		this.findViewById(R.id.my_user_idcard_imgbtn2).setOnClickListener(buttonClickListener);
		this.findViewById(R.id.my_user_idcard_imgbtn3).setOnClickListener(buttonClickListener);
		this.findViewById(R.id.my_user_idcard_imgbtn4).setOnClickListener(buttonClickListener);
		this.findViewById(R.id.my_user_idcard_imgbtn5).setOnClickListener(buttonClickListener);
		this.findViewById(R.id.my_user_idcard_imgbtn6).setOnClickListener(buttonClickListener);
		this.findViewById(R.id.my_user_login).setOnClickListener(buttonClickListener);
		this.findViewById(R.id.back).setOnClickListener(buttonClickListener);
		
		
		// Runs after etName is looked up, because watchEditText only attaches its filter when
		// etName is non-null.
		watchEditText();
	}

	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.my_user_idcard_imgbtn1: {
				imageSlot = 1;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYSDCARD);
				break;
			}
			case R.id.my_user_idcard_imgbtn2: {
				imageSlot = 1;
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes to a file named "Share" plus the name from
				// InfoHelper.getFileName() plus ".tmp", inside InfoHelper.getCamerPath().
				String camerName = InfoHelper.getFileName();
				String fileName = "Share" + camerName + ".tmp";
				File camerFile = new File(InfoHelper.getCamerPath(), fileName);
				// cameraPath keeps the path handed to the camera as EXTRA_OUTPUT. onActivityResult
				// reads the photo back from this path, so it must be set before the camera starts.
				cameraPath = InfoHelper.getCamerPath()
						+ fileName;
				latestImage = getLatestImage();
				Uri originalUri = Uri.fromFile(camerFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, originalUri);
				startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYCAMERA);
				break;
			}
			case R.id.my_user_idcard_imgbtn3: {
				imageSlot = 2;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYSDCARD);
				break;
			}
			case R.id.my_user_idcard_imgbtn4: {
				imageSlot = 2;
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				String camerName = InfoHelper.getFileName();
				String fileName = "Share" + camerName + ".tmp";
				File camerFile = new File(InfoHelper.getCamerPath(), fileName);
				cameraPath = InfoHelper.getCamerPath()
						+ fileName;
				latestImage = getLatestImage();
				Uri originalUri = Uri.fromFile(camerFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, originalUri);
				startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYCAMERA);
				break;
			}
			case R.id.my_user_idcard_imgbtn5: {
				imageSlot = 3;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYSDCARD);
				break;
			}
			case R.id.my_user_idcard_imgbtn6: {
				imageSlot = 3;
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				String camerName = InfoHelper.getFileName();
				String fileName = "Share" + camerName + ".tmp";
				File camerFile = new File(InfoHelper.getCamerPath(), fileName);
				cameraPath = InfoHelper.getCamerPath()
						+ fileName;
				latestImage = getLatestImage();
				Uri originalUri = Uri.fromFile(camerFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, originalUri);
				startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYCAMERA);
				break;
			}
			// validate shows a toast for the first empty field or missing picture, so nothing is
			// posted until all five values are present.
			case R.id.my_user_login:{
				if(validate()){
					initManager();
				}
				break;
			}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/** 相册选择 */
		if (requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD) {
			// A cancelled gallery pick, or one with no data, returns early and leaves imageSlot's
			// picture unchanged.
			if (resultCode != RESULT_OK || data == null) {
				return;
			}
			Uri uri = data.getData();
			ContentResolver cr = this.getContentResolver();
			try {
				InputStream in = cr.openInputStream(uri);
				Bitmap bitmap = BitmapFactory
						.decodeStream(in);
				in.close();
				// Content that is not an image decodes to null and leaves the slot unchanged.
				if (bitmap == null) {
					return;
				}
				// Shrinks the bitmap by 0.75 on each side until it has at most 777600 pixels. For
				// example, 1600x1200 (1,920,000) becomes 1200x900 (1,080,000) and then 900x675
				// (607,500), where the loop stops.
				while (bitmap.getWidth() * bitmap.getHeight() > 777600) {
					Matrix matrix = new Matrix();
					matrix.postScale(0.75f, 0.75f);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
							bitmap.getHeight(), matrix, true);
				}

				ImageView iv = new ImageView(this);
				iv.setImageBitmap(bitmap);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(
						new LinearLayout.LayoutParams((int) getResources()
								.getDimension(R.dimen.new_house_img_layout_height),
								(int) getResources().getDimension(
										R.dimen.new_house_img_layout_height)));
				mlp.setMargins(15, 0, 15, 0);
				iv.setLayoutParams(mlp);
				// The upload uses the imageSlot set before the picker was launched; sendSingleImg
				// copies it at once.
				sendSingleImg(bitmap);
			} catch (IOException e) {
				Log.e("Exception", e.getMessage(), e);
			}
		}
		/** 拍摄图片 */
		if ((requestCode == REQUEST_CODE_GETIMAGE_BYCAMERA)
				&& (resultCode == RESULT_OK)) {
			super.onActivityResult(requestCode, resultCode, data);
			Bitmap bitmap = InfoHelper.getScaleBitmap(this,cameraPath);
			// Uses the same 0.75 shrink loop as the gallery branch, so both sources upload at most
			// 777600 pixels.
			while (bitmap.getWidth() * bitmap.getHeight() > 777600) {
				Matrix matrix = new Matrix();
				matrix.postScale(0.75f, 0.75f);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
			}
			ImageView iv = new ImageView(this);
			iv.setImageBitmap(bitmap);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(
					new LinearLayout.LayoutParams(
							(int) getResources()
									.getDimension(R.dimen.new_house_img_layout_height),
							(int) getResources().getDimension(
									R.dimen.new_house_img_layout_height)));
			mlp.setMargins(15, 0, 15, 0);
			iv.setLayoutParams(mlp);
			sendSingleImg(bitmap);
		}
	}

	/**
	 * 添加图片选择
	 * @param items
	 */
	
	
	public void imageChooseItem(CharSequence[] items) {
		// Item index 0 opens the gallery and index 1 opens the camera, matching the order of the
		// items array built in onCreate.
		AlertDialog imageDialog = new AlertDialog.Builder(this)
				.setTitle("选择")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						/** 相册里取相片 */
						if (item == 0) {
							Intent intent = new Intent(
									Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							startActivityForResult(intent,
									REQUEST_CODE_GETIMAGE_BYSDCARD);
						}
						/** 调用系统相机拍照 */
						else if (item == 1) {
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							String camerName = InfoHelper.getFileName();
							String fileName = "Share" + camerName + ".tmp";
							File camerFile = new File(
									InfoHelper.getCamerPath(), fileName);
							// As in the button handlers, cameraPath and the EXTRA_OUTPUT file are
							// set before the camera starts, so the result can be read back from
							// that path.
							cameraPath =  InfoHelper
									.getCamerPath()
									+ fileName;
							latestImage = getLatestImage();
							Uri originalUri = Uri.fromFile(camerFile);
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									originalUri);
							startActivityForResult(intent,
									REQUEST_CODE_GETIMAGE_BYCAMERA);
						}
					}
				}).create();
		imageDialog.show();
	}

	Bitmap picture = null;
	/**
	 * The worker thread writes toastText before it sends message 1, and handleMessage reads it on
	 * the main thread.
	 */
	String toastText;

	/**
	 * Created with no Looper while the activity is being built on the main thread, so
	 * handleMessage runs on the main thread and can touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message codes: 1 toasts toastText, 2 shows progress, and 3 closes progress and fills
			// the slot given in arg1 with the bitmap in obj and the pic in its data.
			case 1:
				Toast.makeText(getApplicationContext(), toastText, 2000).show();
				break;
			case 2:
				showProgress();
				break;
			case 3:
				dismissProgress();
				// The message carries the slot, picture and pic of its own upload, so a slot
				// tapped before the reply does not change where they land.
				picture = (Bitmap) msg.obj;
				pic = msg.getData().getString("pic");
				switch (msg.arg1) {
				case 1:
					imgView1.setImageBitmap(picture);
					layout1.setVisibility(View.GONE);
					imgView1.setVisibility(View.VISIBLE);
					pic1 = pic;
					break;
				case 2:
					imgView2.setImageBitmap(picture);
					layout2.setVisibility(View.GONE);
					imgView2.setVisibility(View.VISIBLE);
					pic2 = pic;
					break;
				case 3:
					imgView3.setImageBitmap(picture);
					layout3.setVisibility(View.GONE);
					imgView3.setVisibility(View.VISIBLE);
					pic3 = pic;
					break;

				default:
					break;
				}

				break;

			default:
				break;
			}
		}
	};

	/**
	 * The HTTP response handler runs on the worker thread. Every UI change therefore goes through
	 * handler messages: 2 shows progress, 1 toasts toastText, and 3 fills the slot that imageSlot named
	 * when the upload started.
	 */
	private void sendSingleImg(final Bitmap bitmap) {
		// A later tap can change imageSlot while this upload is still running; the final copy
		// keeps the slot this bitmap was picked for.
		final int slot = imageSlot;
		final ResponseHandler<Object> uploadImageHandler = new ResponseHandler<Object>() {

			public Object handleResponse(HttpResponse response)
					throws ClientProtocolException, IOException {
				dismissProgress();
				if (response != null) {
					String result = getStringFromInputStream(response
							.getEntity().getContent());
					try {
						JSONObject object = new JSONObject(result);
						// flag is parsed as an integer. When it is 0, msg is a plain string and is
						// toasted. Any other value means msg is an object, and its pic field names
						// the stored picture.
						if (Integer.parseInt(object.getString("flag")) == 0) {
							toastText = object.getString("msg");
							handler.sendEmptyMessage(1);
						} else {
							object = object.getJSONObject("msg");
							// pic is copied into pic1, pic2 or pic3 when message 3 is handled.
							Message done = handler.obtainMessage(3, slot, 0, bitmap);
							done.getData().putString("pic", object.getString("pic"));
							handler.sendMessage(done);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
		};
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Message 2 is queued before the blocking upload starts, so the progress dialog
				// appears while the request is in flight.
				handler.sendEmptyMessage(2);
				Utils.uploadRentImg(bitmap, uploadImageHandler,
						ValidateNameActivity.this);
			}
		};
		thread.start();
	}

	/**
	 * Reads the stream one byte at a time and decodes the bytes with the platform default charset.
	 * If a read fails, the bytes read so far are still returned.
	 */
	private String getStringFromInputStream(InputStream is) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		int i;
		try {
			while ((i = is.read()) != -1) {
				baos.write(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return baos.toString();

	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure. For example, with name, ID and
	 * pic1 filled but pic2 null, only the back-photo toast appears and false is returned.
	 */
	private boolean validate(){
		if(etName.getText()==null||"".equals(etName.getText().toString())){
			Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show();
			return false;
		}
		if(etCard.getText()==null||"".equals(etCard.getText().toString())){
			Toast.makeText(this, "请输入身份证号", Toast.LENGTH_SHORT).show();			
			return false;
		}
		if(pic1==null||"".equals(pic1)){
			Toast.makeText(this, "请选择身份证正面照片", Toast.LENGTH_SHORT).show();			
			return false;
		}
		if(pic2==null||"".equals(pic2)){
			Toast.makeText(this, "请选择身份证背面照片", Toast.LENGTH_SHORT).show();			
			return false;
		}
		if(pic3==null||"".equals(pic3)){
			Toast.makeText(this, "请选择手持身份证照片", Toast.LENGTH_SHORT).show();			
			return false;
		}
		return true;
	}

	/**
	 * Does nothing but toast when Utils.getNetStatement reports no connection. Otherwise it posts
	 * uid, name, id_number and auth_pic. With pic1 "a.jpg", pic2 "b.jpg" and pic3 "c.jpg",
	 * auth_pic is "a.jpg,b.jpg,c.jpg".
	 */
	private void initManager(){
		if(Utils.getNetStatement(getApplicationContext())){
			showProgress();
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid",Utils.uid+"");
			params.put("name",etName.getText().toString());
			params.put("id_number", etCard.getText().toString());
			params.put("auth_pic", pic1+","+pic2+","+pic3);
			client.post(Utils.SERVER_URL + "index.php/Index/authentication",
					params, new MyHttpHandler());
		} else {
			Toast.makeText(this, "网络未连接", Toast.LENGTH_LONG).show();
		}
	}
	public void watchEditText(){
		if (etName != null) {

			etName.addTextChangedListener(new TextWatcher() {

				private String tempString;

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					log("onTextChanged");
					log(s.toString());
					// Empty text skips the check. The listener is removed before setText and added
					// again after it, so restoring the text does not call this watcher again.
					if (s.length() > 0) {
						etName.removeTextChangedListener(this);
						// The pattern matches any single character outside the range, so one stray
						// character rejects the whole edit. For example, typing "a" after "张"
						// restores "张" and puts the cursor at index 1.
						Pattern p = Pattern.compile("[^\u4e00-\u9fa5]");
						Matcher m = p.matcher(s);
						if (m.find()) {
							log("invalid!");
							log(tempString);
							// Restores the text saved in beforeTextChanged. The cursor goes back to
							// where the edit began.
							etName.setText(tempString);
							etName.setSelection(start);
						}
						etName.addTextChangedListener(this);

					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					log("beforeTextChanged");
					log(s.toString());
					// Saves the full text before every change, so onTextChanged has a value to
					// roll back to.
					tempString = s.toString();
				}

				@Override
				public void afterTextChanged(Editable s) {

				}

			});

		

		}
	}
	
	/**
	 * Handles the reply to initManager's post. onSuccess and onFailure each dismiss the progress
	 * dialog that initManager showed.
	 */
	class MyHttpHandler extends AsyncHttpResponseHandler {

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(String content) {
			if (content != null) {
				super.onSuccess(content);
				try {
					System.out
							.println("-------------------------------------------------------"
									+ content);
					// Strips a leading byte order mark (U+FEFF), which would otherwise make the
					// JSONObject parse fail.
					if (content != null && content.startsWith("\ufeff")) {
						content = content.substring(1);
					}

					JSONObject obj = new JSONObject(content);
					// The server message is shown either way; only flag "1" closes the activity,
					// so a refused submission keeps what the user entered.
					String flag = obj.getString("flag");
					String msg = obj.getString("msg");
						Toast.makeText(getApplicationContext(), msg, 2000).show();
					dismissProgress();
					if ("1".equals(flag)) {
						ValidateNameActivity.this.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dismissProgress();
				}
			}
		}

		/**
		 * A network failure only shows a toast and closes progress, so the entered data stays on
		 * screen and the user can submit again.
		 */
		public void onFailure(Throwable error, String content) {

			super.onFailure(error, content);
			Toast.makeText(getApplicationContext(), "网络连接失败", Toast.LENGTH_LONG).show();
			dismissProgress();
		}

		public void onFinish() {
			super.onFinish();
		}

	}
}
