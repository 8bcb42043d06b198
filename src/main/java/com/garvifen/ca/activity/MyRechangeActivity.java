/*
 * Lists the user's recharge records in a pull-to-refresh list backed by a SimpleAdapter over list.
 * page is the row count sent as "num". A pull-down resets it to 10, and a pull-up raises it by 10
 * only when the last reply filled the request. Each non-empty reply clears list and refills it, so
 * a pull-up fetches every row up to the new count again instead of appending. Every outcome,
 * whether success, empty, server error, parse error, offline or failure, sends a message to
 * handler. handler then runs GetDataTask, which refreshes the adapter and ends the refresh
 * indicator.
 */
package com.garvifen.ca.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.AsyncHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garvifen.ca.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRechangeActivity extends BaseActivity {
	private PullToRefreshListView mPullToRefreshListView;
	private ListView listview;
	private ImageButton back;
	private SimpleAdapter adapter;
	/**
	 * Shared with the adapter; each map's keys must match the from-array in initListView or that
	 * column stays blank.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Row count of the last non-empty reply; compared with page to tell whether more rows may
	 * exist.
	 */
	int length;
	int page = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		allActivity.add(this);
		setContentView(R.layout.myrechangesrecord);
		initListView();
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initManager();

	}

	/**
	 * Sends a GET with uid and num=page. When offline it still posts to handler so the refresh
	 * indicator stops.
	 */
	private void initManager() {
		if (Utils.getNetStatement(this)) {
			showProgress();
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", Utils.uid + "");
			params.put("num", page + "");
			client.get(Utils.SERVER_URL + "index.php/Deal/myRechange", params, new MyHttpHandler());
		} else {
			Toast.makeText(this, "网络未连接", Toast.LENGTH_LONG).show();
			handler.sendEmptyMessage(1);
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
					// An absent or null flag means success; otherwise the server's msg is shown.
					if (obj.isNull("flag")) {
						// Read as a string first so an empty string can be told apart from a
						// record array before getJSONArray is called.
						String str  =obj.getString("myRechange");
						if (!"".equals(str)) {
							// Cleared only when records arrive, so an empty reply leaves the
							// earlier rows on screen.
							list.clear();
							JSONArray arr = obj.getJSONArray("myRechange");
							length = arr.length();
							for (int i = 0; i < arr.length(); i++) {
								JSONObject record = arr.getJSONObject(i);
								String order_num = record.getString("order_num");
								String user_name = record.getString("user_name");
								String money = record.getString("money");
								String account = record.getString("account");
								String state = record.getString("status");

								// "status": "1", //状态
								if (state != null && state.equals("1")) {
									state = "交易成功";
								} else {
									state = "交易失败";
								}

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
							Toast.makeText(MyRechangeActivity.this, "没有充值记录!", 2000).show();
							handler.sendEmptyMessage(1);
						}
					} else {
						Toast.makeText(getApplicationContext(), obj.getString("msg"), 2000).show();
						handler.sendEmptyMessage(1);
					}
					// The progress is dismissed after the toast or list update on both the success
					// and server-error paths.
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

			Toast.makeText(MyRechangeActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
			dismissProgress();
			// Only a pull-up asks for more than 10 rows; a failed one asks for the same rows again.
			if (page > 10)
				page = page - 10;
			handler.sendEmptyMessage(1);
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}
	}

	/**
	 * Runs GetDataTask for every message, whatever its what value.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			new GetDataTask().execute();
		}
	};

	private void refreshListView() {
		adapter.notifyDataSetChanged();
	}

	private void initListView() {
		adapter = new SimpleAdapter(this, list, R.layout.myrechangesrecord_item, new String[] { "order_num", "user_name", "money", "account", "state", "add_time" }, new int[] { R.id.order_num, R.id.user_name, R.id.money, R.id.account, R.id.state, R.id.add_time });
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		listview = mPullToRefreshListView.getRefreshableView();
		listview.setDividerHeight(20);
		listview.setAdapter(adapter);
		// BOTH enables pull-down from the top and pull-up from the bottom.
		mPullToRefreshListView.setMode(Mode.BOTH);
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A visible header means a pull-down, which reloads the first 10 rows.
				if (refreshView.isHeaderShown()) {
					page = 10;
					initManager();
				} else {
					// Example: with page 10, a reply of 7 rows gives length 7, so the "no more
					// records" toast is shown; a reply of 10 raises page to 20 and requests
					// num=20.
					if (length != page) {
						Toast.makeText(getApplicationContext(), "没有充值记录了！", 2000).show();
						handler.sendEmptyMessage(1);
					} else {
						page = page + 10;
						initManager();
					}
				}
			}
		});
	}

	/**
	 * doInBackground does nothing. onPostExecute then runs on the main thread in a later step,
	 * where it notifies the adapter and calls onRefreshComplete.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			adapter.notifyDataSetChanged();
			mPullToRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
}
