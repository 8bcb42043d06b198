/*
 * Shows the user's name, balance and points, with buttons that open the withdrawal-record and
 * recharge-record screens. When connected, onCreate posts the uid to the myMessage endpoint with a
 * MyHttpHandler. A reply with no flag fills the three text views; a reply with a flag shows the
 * server's msg. On failure the handler resends the same request with a new handler, counting
 * attempts in the activity's retries field. The progress shown before the first request is
 * dismissed only once an outcome is settled: after parsing, after the final failure, or when the
 * network is gone.
 */
package com.garvifen.ca.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.AsyncHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.garvifen.ca.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

// 我的用户
public class MyUserActivity extends BaseActivity {

	private TextView tname;
	private TextView tintegral;
	private TextView tremain;
	private ImageButton back;
	private Button btnWithdrawalSrecord;
	private Button btnMyRechangeSrecord;
	/**
	 * An activity field, so every MyHttpHandler instance shares one count; it is never reset.
	 */
	private int retries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myuser);
		allActivity.add(this);
		back = (ImageButton) findViewById(R.id.back);
		tname = (TextView) findViewById(R.id.userName);
		tremain = (TextView) findViewById(R.id.userRemain);
		tintegral = (TextView) findViewById(R.id.userIntegral);

		btnWithdrawalSrecord = (Button) findViewById(R.id.btnWithdrawalSrecord);
		btnWithdrawalSrecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyUserActivity.this, WithdrawalSrecordActivity.class));
			}
		});

		btnMyRechangeSrecord = (Button) findViewById(R.id.btnMyRechangeSrecord);
		btnMyRechangeSrecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyUserActivity.this, MyRechangeActivity.class));
			}
		});

		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (Utils.getNetStatement(getApplicationContext())) {
			showProgress();
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", Utils.uid + "");
			client.post(Utils.SERVER_URL + "index.php/Index/myMessage", params, new MyHttpHandler());
		} else {
			Toast.makeText(getApplicationContext(), "网络未连接", Toast.LENGTH_LONG).show();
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
					if (content != null && content.startsWith("\ufeff"))
						content = content.substring(1);
					JSONObject obj = new JSONObject(content);
					// An absent or null flag marks success; any other value leads to the msg
					// branch.
					if (obj.isNull("flag")) {
						String username = obj.getString("user_name");
						String remain = obj.getString("remain");
						String integral = obj.getString("integral");
						tname.setText(username);
						tremain.setText(remain);
						tintegral.setText(integral);
					} else {
						Toast.makeText(getApplicationContext(), obj.getString("msg"), 2000).show();
					}
					dismissProgress();
				} catch (JSONException e) {
					e.printStackTrace();
					dismissProgress();
				}

			}

		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);

			// On a failure the same request is sent again with a new handler while the network is
			// up, at most three times; then the failure is shown and the progress dismissed.
			if (retries++ >= 3) {
				Toast.makeText(getApplicationContext(), "网络连接失败", Toast.LENGTH_LONG).show();
				dismissProgress();
			} else if (Utils.getNetStatement(getApplicationContext())) {
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("uid", Utils.uid + "");
				client.post(Utils.SERVER_URL + "index.php/Index/myMessage", params, new MyHttpHandler());
			} else {
				Toast.makeText(MyUserActivity.this.getApplicationContext(), "网络未连接", Toast.LENGTH_LONG).show();
				dismissProgress();
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}
	}

}
