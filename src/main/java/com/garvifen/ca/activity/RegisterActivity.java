/*
 * Runs the sign-up screen. Tapping the code button generates a six-digit code locally, records it
 * in map against the trimmed phone number, and posts it to the SMS service. The register button
 * needs validate to pass and the entered code to match the one stored for the phone currently
 * typed. Only then does initManager post the registration; on a "1" flag the screen opens
 * LoginActivity with the phone and password and closes. Text watchers on every field recolour the
 * register button, and handler runs a once-per-second countdown on the code button.
 */
package com.garvifen.ca.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class RegisterActivity extends BaseActivity {

	private EditText userName;
    private EditText userPhone;
    private EditText userValidate;
	private EditText userPwd;
	private EditText userNextPwd;
	private EditText invitecode;

    private Button btnLogin;
	private Button btnRegister;
	private CaptchaButton userIdentifying;
	private ImageButton back;
    /**
     * Seconds left in the code button countdown; handler lowers it on each message and sets it
     * back to 60 when it reaches zero.
     */
    private int recLen = 60;
    private Timer timer;
    /**
     * Last code generated by the code button. It stays empty until the first tap, and the register
     * click refuses to proceed while it is empty.
     */
    private String validateCode="";
    // 手机号 -> 已发送的验证码
    private Map<String, String> map = new HashMap<String, String>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);
        allActivity.add(this);

        btnRegister = (Button) findViewById(R.id.btnRegister);
		userName = (EditText) findViewById(R.id.userName);
		userPhone = (EditText) findViewById(R.id.editPhone);
		userPwd = (EditText) findViewById(R.id.editPwd);
		userNextPwd = (EditText) findViewById(R.id.id);
		userValidate = (EditText) findViewById(R.id.editVerification);
		userIdentifying = (CaptchaButton) findViewById(R.id.btnIdentifying);
		invitecode = (EditText) findViewById(R.id.editInvitecode);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (validate()) {
                    // The stored code is looked up by the phone field as it reads at submit time.
                    // If the number is changed after requesting a code, the lookup returns null
                    // and the check fails. The entered code is trimmed before comparison.
                    String code = map.get(userPhone.getText().toString().trim());
                    if (!"".equals(validateCode) && userValidate.getText().toString().trim().equals(code) && code != null && !"".equals(code)){
                        initManager();
                    }else{
                        Toast.makeText(getApplicationContext(), "验证码不正确！", Toast.LENGTH_LONG).show();
                    }
                }
			}
		});

		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});


        userIdentifying.bindPhoneEdit(userPhone);
        userIdentifying.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh code is generated on every tap, even when offline, but it is only stored
                // in map and sent when the network is available.
                validateCode = getNumber6FromRandom();
                if (Utils.getNetStatement(getApplicationContext())) {
                    AsyncHttpClient client = new AsyncHttpClient();
                    RequestParams param = new RequestParams();
                    param.put("userid", "YOUR_SMS_USERID");
                    param.put("account","YOUR_SMS_ACCOUNT");
                    param.put("password","YOUR_SMS_PASSWORD");
                    param.put("mobile",userPhone.getText().toString().trim());
                    // A repeat request for the same phone replaces that phone's earlier code. The
                    // code is stored before the SMS request finishes and whatever its result,
                    // since MySmsHttpHandler does not parse the reply.
                    map.put(userPhone.getText().toString().trim(), validateCode);
                    param.put("content","的验证码为："+validateCode);
                    param.put("sendTime","");
                    param.put("checkcontent", "0");
                    client.post(Utils.SMS_URL, param,
                            new MySmsHttpHandler());
                } else {
                    Toast.makeText(getApplicationContext(), "网络未连接", Toast.LENGTH_LONG).show();
                }
            }
        });

		watchAllEditText();
	}

    /**
     * Draws from 0 to 999999 and redraws anything below 100000, so the result is always six digits
     * with no leading zero: a draw of 42 is discarded and 523001 is kept.
     */
    private String getNumber6FromRandom() {
        Random r = new SecureRandom();
        int number= r.nextInt(1000000);
        while (number<100000){
            number = r.nextInt(1000000);
        }
        return String.valueOf(number);
    }

    /**
     * Requires name, phone, password and confirmation to be non-empty after trimming, and the
     * trimmed confirmation to equal the trimmed password. The code field only has to be non-empty
     * untrimmed, so a single space counts. The invite code is read but not checked, so it is
     * optional.
     */
    private boolean validate() {

		String userNameStr = userName.getText().toString().trim();
		String userPhoneStr = userPhone.getText().toString().trim();
		String userPwdStr = userPwd.getText().toString().trim();
		String userNextPwdStr = userNextPwd.getText().toString().trim();
		String userValidateStr = userValidate.getText().toString();
        String userInvitecodeStr = invitecode.getText().toString();
		if (userNameStr.length() == 0
				|| userPhoneStr.length() == 0
				|| userPwdStr.length() == 0
                || userNextPwdStr.length() == 0
                || !userNextPwdStr.equals(userPwdStr)
                ||userValidateStr.length()==0
				) {
			return false;
		} else {
			return true;
		}
	}

	private void initManager() {
		// The trimmed password is passed through Utils.md5 before sending, so the request carries
		// that result rather than the typed text.
		String pwd = userPwd.getText().toString().trim();
        pwd = Utils.md5(pwd);
		if (Utils.getNetStatement(getApplicationContext())) {
			// The dialog is created only on the online path, before the request, and the user
			// cannot cancel it; each outcome in MyHttpHandler dismisses it.
			dialog = ProgressDialog.show(this, "Loading...                         ",
					"Please wait...                ", true, false);
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams param = new RequestParams();
			param.put("user_name", userName.getText().toString().trim());
			param.put("password", pwd);
			param.put("mobile", userPhone.getText().toString().trim());
			param.put("intva_code", invitecode.getText().toString().trim());
			client.post(Utils.SERVER_URL + "index.php/Index/register", param,
					new MyHttpHandler());
		} else {
			Toast.makeText(getApplicationContext(), "网络未连接",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shared between initManager, which creates it, and MyHttpHandler, which dismisses it.
	 */
	ProgressDialog dialog;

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
                    System.out.println("-------------------------------------------------------"+content);
                    if (content != null && content.startsWith("\uFEFF")) {
                        content = content.substring(1);
                    }
					JSONObject json = new JSONObject(content);
					// Both flag and msg must be present; a missing key throws, and the catch
					// dismisses the dialog.
					String state = json.getString("flag");
					String msg = json.getString("msg");
						if (state.equals("1")) {
							Toast.makeText(getApplicationContext(), "注册成功",
                                    Toast.LENGTH_SHORT).show();
							dialog.dismiss();
                            Intent intent = new Intent(RegisterActivity.this,
                                    LoginActivity.class);
                            // The login screen receives the untrimmed phone and the typed password
                            // text, not the md5 value sent to the server. finish then removes this
                            // screen from the back stack.
                            intent.putExtra("userPhone", userPhone.getText().toString());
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
	};

	/**
	 * Every field is watched, so the register button's look updates after an edit to any of them.
	 */
	public void watchAllEditText() {
        watchEditText(userName);
        watchEditText(userPhone);
        watchEditText(userPwd);
        watchEditText(userNextPwd);
        watchEditText(userValidate);
        watchEditText(invitecode);
    }

	public void watchEditText(EditText editText) {
		if (editText != null) {
			editText.addTextChangedListener(new TextWatcher() {
				Drawable login = getResources().getDrawable(R.drawable.login);
				Drawable login_gray = getResources().getDrawable(R.drawable.login_gray);

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// The button is only recoloured, never disabled; its click handler runs
					// validate again.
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
     * Each message with what 1 lowers recLen, shows it on the code button, and posts itself again
     * after 1000 ms while recLen stays above zero. From 60 the labels run "59秒" down to "1秒". When
     * recLen hits 0, the "0秒" label is at once replaced by "重新获取", the button is re-enabled and
     * recLen goes back to 60.
     */
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    recLen--;
                    userIdentifying.setText(recLen + "秒");
                    if (recLen > 0) {
                        Message message = handler.obtainMessage(1);
                        handler.sendMessageDelayed(message, 1000);
                    } else {
                        userIdentifying.setText("重新获取");
                        userIdentifying.setEnabled(true);
                        recLen = 60;
                    }
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Handles the SMS send reply. It strips a byte-order mark and prints the body but does not
     * parse it, so only a network failure is reported to the user.
     */
    class MySmsHttpHandler extends AsyncHttpResponseHandler {

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(String content) {
            if (content != null) {
                super.onSuccess(content);
                try {
                    System.out.println("-------------------------------------------------------"+content);
                    if (content != null && content.startsWith("\uFEFF")) {
                        content = content.substring(1);
                    }
                } catch (Exception e) {
                        e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            Toast.makeText(getApplicationContext(), "网络连接失败",
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }
    };
}
