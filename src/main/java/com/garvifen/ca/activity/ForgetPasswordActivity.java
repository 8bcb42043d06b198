/*
 * Resets a user's password in two steps. A tap on the captcha button makes a random six-digit
 * code, stores it in a map keyed by the trimmed phone number, and posts it to the SMS service. A
 * tap on submit works only once every field is filled and the two passwords match: it checks the
 * typed code against the map entry for the current phone, then posts the user name, the MD5 of the
 * new password and the phone to the findPwd endpoint. MyHttpHandler parses the JSON reply and
 * shows its msg. On flag "1" it opens LoginActivity with the phone and password as extras, while
 * text watchers on all five fields switch the submit button between its normal and gray
 * backgrounds.
 */
package com.garvifen.ca.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.AsyncHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.garvifen.ca.utils.Utils;
import com.garvifen.ca.view.CaptchaButton;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity {

	private ImageButton back;
	private Button btnRegister;
	private EditText userName;
	private EditText userPhone;
	private EditText userPwd;
	private EditText userNextPwd;
	private EditText userValidate;
	private CaptchaButton userIdentifying;

	private ProgressDialog dialog;

	private int recLen = 60;
	private Timer timer;

	/**
	 * Holds the last code made by the captcha button. It stays empty until the first tap, and the
	 * submit check uses that to reject any code typed before a code was ever generated.
	 */
	private String validateCode = "";

	/**
	 * Maps each phone number a code was sent to onto its latest code. A code sent to one number is
	 * therefore not accepted after the phone field is edited to another number, and a resend to
	 * the same number overwrites the old entry.
	 */
	private Map<String, String> map = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		allActivity.add(this);
		setContentView(R.layout.forgetpwd);

		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ForgetPasswordActivity.this.finish();
			}
		});

		btnRegister = (Button) findViewById(R.id.btnRegister);
		userName = (EditText) findViewById(R.id.userName);
		userPhone = (EditText) findViewById(R.id.editPhone);
		userPwd = (EditText) findViewById(R.id.editPwd);
		userNextPwd = (EditText) findViewById(R.id.editPwd2);
		userValidate = (EditText) findViewById(R.id.editVerification);

		userIdentifying = (CaptchaButton) findViewById(R.id.btnIdentifying);
		userIdentifying.bindPhoneEdit(userPhone);

		userIdentifying.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The code is generated and kept before the network check, so validateCode becomes
				// non-empty even when no SMS goes out. The map entry is written only in the online
				// branch.
				validateCode = getNumber6FromRandom();
				if (Utils.getNetStatement(getApplicationContext())) {
					AsyncHttpClient client = new AsyncHttpClient();
					final RequestParams params = new RequestParams();
					params.put("userid", "YOUR_SMS_USER_ID");
					params.put("account", "YOUR_SMS_ACCOUNT");
					params.put("password", "YOUR_SMS_PASSWORD");
					// Recorded before the post and whatever its outcome, since client.post gets a
					// null handler and the SMS reply is never read.
					map.put(userPhone.getText().toString().trim(), validateCode);
					params.put("mobile", userPhone.getText().toString().trim());
					params.put("content", "的验证码为：" + validateCode);
					params.put("sendTime", "");
					params.put("checkcontent", "0");
					client.post(Utils.SMS_URL,
							params, null);
				} else {
					Toast.makeText(getApplicationContext(), "网络未连接",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		btnRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validate()) {
					String code = map.get(userPhone.getText().toString().trim());
					// Rejects when no code was ever generated, when the trimmed typed code differs
					// from the one stored for the current phone, or when that phone has no stored
					// code. For example, 482913 sent to 13800000000 is refused if the phone field
					// now reads 13900000000, because map.get returns null.
					if ("".equals(validateCode)
							|| !userValidate.getText().toString().trim()
									.equals(code) || code == null
							|| "".equals(code)) {
						Toast.makeText(getApplicationContext(), "验证码不正确！",
								Toast.LENGTH_LONG).show();
					} else {
						initManager();
					}
				}
			}
		});

		watchAllEditText();
	}

	/**
	 * Draws from SecureRandom in 0 to 999999 and draws again while the value is below 100000. The
	 * result is always a six-digit string from 100000 to 999999 with no leading zero; a draw of
	 * 4821, for example, is discarded.
	 */
	private String getNumber6FromRandom() {
		Random r = new SecureRandom();
		int number = r.nextInt(1000000);
		while (number < 100000) {
			number = r.nextInt(1000000);
		}
		return String.valueOf(number);
	}

	/**
	 * True only when name, phone, password and confirmation are non-empty after trimming and the
	 * two passwords are equal. The code field is checked untrimmed, so a code of only spaces
	 * passes here but then fails the trimmed comparison in the submit handler.
	 */
	private boolean validate() {
		String name = userName.getText().toString().trim();
		String phone = userPhone.getText().toString().trim();
		String password = userPwd.getText().toString().trim();
		String nextPwd = userNextPwd.getText().toString().trim();
		String code = userValidate.getText().toString();
		return name.length() != 0 && phone.length() != 0
				&& password.length() != 0 && nextPwd.length() != 0
				&& nextPwd.equals(password) && code.length() != 0;
	}

	/**
	 * The password is trimmed and MD5-hashed through Utils before posting. The progress dialog is
	 * created before the post, so the handler callbacks have a dialog to dismiss.
	 */
	private void initManager() {
		String password = userPwd.getText().toString().trim();
		password = Utils.md5(password);
		if (Utils.getNetStatement(getApplicationContext())) {
			// Indeterminate and not cancelable, so the user stays on this screen until a handler
			// callback dismisses it.
			dialog = ProgressDialog.show(ForgetPasswordActivity.this,
					"Loading...                         ",
					"Please wait...                ", true, false);
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("user_name", userName.getText().toString().trim());
			params.put("password", password);

			params.put("mobile", userPhone.getText().toString().trim());
			client.post(Utils.SERVER_URL + "index.php/Index/findPwd", params,
					new MyHttpHandler());
		} else {
			Toast.makeText(getApplicationContext(), "网络未连接",
					Toast.LENGTH_LONG).show();
		}
	}

	// 对输入框做监听，全部填写后修改提交按钮的背景图
	public void watchAllEditText() {
		watchEditText(userName);
		watchEditText(userPhone);
		watchEditText(userPwd);
		watchEditText(userNextPwd);
		watchEditText(userValidate);
	}

	/**
	 * Re-runs validate() on every change in any watched field, so the button look reflects the
	 * whole form, not just the field being edited.
	 */
	public void watchEditText(final EditText editText) {
		if (editText != null) {
			editText.addTextChangedListener(new TextWatcher() {

				// Both drawables are loaded once when the watcher is created rather than on each
				// keystroke.
				Drawable login = getResources()
						.getDrawable(R.drawable.login);
				Drawable login_gray = getResources().getDrawable(
						R.drawable.login_gray);

				@SuppressWarnings("deprecation")
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Text from the two password fields is kept out of the log call; text from the
					// other fields is passed to log.
					if (editText != userPwd && editText != userNextPwd) {
						log(s.toString());
					}
					if (validate()) {
						btnRegister.setBackground(login);
					} else {
						btnRegister.setBackground(login_gray);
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
	 * A reply with either flag, a JSON error and a network failure each dismiss the dialog shown
	 * by initManager. A null body skips all handling and leaves the dialog shown.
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
					// Strips a leading byte order mark, which JSONObject would otherwise reject
					// because the text must start with a brace.
					if (null != content && content.startsWith("\ufeff")) {
						content = content.substring(1);
					}
					JSONObject jsonObject = new JSONObject(content);
					// getString throws JSONException if flag or msg is missing, which lands in the
					// catch below.
					String flag = jsonObject.getString("flag");
					String msg = jsonObject.getString("msg");
					if (flag.equals("1")) {
						Toast.makeText(getApplicationContext(), msg,
								Toast.LENGTH_SHORT).show();
						dialog.dismiss();
						// The phone and the plain new password are passed as extras, which
						// LoginActivity reads in onNewIntent to fill its fields.
						Intent intent = new Intent(ForgetPasswordActivity.this,
								LoginActivity.class);
						intent.putExtra("userPhone", userPhone.getText()
								.toString());
						intent.putExtra("userPwd", userPwd.getText().toString());
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(getApplicationContext(), msg,
								Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dialog.dismiss();
				}
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			Toast.makeText(getApplicationContext(), "网络连接失败",
					Toast.LENGTH_LONG).show();
			dialog.dismiss();
		}

		@Override
		public void onFinish() {

			super.onFinish();
		}
	}
}
