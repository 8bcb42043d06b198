/*
 * Shows the current user's bound bank details and lets them withdraw, edit or unbind. onCreate
 * sends a GET for bind info with Utils.uid, and MyHttpHandler fills the text views and builds the
 * shared bundle. The edit button passes that bundle to WithdrawalsActivity and the confirm button
 * to WithdrawActActivity. The unbind button asks for confirmation, then initCancelManager sends
 * the unBind request. MyCancelHttpHandler empties Utils.bind and closes the screen when it
 * succeeds. Both requests are sent only when Utils.getNetStatement reports a connection; otherwise
 * a toast is shown.
 */
package com.garvifen.ca.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

public class BindInfoActivity extends BaseActivity{

	private TextView username,phone,address,bank,onbank,cardnumber;
	/**
	 * 注销按钮
	 */
	private Button btnCancel;
	/**
	 * 确认按钮
	 */
	private Button btnNext;
	/**
	 * 顶部返回按钮
	 */
	private ImageButton back;
	private ImageButton updateBindInfo;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BaseActivity.onCreate has already added this activity; the removeAll in onDestroy clears
		// both entries.
		allActivity.add(this);
		setContentView(R.layout.bindinfo);
		
		username = (TextView) findViewById(R.id.tvusername);
		phone = (TextView) findViewById(R.id.tvphone);
		address = (TextView) findViewById(R.id.tvaddress);
		bank = (TextView)findViewById(R.id.tvbank);
		onbank = (TextView)findViewById(R.id.tvonbank);
		cardnumber = (TextView)findViewById(R.id.tvcardnumber);
		
		btnCancel = (Button) findViewById(R.id.btnExit);
		btnCancel.setOnClickListener(btnOnClickListener);
		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(btnOnClickListener);
		//修改按钮
		updateBindInfo = (ImageButton)findViewById(R.id.updateBindInfo);
		updateBindInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// bundle stays null until bind info loads, so the edit button does nothing before
				// that or after a failed load.
				if(bundle!=null){
					Intent intent=new Intent(BindInfoActivity.this,WithdrawalsActivity.class);
					intent.putExtras(bundle);
				    startActivity(intent);
				}
			}
		});
		//返回按钮
		back = (ImageButton)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				BindInfoActivity.this.finish();
			}
		});
		if(Utils.getNetStatement(getApplicationContext())){
			showProgress();
			AsyncHttpClient client = new AsyncHttpClient();  
			RequestParams params = new RequestParams();
			  params.put("uid",Utils.uid+"");  
			// The reply arrives in MyHttpHandler, which dismisses the dialog shown above on
			// success, on a parse error or on a failure.
			client.get(Utils.SERVER_URL+"index.php/Index/bindInfo", params, new MyHttpHandler());  
		}else{
			Toast.makeText(getApplicationContext(), "网络未连接", Toast.LENGTH_LONG).show();
		}
	}
	
	private void initCancelManager(){
		if(Utils.getNetStatement(getApplicationContext())){
			AsyncHttpClient client = new AsyncHttpClient();  
			RequestParams params = new RequestParams();
			  params.put("uid",Utils.uid+""); 
			client.get(Utils.SERVER_URL+"index.php/Index/unBind",params,new MyCancelHttpHandler());
			// Here the dialog is shown after the request is issued, not before it as in onCreate.
			showProgress();
		}else{
			Toast.makeText(getApplicationContext(), "网络未连接", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Set only by MyHttpHandler.onSuccess; null means bind info has not loaded yet.
	 */
	private Bundle bundle = null;
	
	/**
	 * 点击确认和退出按钮监听
	 */
	private View.OnClickListener btnOnClickListener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// One listener serves both buttons and tells them apart by identity.
			if(v==btnCancel){
				new AlertDialog.Builder(BindInfoActivity.this)
				.setIcon(R.drawable.menu_more)
				.setTitle(R.string.layout_title).setMessage("确定要注销吗？")
				.setPositiveButton(R.string.submit,
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// 注销
						initCancelManager();
					}})
				.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						dialog.dismiss();// 关闭alertDialog
					}}).show();
			}
			// Unlike the edit button, this one starts WithdrawActActivity even while bundle is
			// null, only without extras.
			if(v==btnNext){
			Intent intent=new Intent(BindInfoActivity.this,WithdrawActActivity.class);
			//绑定数据到intent-->bundle
			if(bundle!=null){
				intent.putExtras(bundle);
			}
			startActivity(intent);
			}	
}};
	
	/**
	 * 绑定信息请求的回调
	 */
	class MyHttpHandler extends AsyncHttpResponseHandler{  
		
	    @Override  
	    public void onStart() {  
	        super.onStart();  
	         
	    }  
	  
	    @Override  
	    public void onSuccess(String content) {  
	    	// A null body skips all handling, so the progress dialog stays up.
	    	if(content!=null){
	        super.onSuccess(content); 
	        try {
	        	System.out.println("-------------------------------------------------------"+content);
	        	// A leading U+FEFF byte-order mark is stripped, since JSONObject cannot parse it.
	        	if(content != null && content.startsWith("\uFEFF")){
                	content = content.substring(1);
                }
				JSONObject obj = new JSONObject(content);
				// All nine keys are required. getString throws JSONException on a missing one, and
				// the catch skips the rest but dismisses the progress dialog.
				String username = obj.getString("user_name");
				String mobile = obj.getString("mobile");
				String province=obj.getString("province_name");
				String province_id=obj.getString("province");
				String city = obj.getString("city_name");
				String city_id=obj.getString("city");
				String bank = obj.getString("bank");
				String opBank = obj.getString("opBank");
				String card_num=obj.getString("card_num");
				// A new bundle replaces any earlier one; mobile is not stored in it.
				bundle = new Bundle();
				bundle.putString("province", province);
				bundle.putString("card_num", card_num);
				bundle.putString("city", city);
				bundle.putString("username", username);
				bundle.putString("onbank", opBank);
				bundle.putString("bank", bank);
				bundle.putString("city_id", city_id);
				bundle.putString("province_id", province_id);
				//手机号中间四位隐藏
				mobile = mobile.substring(0, 3)+"****"+mobile.substring(mobile.length()-4);
				//显示绑定列表
				BindInfoActivity.this.username.setText(username);
				phone.setText(mobile);
				// cardnumber is read here before it is set below, so this stores the text the view
				// held before this response, not card_num.
				bundle.putString("cardnumber", cardnumber.getText().toString());
				address.setText(province+"省"+city+"市");
				BindInfoActivity.this.bank.setText(bank);
				onbank.setText(opBank);
				cardnumber.setText(card_num);
				dismissProgress();
	        } catch (JSONException e) {
				e.printStackTrace();
				dismissProgress();
			}
	    }}
	  
	    @Override  
	    public void onFailure(Throwable error, String content) {  
	        super.onFailure(error, content);  
	        // After a network failure this handler leaves bundle as it was, so any earlier load
	        // still drives the buttons.
	        Toast.makeText(getApplicationContext(), "网络连接失败", Toast.LENGTH_LONG).show();
	        dismissProgress();
	    }  
	
	  
	    @Override  
	    public void onFinish() {  
	        super.onFinish(); 
	    }  
	}
	/**
	 * 注销请求的回调
	 */
	class MyCancelHttpHandler extends AsyncHttpResponseHandler{  
		
	    @Override  
	    public void onStart() {  
	        super.onStart();  
	         
	    }  
	  
	    @Override  
	    public void onSuccess(String content) {  
	    	if(content!=null){
	        super.onSuccess(content); 
	        try {
	        	System.out.println("-------------------------------------------------------"+content);
	        	if(content != null && content.startsWith("\uFEFF")){
                	content = content.substring(1);
                }
				JSONObject obj = new JSONObject(content);
				// Both flag and msg are required; a missing key goes to the catch, which only
				// hides the dialog.
				String state = obj.getString("flag");
				String msg = obj.getString("msg");
				// Only flag "1" counts as success; any other value shows the server's msg and
				// keeps the screen open.
				if(state.equals("1")){
					dismissProgress();
					// Empties the shared Utils.bind string before this screen finishes.
					Utils.bind="";
					Toast.makeText(BindInfoActivity.this, "注销成功！", 2000).show();
					finish();
				}else{
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					dismissProgress();
				}
	        } catch (JSONException e) {
				e.printStackTrace();
				dismissProgress();
			}
	    }}
	  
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
}
