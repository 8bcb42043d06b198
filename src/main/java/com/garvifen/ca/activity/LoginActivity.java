/*
 * Signs a user in by phone number and password. validate() requires an 11-digit phone matching the
 * mobile prefix pattern and a non-empty password. Text watchers use it to switch the login
 * button's background, and the login tap uses it to gate initManager, which posts the user name
 * and MD5 password to the login endpoint. On flag "1", MyHttpHandler saves the user name to the
 * "Ca" preferences, copies uid, bind, salt and mobile into static Utils fields, and finishes. The
 * user field is pre-filled from those preferences, and onNewIntent fills both fields from extras
 * sent by ForgetPasswordActivity.
 */
package com.garvifen.ca.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.AsyncHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.garvifen.ca.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	private ImageButton back;
	private Button btnRegister;
	private Button btnLogin;
	private EditText editUser;
	private EditText editPwd;
	private TextView tvForgetPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		allActivity.add(this);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnRegister = (Button) findViewById(R.id.btnRegister);
		editUser = (EditText) findViewById(R.id.editUser);
		editPwd = (EditText) findViewById(R.id.editPhone);
		back = (ImageButton) findViewById(R.id.back);
		tvForgetPwd = (TextView) findViewById(R.id.forgetPwd);
		tvForgetPwd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线

		tvForgetPwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this,
						ForgetPasswordActivity.class));
			}
		});

		// readHistory falls back to an empty string rather than null when nothing was saved, so
		// setText always receives a value.
		Map<String, String> map = readHistory();
		String phone = map.get("user_name");
		editUser.setText(phone);

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validate()) {
					initManager();
				}
			}
		});

		btnRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this,
						RegisterActivity.class));
			}
		});

		watchAllEditText();
	}

	/**
	 * Posts the user name and the MD5 of the trimmed password, then calls showProgress;
	 * dismissProgress in MyHttpHandler closes it on every outcome except a null body.
	 */
	private void initManager() {
		String password = editPwd.getText().toString().trim();
		password = Utils.md5(password);
		if (Utils.getNetStatement(getApplicationContext())) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("user_name", editUser.getText().toString().trim());
			params.put("password", password);
			client.post(Utils.SERVER_URL + "index.php/Index/login", params,
					new MyHttpHandler());
			showProgress();
		} else {
			Toast.makeText(getApplicationContext(), "网络未连接",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only user_name is written, under the "Ca" preferences that readHistory reads. commit saves
	 * synchronously before returning.
	 */
	private void writeHistory(String user_name, String password) {
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"Ca", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString("user_name", user_name);
		editor.commit();
	}

	private Map<String, String> readHistory() {
		Map<String, String> history = new HashMap<String, String>();
		SharedPreferences sharedPreferences = getSharedPreferences(
				"Ca", Activity.MODE_PRIVATE);
		String user_name = sharedPreferences.getString("user_name",
				"");
		history.put("user_name", user_name);
		return history;
	}

	/**
	 * Runs when an existing LoginActivity receives a new intent, such as the one from
	 * ForgetPasswordActivity after a reset. Missing or empty extras leave the matching field
	 * unchanged.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		if (null != bundle) {
			String userPhone = bundle.getString("userPhone");
			String userPwd = bundle.getString("userPwd");
			if (!"".equals(userPhone) && null != userPhone) {
				editUser.setText(userPhone);
			}
			if (!"".equals(userPwd) && null != userPwd) {
				editPwd.setText(userPwd);
			}
		}
	}

	// 对输入框做监听，输入有效时修改登录按钮的背景图
	public void watchAllEditText() {
		watchEditText(editUser);
		watchEditText(editPwd);
	}

	public void watchEditText(final EditText editText) {
		if (editText != null) {
			editText.addTextChangedListener(new TextWatcher() {

				Drawable login = getResources()
						.getDrawable(R.drawable.login);
				Drawable login_gray = getResources().getDrawable(
						R.drawable.login_gray);

				@SuppressWarnings("deprecation")
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (editText != editPwd) {
						log(s.toString());
					}
					if (validate()) {
						btnLogin.setBackground(login);
					} else {
						btnLogin.setBackground(login_gray);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		}
	}

	/**
	 * The pattern needs a "1", a permitted second and third digit, then exactly eight more digits,
	 * 11 in all. So 13812345678 passes, 15412345678 fails because the 15 group excludes 4, and the
	 * 10-digit 1381234567 fails. The password is checked untrimmed, so one made only of spaces
	 * passes here.
	 */
	boolean validate() {
		String phone = editUser.getText().toString().trim();
		String phoneRegExp = "^((13[0-9])|(14[5-9])|(15[^4,\\D])|(16[2567])|(17[0-8])|(18[0-9])|(19[0-35-9]))\\d{8}$";
		Pattern p = Pattern.compile(phoneRegExp);
		Matcher m = p.matcher(phone);
		if (!m.find()) {
			return false;
		}
		return !"".equals(editPwd.getText().toString());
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
					System.out
							.println("-------------------------------------------------------"
									+ content);
					if (null != content && content.startsWith("\ufeff")) {
						content = content.substring(1);
					}
					JSONObject jsonObject = new JSONObject(content);
					String msg = jsonObject.getString("msg");
					String flag = jsonObject.getString("flag");
					if (flag.equals("1")) {
						dismissProgress();
						Toast.makeText(LoginActivity.this, "登陆成功", 2000).show();
						writeHistory(editUser.getText().toString(), editPwd
								.getText().toString());
						// The uid stored here is the value HomeActivity compares with -1 before
						// opening the ranking tab.
						Utils.uid = Integer.parseInt(jsonObject
								.getString("uid"));
						Utils.bind = jsonObject.getString("bind");
						Utils.salt = jsonObject.getString("salt");
						Utils.mobile = jsonObject.getString("mobile");
						finish();
					} else {
						Toast.makeText(getApplicationContext(), msg,
								Toast.LENGTH_SHORT).show();
						dismissProgress();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dismissProgress();
				}
			}
		}

		/**
		 * A transport failure shows a connection-failed toast and closes the progress indicator;
		 * the activity stays open so the user can retry.
		 */
		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			Toast.makeText(getApplicationContext(), "网络连接失败", 2000).show();
			dismissProgress();
		}

		@Override
		public void onFinish() {

			super.onFinish();
		}
	}
}
