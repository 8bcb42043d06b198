/*
 * Shows an about screen with the user's invitation code from Utils.salt, a fixed store link that
 * opens in a browser, and a customer-service phone and QQ fetched from the server. When
 * Utils.getNetStatement reports a connection, onCreate shows a progress dialog and posts to the
 * about endpoint. MyHttpHandler parses the JSON reply, stores the QQ, tel and link strings in
 * fields and sends a message to handler. handler then sets the phone text and attaches the phone
 * and QQ click listeners. Until that message arrives, neither view reacts to taps. The dialog is
 * dismissed after a parsed reply, a JSONException or onFailure.
 */
package com.garvifen.ca.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.AsyncHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.tencent.tauth.Tencent;
import com.garvifen.ca.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

// 更多关于
public class MoreAboutActivity extends BaseActivity {

	private ImageButton back;
	private TextView qq; // QQ
	private TextView phone;// 客服电话
	private TextView salf;
	/**
	 * Created only when the network check passes, so it stays null when offline and no request is
	 * sent.
	 */
	ProgressDialog dialog;
	String strPhone;
	String strQQ;
	String strLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		allActivity.add(this);
		setContentView(R.layout.more_about);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		qq = (TextView) findViewById(R.id.qq);
		phone = (TextView) findViewById(R.id.phone);
		salf = (TextView) findViewById(R.id.salf);
		salf.setText("我的邀请码" + Utils.salt);
		if (Utils.getNetStatement(getApplicationContext())) {
			// The last argument makes the dialog non-cancelable, so the back key cannot close it
			// while the request runs.
			dialog = ProgressDialog.show(MoreAboutActivity.this, "Loading...                         ", "Please wait...                ", true, false);
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();

			// The request carries no parameters; the reply alone decides the phone, QQ and link
			// values.
			client.post(Utils.SERVER_URL + "index.php/Index/about", params, new MyHttpHandler());
		} else {
			Toast.makeText(getApplicationContext(), "网络未连接", Toast.LENGTH_LONG).show();
		}

		initAppLink();
	}

	/**
	 * Sets the link text and opens the same URL with ACTION_VIEW, so any app that handles the
	 * link, usually a browser, shows it.
	 */
	private void initAppLink() {
		TextView linkTextView = (TextView) findViewById(R.id.link);
		final String url = "http://app.qq.com/#id=detail&appid=YOUR_APP_ID";
		linkTextView.setText(url);
		linkTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				MoreAboutActivity.this.startActivity(it);
			}
		});
	}

	/**
	 * Built when the activity is created on the main thread, so handleMessage runs there and can
	 * touch the views. The message content is ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			phone.setText(strPhone);
			phone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_CALL);
					// The number is read back from the view text, which handleMessage has just set
					// to strPhone; ACTION_CALL dials it directly instead of opening the dialer.
					intent.setData(Uri.parse("tel:" + phone.getText().toString()));
					startActivity(intent);
				}
			});
			qq.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty QQ string means the server gave no contact, so taps do nothing.
					if (!"".equals(strQQ)) {
						getQQ(strQQ);
					}

				}
			});

		}
	};

	/**
	 * Starts a QQ chat through the Tencent SDK; a non-zero return code is shown in a toast.
	 */
	public void getQQ(String QQnum) {
		if (!"".equals(QQnum)) {
			int ret = Tencent.startWPAConversation(MoreAboutActivity.this, QQnum, "");

			if (ret != 0) {
				Toast.makeText(MoreAboutActivity.this, "start WPA conversation failed. error:" + ret, 2000).show();
			}
		}
	}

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
					System.out.println("-------------------------------------------------------" + content);
					// Drops a leading byte-order mark, because JSONObject expects the text to
					// start with the object itself.
					if (content != null && content.startsWith("\ufeff"))
						content = content.substring(1);
					// All three keys must be present, or a JSONException skips to the catch, which
					// dismisses the dialog too.
					JSONObject obj = new JSONObject(content);
					String QQ = obj.getString("QQ");
					String tel = obj.getString("tel");
					String link = obj.getString("link");

					dialog.dismiss();
					// The fields are set before the message is sent, so handleMessage reads the
					// new values.
					strQQ = QQ;
					strLink = link;
					strPhone = tel;
					handler.sendEmptyMessage(1);
					dialog.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
					dialog.dismiss();
				}

			}

		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);

			Toast.makeText(getApplicationContext(), "网络连接失败", Toast.LENGTH_LONG).show();
			dialog.dismiss();

		}

		@Override
		public void onFinish() {
			super.onFinish();
		}
	}

}
