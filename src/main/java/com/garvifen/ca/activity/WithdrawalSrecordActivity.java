/*
 * Shows the user's withdrawal records in a pull-to-refresh list. Each load asks the server for
 * page records, clears the shared list, refills it from the returned array and notifies the
 * SimpleAdapter. Pulling down resets page to 10 and reloads. Pulling up asks for 10 more, but only
 * if the last reply held exactly page records. When a load ends, the code sends an empty message
 * to the handler, which runs GetDataTask to notify the adapter again and close the refresh
 * indicator.
 */
package com.garvifen.ca.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.AsyncHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garvifen.ca.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提现记录
 *
 */
public class WithdrawalSrecordActivity extends BaseActivity {
	private ListView listview;
	private ImageButton back;
private PullToRefreshListView mPullToRefreshListView;
	private SimpleAdapter adapter;
	/**
	 * Backing data of the adapter; it is changed in place so the adapter sees each update.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Record count of the last non-empty reply; it starts at 0, so pulling up before any load
	 * succeeds reports that there are no more records.
	 */
	int length;
	/**
	 * Number of records requested; it starts at 10 and moves in steps of 10.
	 */
	int page = 10;

	/**
	 * Each message, whatever its what value, starts a GetDataTask.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			new GetDataTask().execute();
		}
	};

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		allActivity.add(this);
		setContentView(R.layout.withdrawalsrecord);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();

			}
		});

		initListView();
		initManager();

	}

	/**
	 * 初始化请求个人提现记录
	 */
	private void initManager() {
		if (Utils.getNetStatement(this)) {
			showProgress();
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", Utils.uid + "");
			// The list is rebuilt from scratch on each reply, so num carries the total count to
			// show, not the size of one step.
			params.put("num", page + "");
			client.get(Utils.SERVER_URL + "index.php/Deal/myWithdraw", params,new MyHttpHandler());
		} else {
			Toast.makeText(WithdrawalSrecordActivity.this, "网络未连接", Toast.LENGTH_LONG).show();
			// Still ends the refresh, so the pull indicator does not stay open when offline.
			handler.sendEmptyMessage(1);
		}
	}

	private void refreshListView() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * 初始ListView
	 */
	private void initListView() {
		// 生成适配器的Item和动态数组对应的元素

		adapter = new SimpleAdapter(this, list,
				R.layout.myrechangesrecord_item, new String[] { "order_num",
						"user_name", "money", "account", "state", "add_time" },
				new int[] { R.id.order_num, R.id.user_name, R.id.money,
						R.id.account, R.id.state, R.id.add_time });
		
		
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		listview = mPullToRefreshListView.getRefreshableView();
		listview.setDividerHeight(20);
		// 设置适配器
		listview.setAdapter(adapter);

		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 刷新数据的时候需要的执行的操作...
						if (refreshView.isHeaderShown()) {
							page = 10;
							initManager();
						} else {
							// With page 20, a reply of 14 records means the end has been reached;
							// a reply of exactly 20 moves page to 30 and reloads.
							if (length != page) {
								Toast.makeText(
										getApplicationContext(),
										"没有提现记录了！",
										2 * 1000).show();

								handler.sendEmptyMessage(1);

							} else {
								page = page + 10;
								initManager();
							}
						}
					}
				});

	}

	// 解析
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
					if(content!=null && content.startsWith("\ufeff")){
		                content = content.substring(1);
		            }
					JSONObject obj = new JSONObject(content);
					// A non-empty value that is not a JSON array makes getJSONArray throw, which
					// the catch below handles.
					String myWithdraw = obj.getString("myWithdraw");
					// An empty string in myWithdraw means no records; then the list and length are
					// left unchanged.
					if (!"".equals(myWithdraw)) {
						list.clear();
						JSONArray myWithdrawarr = obj.getJSONArray("myWithdraw");
						length = myWithdrawarr.length();
						for (int i = 0; i < myWithdrawarr.length(); i++) {
							JSONObject record = myWithdrawarr
									.getJSONObject(i);
							String order_num = record.getString("order_num");
							String user_name = record.getString("user_name");
							String money = record.getString("money");
							String account = record.getString("account");
							// Each record's state is set to this fixed text, not read from the
							// reply.
							String state = "交易成功";
							String add_time = record.getString("add_time");
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("order_num", order_num);
							map.put("user_name", user_name);
							map.put("money", money);
							map.put("account", account);
							map.put("state", state);
							map.put("add_time", add_time);
							list.add(map);
						}

						refreshListView();
						 handler.sendEmptyMessage(1);

					} else {
						Toast.makeText(WithdrawalSrecordActivity.this,"没有提现记录!", 2* 1000).show();
						handler.sendEmptyMessage(1);
						}
					dismissProgress();
				} catch (JSONException e) {
					e.printStackTrace();
					dismissProgress();
					handler.sendEmptyMessage(1);
				}

			}

		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			Toast.makeText(WithdrawalSrecordActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
			dismissProgress();
			// Only a pull-up asks for more than 10 records; a failed one asks for the same again.
			if (page > 10) {
				page = page - 10;
			}
			handler.sendEmptyMessage(1);
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}

	}

	/**
	 * Its background step only sleeps for zero time and returns null. The post step runs on the UI
	 * thread, notifies the adapter and calls onRefreshComplete.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			// Simulates a background job.
			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			adapter.notifyDataSetChanged();
			// Call onRefreshComplete when the list has been refreshed.
			mPullToRefreshListView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

}
