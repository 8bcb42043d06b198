/*
 * Shows a withdrawal form. On creation it fetches the account's remaining balance, fee and upper
 * limit from the server and puts them in three text views. A text watcher tidies leading zeros and
 * dots in the amount field and switches the confirm button's background as the text changes.
 * Tapping confirm checks the amount against remain plus fee as shown, then posts the withdrawal. A
 * reply flag of "1" opens SuccesActivity with the amount and the returned msg added to the
 * incoming intent's extras. Both requests share the progress dialog from BaseActivity, and the
 * response handlers dismiss it.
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
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.AsyncHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.garvifen.ca.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawActActivity extends BaseActivity {
	private TextView remain, fee, uplimit;
	private ImageButton back;
	private EditText sum;
	private Button btnOK;
	private ProgressDialog dialog;


	protected void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
				// Registers this activity in the allActivity collection inherited from
				// BaseActivity.
				allActivity.add(this);
				setContentView(R.layout.withdrawact);
				remain = (TextView) findViewById(R.id.remain);
				fee = (TextView) findViewById(R.id.fee);
				uplimit = (TextView) findViewById(R.id.uplimit);
				sum = (EditText) findViewById(R.id.editSum);
				btnOK = (Button) findViewById(R.id.btnOK);
				btnOK.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String s = sum.getText().toString().trim();
						 // The trimmed text is tested, so an entry of spaces around "0" is
						 // rejected too.
						 if(!"".equals(s) && !"0".equals(s) && !".".equals(s)){

						// Only a blank, "0" or "." entry is rejected above; "0.0" still reaches
						// parseFloat, and the untrimmed text is parsed here. The entry
						// is compared against remain plus fee as shown on screen, so before
						// requestInfo fills those views the check uses their layout text.
						if(Float.parseFloat(sum.getText().toString()) > Float.parseFloat(remain.getText().toString())+ Float.parseFloat(fee.getText().toString())){
							Toast.makeText(WithdrawActActivity.this, "余额不足！", 2 * 1000).show();
		
						}else{
							// Only reached when the amount does not exceed remain plus fee; with
							// remain 100 and fee 2, an entry of 102 is sent and 102.5 is refused.
							initManager();
						}
					 }
						 else{
							 Toast.makeText(WithdrawActActivity.this, "请输入正确的提现金额！", 2 * 1000).show();
						 }
						
					 }
				});
				back = (ImageButton) findViewById(R.id.back);
				back.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						finish();
					}

				});
				watchEditText();
				requestInfo();
	}

	/**
	 * 发送请求获取账户信息
	 */
	private void requestInfo() {
		// Without a network only a toast appears, and remain, fee and uplimit keep their layout
		// text.
		if (Utils.getNetStatement(getApplicationContext())) {
			showProgress();
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", Utils.uid + "");
			client.get(Utils.SERVER_URL + "index.php/Deal/withdraw", params,
					new MyHttpHandler());
			
		} else {
			Toast.makeText(getApplicationContext(), "网络未连接", Toast.LENGTH_LONG).show();
		}
	}

	
		

	/**
	 * 发送提现请求
	 * **/
	private void initManager() {

		if (Utils.getNetStatement(getApplicationContext())) {
	   		AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", Utils.uid + "");
			// The raw field text is sent, not the trimmed value that was checked in the click
			// listener.
			params.put("sum", sum.getText().toString());
			client.post(Utils.SERVER_URL + "index.php/Deal/withdrawAct", params,
					new MyWithdrawHttpHandler());
			// The dialog is shown after the post is queued here, while requestInfo shows it before
			// building its request.
			showProgress();
		} else {
			Toast.makeText(getApplicationContext(), "网络未连接", Toast.LENGTH_LONG).show();
		}
	}

     
	// 解析个人账户信息
	class MyHttpHandler extends AsyncHttpResponseHandler {
		@Override
		public void onStart() {
			super.onStart();
		}

		public void onSuccess(String content) {
			super.onSuccess(content);

				try {
					System.out.println("-------------------------------------------------------"+content);
	            // A leading byte-order mark is stripped, because JSONObject cannot parse text that
	            // starts with one.
	            if(content!=null && content.startsWith("\ufeff")){
	                content = content.substring(1);
	            }
					JSONObject jsonObj = new JSONObject(content);
					// All three getString calls come before any setText, so a missing key throws
					// before any view changes and the catch only logs and closes the dialog.
					String fee1 = jsonObj.getString("fee");
					String uplimit1 = jsonObj.getString("uplimit");
					String remain1 = jsonObj.getString("remain");
					fee.setText(fee1);
					uplimit.setText(uplimit1);
					remain.setText(remain1);
					dismissProgress();
				} catch (JSONException e) {
					e.printStackTrace();
					dismissProgress();
				}

			
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			Toast.makeText(getApplicationContext(), "网络连接失败", Toast.LENGTH_LONG).show();
			dismissProgress();
		}

		@Override
		public void onFinish() {
			super.onFinish();

		

		}
	}
	//解析
	class MyWithdrawHttpHandler extends AsyncHttpResponseHandler {
		@Override
		public void onStart() { 
			super.onStart();
		}

		public void onSuccess(String content) {
			// A null body skips parsing and every step below it.
			if(content != null){
			super.onSuccess(content);
				
				try {
				System.out.println("-------------------------------------------------------"+content);
	            if(content!=null && content.startsWith("\ufeff")){
	                content = content.substring(1);
	            }
					JSONObject jsonObj = new JSONObject(content);
					String msg = jsonObj.getString("msg");
					String flag = jsonObj.getString("flag");
					// Any flag other than "1" shows the server's msg as a toast and keeps the user
					// on this screen.
					if(flag.equals("1")){
						
						dismissProgress();
						Intent intent = new Intent(WithdrawActActivity.this,SuccesActivity.class);
						// The extras come from the intent that started this activity; if it was
						// started without extras, nothing is forwarded and SuccesActivity is not
						// opened.
						Bundle extras = getIntent().getExtras();
						if(extras != null){
							extras.putString("money", sum.getText().toString());
							extras.putString("holder", msg);
							intent.putExtras(extras);
							startActivity(intent);
							}
					}else{
						
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
						dismissProgress();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					dismissProgress();
				}
		
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			Toast.makeText(getApplicationContext(), "网络连接失败", Toast.LENGTH_LONG).show();		
			dismissProgress();
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}

	}
     //对金额栏进行校验
	private boolean validate() {

		// Returns false only for null, blank or exactly "0"; entries such as "0." or "." still
		// count as valid and light the button.
		String money = sum.getText().toString();

		if (money == null || money.trim().equals("") ||money.equals("0")) {

			return false;
		}

		return true;
	}
	
     //提现金额输入框监听事件
	public void watchEditText(){
		if(sum !=null){
		sum.addTextChangedListener(new TextWatcher() {
			// Both drawables are loaded once, when the watcher is created, and reused on every
			// change.
			Drawable login = WithdrawActActivity.this.getResources().getDrawable(
					R.drawable.login);
			Drawable login_gray = WithdrawActActivity.this
					.getResources().getDrawable(R.drawable.login_gray);
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
               log(s.toString());
				// Single characters are left alone. With longer text, ".5" becomes "0.5", "05"
				// becomes "5", and "0.5" is kept.
				if (s.length() > 1) {
					// The listener is detached while the text is rewritten, so setText does not
					// call onTextChanged again; it is reattached below.
					sum.removeTextChangedListener(this);
					char firstChar = s.charAt(0);
					if ('.' == firstChar) {

						sum.setText("0" + s);
						sum.setSelection(sum.length());

					}
					if ('0' == firstChar) {
						if ('.' != (s.charAt(1))) {

							CharSequence subSequence = s.subSequence(1,
									s.length());
							sum.setText(subSequence);
							sum.setSelection(sum.length());
						}

					}
					sum.addTextChangedListener(this);

				}

				// validate reads the field as it now stands, after any rewrite above.
				if (validate()) {

					btnOK.setBackground(login);
				} else {
			    	btnOK.setBackground(login_gray);
					}
				

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		
	}
	}
}
