/*
 * Lets a user bind a bank card for withdrawals through a form with province, city, bank, branch
 * address, card number and SMS code fields. Province, city and bank are picked from bottom popup
 * lists filled by HTTP GET calls. Each response handler builds rows in the shared listItem field
 * and wires item clicks back to the form fields and to the codeProvince and codeCity ids. A
 * province must be entered before the city picker opens, since the city request sends
 * codeProvince, and changing the province empties the city. Submit checks every field and the
 * generated code, asks the user to confirm the card number, then posts the binding and, on flag
 * "1", opens the bind-info screen.
 */
package com.garvifen.ca.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.AsyncHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.garvifen.ca.utils.Utils;
import com.garvifen.ca.view.CaptchaButton;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one popupWindow and one provinceList at a time: whichever picker was opened last owns them
 * and the shared listItem, and its item clicks read rows from that field.
 */
public class WithdrawalsActivity extends BaseActivity {
	private ImageButton back;
	private EditText editCity, editProvince, editBank, editBankAddress, editCardNumber, userValidate;
	/**
	 * Server ids of the chosen province and city, set by list clicks or by initActivity from
	 * intent extras; the city request and initManager send these ids rather than the displayed
	 * names.
	 */
	private String codeCity, codeProvince;
	private Button buttonSubmit;
	private CaptchaButton userIdentifying;
	private PopupWindow popupWindow;
	private RelativeLayout rlRoot;
	private ListView provinceList;
	private ArrayList<HashMap<String, Object>> listItem;
	/**
	 * Six-digit code made on the last captcha tap; it stays empty until then, and submit refuses
	 * when it is empty or differs from the typed code.
	 */
	private String validateCode = "";
	/**
	 * Seconds left in the captcha countdown; set back to 60 when it reaches zero.
	 */
	private int recLen = 60;
	// Counts the captcha button down once per second, then re-enables it
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 is one tick: it lowers recLen and schedules the next tick a second later,
			// so starting from 60 the label reads 59秒 down to 1秒, then becomes 重新获取 as recLen hits
			// 0.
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
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.withdrawals);
		allActivity.add(this);
		editCity = (EditText) findViewById(R.id.editTextCity);
		editProvince = (EditText) findViewById(R.id.editProvince);
		editBank = (EditText) findViewById(R.id.editBank);
		editBankAddress = (EditText) findViewById(R.id.editBankAddress);
		editCardNumber = (EditText) findViewById(R.id.cardNumber);
		userValidate = (EditText) findViewById(R.id.editVerification);
		buttonSubmit = (Button) findViewById(R.id.btnOk);
		back = (ImageButton) findViewById(R.id.back);
		userIdentifying = (CaptchaButton) findViewById(R.id.btnIdentifying);
		rlRoot = (RelativeLayout) findViewById(R.id.rl_root);
		
		// Must run after the findViewById calls above, because watchEditText skips null fields and
		// would attach no watchers to them.
		watchAllEditText();
		editBank.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// getBankPopupWindow builds a new popup and starts the bank request; the rows
				// arrive later in MyBankHttpHandler, so the popup shown on the next line is filled
				// only after the response.
				getBankPopupWindow();
				popupWindow.showAtLocation(rlRoot, Gravity.BOTTOM, 0, 0);
			}
		});
		
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		buttonSubmit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate()) {
                    // The typed code is trimmed before comparing; while validateCode is empty no
                    // input can pass, because no code has been requested yet.
                    if ("".equals(validateCode) || !validateCode.equals(userValidate.getText().toString().trim())) {
                        Toast.makeText(getApplicationContext(), "验证码不正确！", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The dialog shows the card number for checking; only its positive button
                    // calls initManager, which posts the binding.
                    new AlertDialog.Builder(WithdrawalsActivity.this).setIcon(R.drawable.menu_more)
                            .setTitle(R.string.layout_title).setMessage("请核对您的银行卡号："+editCardNumber.getText())
                            .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    initManager();
                                }
                            }).setNegativeButton("重新填写", new DialogInterface.OnClickListener() {
                        // Clearing the card number and refocusing it lets the user type it again,
                        // and validate fails until the field is refilled.
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            editCardNumber.setText("");
                            editCardNumber.setFocusable(true);
                            editCardNumber.setFocusableInTouchMode(true);
                            editCardNumber.requestFocus();
                            editCardNumber.requestFocusFromTouch();
                        }
                    }).show();
                }
            }
        });
		
		editCity.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The check looks only at the province text, not at codeProvince, so a province
				// filled from intent extras also opens the city picker.
				String value = editProvince.getText().toString();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				if (value == null || value.trim().equals("")) {
					Toast.makeText(WithdrawalsActivity.this, "请先选择省!", 2000).show();
				} else {
					getCityPopupWindow();
					popupWindow.showAtLocation(rlRoot, Gravity.BOTTOM, 0, 0);
				}
			}
		});
		
		editProvince.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				getProvincePopupWindow();
				popupWindow.showAtLocation(rlRoot, Gravity.BOTTOM, 0, 0);
			}
		});
		
		// Compares the trimmed province text before and after each change and empties the city
		// field whenever it differs, so a city from the previous province does not stay shown.
		editProvince.addTextChangedListener(new TextWatcher() {
			String beforeText;
			String afterText;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				afterText = editProvince.getText().toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				beforeText = editProvince.getText().toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!beforeText.trim().equals(afterText.trim())) {
					editCity.setText("");
				}
			}
		});
		
		userIdentifying.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new code is made on every tap, before the network check, so any earlier code
                // stops matching even when no SMS is sent.
                validateCode = getNumber6FromRandom();
                if (Utils.getNetStatement(getApplicationContext())) {
                    AsyncHttpClient client = new AsyncHttpClient();
                    RequestParams params = new RequestParams();
                    // Posts the code as SMS text to Utils.mobile; the null handler means the
                    // response is not read here.
                    params.put("userid", "SMS_USER_ID");
                    params.put("account", "SMS_ACCOUNT");
                    params.put("password", "SMS_PASSWORD");
                    params.put("mobile", Utils.mobile);
                    params.put("content", "的验证码为："+validateCode);
                    params.put("sendTime","");
                    params.put("checkcontent","0");
                    client.post(Utils.SMS_URL, params, null);
                } else {
                    Toast.makeText(getApplicationContext(), "网络未连接", Toast.LENGTH_LONG).show();
                }
            }
        });
		// Runs last, after all listeners exist: setting the province text goes through the
		// province watcher, which empties the city before the city extra is written.
		initActivity();
	}

    /**
     * Draws from 0 to 999999 and redraws while the value is below 100000, so the result always has
     * exactly six digits, e.g. 482913 and never 048291.
     */
    private String getNumber6FromRandom() {
        Random random = new SecureRandom();
        int i = random.nextInt(1000000);
        while (i < 100000) {
            i = random.nextInt(1000000);
        }
        return String.valueOf(i);
    }

    /**
     * Works as a toggle: a showing popup is only dismissed, otherwise a fresh province popup is
     * built and its rows are requested.
     */
    private void getProvincePopupWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			return;
		} else {
			initProvincePopupwindow();
			initProvinceManager();
		}
	}
	private void getBankPopupWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			return;
		} else {
			initBankPopupwindow();
			initBankManager();
		}
	}
	
	/**
	 * Builds a focusable bottom popup, 700 pixels high, from the shared list layout and keeps its
	 * ListView in provinceList, where the bank handler puts the rows.
	 */
	private void initBankPopupwindow() {
		View popupWindow_view = getLayoutInflater().inflate(
				R.layout.province_listview, null, false);
		popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.MATCH_PARENT, 700, true);
		popupWindow.setAnimationStyle(R.style.AnimationFade);
		// A touch handled by the popup's root view dismisses it and clears popupWindow; returning
		// false leaves the event unconsumed.
		popupWindow_view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});
		provinceList = (ListView) popupWindow_view
				.findViewById(R.id.provinceList);
	}
	
	/**
	 * Same toggle as the province picker, but for the city popup and the city request.
	 */
	private void getCityPopupWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			return;
		} else {
			initCityPopupwindow();
			initCityManager();
			
		}
	}
	
	private void initProvincePopupwindow() {
		View popupWindow_view = getLayoutInflater().inflate(
				R.layout.province_listview, null, false);
		popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.MATCH_PARENT, 700, true);
		popupWindow.setAnimationStyle(R.style.AnimationFade);
		popupWindow_view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});
		provinceList = (ListView) popupWindow_view
				.findViewById(R.id.provinceList);
	}
	
	/**
	 * Requests getArea with no id; the progress indicator shown here is hidden by
	 * MyProvinceHttpHandler after parsing.
	 */
	private void initProvinceManager() {
		if (Utils.getNetStatement(getApplicationContext())) {
			showProgress();
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			client.get(Utils.SERVER_URL + "index.php/Index/getArea", params, new MyProvinceHttpHandler());
		} else {
			Toast.makeText(getApplicationContext(), "网络未连接", Toast.LENGTH_LONG).show();
		}
	}
	
	private void initCityPopupwindow() {
		View popupWindow_view = getLayoutInflater().inflate(
				R.layout.province_listview, null, false);
		popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.MATCH_PARENT, 700, true);
		popupWindow.setAnimationStyle(R.style.AnimationFade);
		popupWindow_view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});
		provinceList = (ListView) popupWindow_view
				.findViewById(R.id.provinceList);
	}
	
	private void initCityManager() {
		if (Utils.getNetStatement(getApplicationContext())) {
			showProgress();
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			// Sending codeProvince as id is the only difference from the province request to the
			// same getArea path.
			params.put("id", codeProvince);
			client.get(Utils.SERVER_URL + "index.php/Index/getArea", params, new MyCityHttpHandler());
		} else {
			Toast.makeText(getApplicationContext(), "网络未连接", Toast.LENGTH_LONG).show();
		}
	}
	
	private void initBankManager() {
		if (Utils.getNetStatement(getApplicationContext())) {
			showProgress();
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			client.get(Utils.SERVER_URL + "index.php/Index/bank", params, new MyBankHttpHandler());
		} else {
			Toast.makeText(getApplicationContext(), "网络未连接", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Parses an object whose "area" array holds items with "area" name and "id", stores them in
	 * listItem under the keys tvProvince and id, and shows the names in provinceList.
	 */
	class MyProvinceHttpHandler extends AsyncHttpResponseHandler {

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(String content) {
			if (content != null) {
				super.onSuccess(content);

				listItem = new ArrayList<HashMap<String, Object>>();
				try {
					System.out.println("-------------------------------------------------------"
							+ content);
					String json = content;
					// Strips a leading byte-order mark, which JSONObject would otherwise fail to
					// parse.
					if(json!=null && json.startsWith("\uFEFF")){
						json = json.substring(1);
					}
					JSONObject jsonObject = new JSONObject(json);
					JSONArray array = jsonObject.getJSONArray("area");
					for (int i = 0; i < array.length(); i++) {
						String tvProvince = array.getJSONObject(i).getString("area");
						String id = array.getJSONObject(i).getString("id");
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("tvProvince", tvProvince);
						map.put("id", id);
						listItem.add(map);
					}
					SimpleAdapter listItemAdapter = new SimpleAdapter(WithdrawalsActivity.this, listItem, R.layout.province_item, new String[] { "tvProvince" }, new int[] { R.id.tvProvince });
					provinceList.setAdapter(listItemAdapter);
					provinceList.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							// position indexes listItem directly, so the rows shown and listItem
							// must match; the popup is dismissed and cleared so the next tap
							// builds a new one.
							editProvince.setText(listItem.get(position).get("tvProvince").toString());
							codeProvince = listItem.get(position).get("id").toString();
							popupWindow.dismiss();
							popupWindow = null;
						}
					});
					dismissProgress();
				} catch (JSONException e) {
					e.printStackTrace();
					dismissProgress();
				}
			}
		}
	}
	
	class MyCityHttpHandler extends AsyncHttpResponseHandler {

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);

			listItem = new ArrayList<HashMap<String, Object>>();
			try {
				System.out.println("-------------------------------------------------------"
						+ content);
				String json = content;
				if(json!=null && json.startsWith("\uFEFF")){
					json = json.substring(1);
				}
				JSONObject jsonObject = new JSONObject(json);
				JSONArray array = jsonObject.getJSONArray("area");
				for (int i = 0; i < array.length(); i++) {
					String tvProvince = array.getJSONObject(i).getString("area");
					String id = array.getJSONObject(i).getString("id");
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("tvProvince", tvProvince);
					map.put("id", id);
					listItem.add(map);
				}
				// Pads the city list with blank rows up to 10 entries: a province with 3 cities
				// shows 3 names and 7 empty rows, and a click on a blank row sets an empty city
				// name and codeCity.
				for (int i = listItem.size(); i < 10; i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("tvProvince", "");
					map.put("id", "");
					listItem.add(map);
				}
				SimpleAdapter listItemAdapter = new SimpleAdapter(WithdrawalsActivity.this, listItem, R.layout.province_item, new String[] { "tvProvince" }, new int[] { R.id.tvProvince });
				provinceList.setAdapter(listItemAdapter);
				provinceList.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						codeCity = listItem.get(position).get("id").toString();
						popupWindow.dismiss();
						editCity.setText(listItem.get(position).get("tvProvince").toString());
						popupWindow = null;
					}
				});
				dismissProgress();
			} catch (JSONException e) {
				e.printStackTrace();
				dismissProgress();
			}
		}
	}
	/**
	 * Follows the area handlers but reads the "bank" array and bank names; a click fills only
	 * editBank, because initManager sends the bank name, not an id.
	 */
	class MyBankHttpHandler extends AsyncHttpResponseHandler {

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);

			listItem = new ArrayList<HashMap<String, Object>>();
			try {
				System.out.println("-------------------------------------------------------" + content);
				String json = content;
				if(json!=null && json.startsWith("\uFEFF")){
					json = json.substring(1);
				}
				JSONObject jsonObject = new JSONObject(json);
				JSONArray array = jsonObject.getJSONArray("bank");
				for (int i = 0; i < array.length(); i++) {
					String tvProvince = array.getJSONObject(i).getString("bank");
					String id = array.getJSONObject(i).getString("id");
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("tvProvince", tvProvince);
					map.put("id", id);
					listItem.add(map);
				}
				SimpleAdapter listItemAdapter = new SimpleAdapter(WithdrawalsActivity.this, listItem, R.layout.province_item, new String[] { "tvProvince" }, new int[] { R.id.tvProvince });
				provinceList.setAdapter(listItemAdapter);
				provinceList.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						popupWindow.dismiss();
						editBank.setText(listItem.get(position).get("tvProvince").toString());
						popupWindow = null;
					}
				});
				dismissProgress();
			} catch (JSONException e) {
				e.printStackTrace();
				dismissProgress();
			}
		}
	}
    
    /**
     * Returns true only when all six fields are non-empty; text is not trimmed, so a single space
     * counts as filled. It drives both the button look and the submit check.
     */
    public boolean validate(){
    	EditText[] editTexts = new EditText[]{editProvince, editCity, editBank, editCardNumber, editBankAddress, userValidate};
    	for(int i=0; i<editTexts.length; i++){
    		String text = editTexts[i].getText().toString();
    		if(text.length()==0){
    			return false;
    		}
    	}
    	return true;
    }
    /**
     * Reads the bind response: flag "1" shows success, opens BindInfoActivity, sets Utils.bind to
     * "1" and closes this screen; any other flag shows the server's msg and hides the progress
     * bar. A missing flag or msg key throws JSONException, which is only logged.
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
	    			System.out.println("-------------------------------------------------------"+content);
	    			String json = content;
	    			if(json!=null && json.startsWith("\uFEFF")){
	    				json = json.substring(1);
	    			}
    				JSONObject jsonObject = new JSONObject(json);
    				String flag = jsonObject.getString("flag");
    				String msg = jsonObject.getString("msg");
    				if(flag.equals("1")){
    					Toast.makeText(WithdrawalsActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
    					startActivity(new Intent(WithdrawalsActivity.this, BindInfoActivity.class));
    					Utils.bind = "1";
    					finish();
    				}else {
    					Toast.makeText(WithdrawalsActivity.this, msg, Toast.LENGTH_SHORT).show();
    					dismissProgress();
    				}
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    			dismissProgress();
	    		}
    		}
    	}
    	/**
    	 * A failed request shows a toast and hides the progress bar so the user can try submitting
    	 * again.
    	 */
    	@Override
    	public void onFailure(Throwable error, String content) {
    		super.onFailure(error, content);
    		Toast.makeText(WithdrawalsActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
    		dismissProgress();
    	}
    	
    	@Override
    	public void onFinish() {
    		super.onFinish();
    	}
    }
    
    /**
     * Sends uid, the province and city ids, and the bank, branch and card number as typed text;
     * the ids come from list clicks or from the intent extras.
     */
    private void initManager() {
    	if (Utils.getNetStatement(getApplicationContext())) {
			showProgress();
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", Utils.uid+"");
			params.put("province", codeProvince);
			params.put("city", codeCity);
			params.put("bank", editBank.getText().toString());
			params.put("opBank", editBankAddress.getText().toString());
			params.put("card_num", editCardNumber.getText().toString());
			client.post(Utils.SERVER_URL + "index.php/Index/bind", params, new MyHttpHandler());
		} else {
			Toast.makeText(this, "网络未连接", Toast.LENGTH_LONG).show();
		}
    	
    }
    
    /**
     * Attaches the same button-state watcher to each field that validate checks, so the submit
     * button's look follows the form; editProvince also keeps its own city-clearing watcher.
     */
    public void watchAllEditText(){
    	EditText[] editTexts = new EditText[]{editProvince, editCity, editBank, editCardNumber, editBankAddress, userValidate};
    	for(int i=0; i<editTexts.length; i++){
    		watchEditText(editTexts[i]);
    	}
    }
    
    /**
     * Each watcher loads both drawables once, then on every text change reruns validate and swaps
     * the submit background between login and login_gray. The button stays clickable either way,
     * and the submit handler runs validate again.
     */
    private void watchEditText(EditText editText){
    	if(editText!=null){
    		editText.addTextChangedListener(new TextWatcher() {
    			Drawable login = getResources().getDrawable(R.drawable.login);
    			Drawable login_gray = getResources().getDrawable(R.drawable.login_gray);
    			
    			@Override
    			public void onTextChanged(CharSequence s, int start, int before, int count) {
    				log(s.toString());
    				if(validate()){
    					buttonSubmit.setBackground(login);
    				}else {
    					buttonSubmit.setBackground(login_gray);
    				}
    			}
    			@Override
    			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    			}	
    			@Override
    			public void afterTextChanged(Editable s) {
    			}
    		});
    	}
    }
    
    /**
     * Prefills the form from intent extras when present, keeping both the shown names and the
     * province_id and city_id codes, so the prefilled form can be submitted without reopening the
     * pickers.
     */
    private void initActivity(){
    	Bundle bundle = getIntent().getExtras();
    	if(bundle!=null){
    		editProvince.setText(bundle.getString("province"));
    		editCity.setText(bundle.getString("city"));
    		editBank.setText(bundle.getString("bank"));
    		editBankAddress.setText(bundle.getString("onbank"));
    		editCardNumber.setText(bundle.getString("card_num"));
    		codeCity = bundle.getString("city_id");
    		codeProvince = bundle.getString("province_id");
    	}
    }
}
