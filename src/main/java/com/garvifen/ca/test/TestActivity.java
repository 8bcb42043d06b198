/*
 * Test screen with two buttons: one picks an image and uploads it, the other starts a payment
 * through UPPayAssistEx. The picked image is decoded and shrunk until it has at most 1200 × 648
 * pixels. It is then sent on a new thread through Utils.uploadRentImg, and a ResponseHandler
 * parses the JSON reply. The Handler carries work back to the UI thread: what 1 shows message as a
 * toast, 2 shows the progress dialog and 3 dismisses it. Picker results come back with request
 * code 1, and any other code is treated as a payment result.
 */
package com.garvifen.ca.test;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.unionpay.UPPayAssistEx;
import com.garvifen.ca.activity.BaseActivity;
import com.garvifen.ca.activity.R;
import com.garvifen.ca.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends BaseActivity {

	/**
	 * Set by the upload reply handler before it sends what 1, so the toast shows the reply's text.
	 */
	String message;
	/**
	 * Holds the "pic" value of an upload reply whose flag is not 0.
	 */
	String pic;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showToast(message);
				break;
			case 2:
				showProgress();
				break;
			case 3:
				dismissProgress();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_upload);
		Button testUpload = (Button) findViewById(R.id.testUpload);
		testUpload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				// Request code 1 is what onActivityResult uses to route the picked image to
				// upload.
				startActivityForResult(intent, 1);
			}
		});
		Button testPay = (Button) findViewById(R.id.testPay);
		testPay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				testPay();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (1 == requestCode) {
			// 用户取消选择时没有返回数据
			if (data != null) {
				Uri uri = data.getData();
				upload(uri);
			}
		} else {
			// Every request code other than 1 is treated as a payment result.
			onPayResult(data);
		}
	}

	private void onPayResult(Intent data) {
		if (data != null) {
			// Compared case-insensitively with success, fail and cancel; any other value shows
			// nothing.
			String str = data.getExtras().getString("pay_result");
			if (str.equalsIgnoreCase("success")) {
				Toast.makeText(this, " 支付成功！ ", 2000).show();
			} else if (str.equalsIgnoreCase("fail")) {
				Toast.makeText(this, " 支付失败！ ", 2000).show();
			} else if (str.equalsIgnoreCase("cancel")) {
				Toast.makeText(this, " 你已取消了本次订单的支付！ ", 2000).show();
			}
		}
	}

	private void upload(Uri uri) {
		ContentResolver cr = this.getContentResolver();
		try {
			InputStream in = cr.openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// decodeStream returns null for data that is not an image; nothing is uploaded then.
			if (bitmap == null) {
				return;
			}
			// Each pass scales both sides by 0.75, which multiplies the area by 0.5625. Example:
			// 4000 × 3000 (12,000,000 pixels, above the 777,600 limit) needs five passes and ends
			// near 949 × 712.
			while (bitmap.getWidth() * bitmap.getHeight() > 1200 * 648) {
				Matrix matrix = new Matrix();
				matrix.postScale(0.75f, 0.75f);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
			}

			ImageView iv = new ImageView(this);
			iv.setImageBitmap(bitmap);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ViewGroup.MarginLayoutParams p = new ViewGroup.MarginLayoutParams(
					new LinearLayout.LayoutParams((int) getResources()
							.getDimension(R.dimen.new_house_img_layout_height),
							(int) getResources().getDimension(
									R.dimen.new_house_img_layout_height)));
			p.setMargins(15, 0, 15, 0);
			iv.setLayoutParams(p);
			sendSingleImg(bitmap);
		} catch (IOException e) {
			Log.e("Exception", e.getMessage(), e);
		}
	}

	private void sendSingleImg(final Bitmap bitmap) {
		final ResponseHandler uploadImageHandler = new ResponseHandler() {

			public Object handleResponse(HttpResponse httpResponse)
					throws ClientProtocolException, IOException {
				dismissProgress();
				if (httpResponse != null) {
					// 获取返回数据
					String result = getStringFromInputStream(httpResponse
							.getEntity().getContent());
					try {
						JSONObject root = new JSONObject(result);
						// A flag of 0 means "msg" is a text to show as a toast; any other number
						// means "msg" is an object that carries "pic".
						if (Integer.parseInt(root.getString("flag")) == 0) {
							message = root.getString("msg");
							handler.sendEmptyMessage(1);
						} else {
							JSONObject msg = root.getJSONObject("msg");
							pic = msg.getString("pic");
							handler.sendEmptyMessage(3);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
		};
		// The upload runs off the UI thread, and the progress dialog is opened through handler
		// message 2 so that it runs on the UI thread.
		Thread thread = new Thread() {

			@Override
			public void run() {
				handler.sendEmptyMessage(2);
				Utils.uploadRentImg(bitmap, uploadImageHandler,
						TestActivity.this);
			};
		};
		thread.start();
	}

	private String getStringFromInputStream(InputStream is) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Reads one byte at a time until end of stream. If reading throws, the trace is
			// printed and the bytes read so far are returned, decoded with the platform default
			// charset.
			for (int ch = 0; (ch = is.read()) != -1;) {
				out.write(ch);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out.toString();
	}

	@SuppressWarnings("deprecation")
	private void testPay() {
		// If startPay returns -1, the payment plugin is installed instead.
		if (UPPayAssistEx
				.startPay(TestActivity.this, null, null,
						"", "00") == -1)
			UPPayAssistEx.installUPPayPlugin(TestActivity.this);
	}

}
