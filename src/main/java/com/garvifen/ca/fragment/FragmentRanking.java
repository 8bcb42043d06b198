/*
 * Shows a paged ranking list with the current user's own rank in a header row. Once the activity
 * exists, init binds a pull-to-refresh list to a SimpleAdapter over list, and myRank asks the
 * server for the top num entries for Utils.uid. MyHttpHandler parses the JSON reply: "current"
 * fills the three header views, and "rich" replaces the contents of list and sets length. Every
 * way a request can end sends a message to handler, which runs GetDataTask; its onPostExecute
 * refreshes the adapter and ends the pull-to-refresh animation on the UI thread.
 */
package com.garvifen.ca.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.AsyncHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garvifen.ca.activity.BaseActivity;
import com.garvifen.ca.activity.R;
import com.garvifen.ca.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class FragmentRanking extends Fragment {

	private Activity activity;
	private TextView tvRank;
	private TextView tvName;
	private TextView tvIntegral;
	private SimpleAdapter adapter;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView listview;
	/**
	 * Count of entries requested; starts at 10, grows by 10 on each load-more pull and goes back
	 * to 10 on a pull-down refresh.
	 */
	private int num = 10;
	private MyUser myuser;
	/**
	 * Row count of the last "rich" array; load-more compares it with num to decide whether the
	 * server may hold more entries.
	 */
	private int length;
	BaseActivity baseActivity;
	/**
	 * Backing data of adapter; each successful reply clears it and refills it, so a larger num
	 * fetches the whole list again rather than appending to it.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Any message, whatever its what value, starts GetDataTask; every sender here uses 1.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			new GetDataTask().execute();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_ranking, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();

		// These header views are found through the activity's view hierarchy, not through the
		// fragment's own view.
		tvRank = (TextView) activity.findViewById(R.id.tvRanking);
		tvName = (TextView) activity.findViewById(R.id.tvName);
		tvIntegral = (TextView) activity.findViewById(R.id.tvIntegral);

		// init must run before myRank, so that adapter and mPullToRefreshListView exist when the
		// reply handler and GetDataTask use them.
		init();

		myRank();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * 获取排名列表
	 */
	private void myRank() {

		// With no network a toast is shown and a pull under way is ended; the progress dialog is
		// never opened.
		if (Utils.getNetStatement(activity)) {
			// The host activity must be a BaseActivity; baseActivity is assigned only here, before
			// any request is sent, which is what lets the reply handler dismiss the progress
			// dialog.
			baseActivity = (BaseActivity) activity;
			baseActivity.showProgress();
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			// uid and num are sent as strings by concatenating them with an empty string.
			params.put("uid", Utils.uid + "");

			params.put("num", num + "");
			client.get(Utils.SERVER_URL + "index.php/Index/rich", params,
					new MyHttpHandler());
		} else {
			Toast.makeText(activity, "网络未连接", Toast.LENGTH_LONG).show();
			// Ends any pull under way even though no request was sent.
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * 初始化控件
	 */
	private void init() {

		// The adapter maps the keys "ranking", "name" and "integral" of each map, by position, to
		// the three TextViews of listview_item.
		adapter = new SimpleAdapter(activity, list,
				R.layout.listview_item, new String[] { "ranking", "name",
						"integral" }, new int[] { R.id.tvRanking,
						R.id.tvName, R.id.tvIntegral });
		mPullToRefreshListView = (PullToRefreshListView) activity
				.findViewById(R.id.pull_refresh_list);
		listview = mPullToRefreshListView.getRefreshableView();
		listview.setAdapter(adapter);
		// BOTH allows pulls from the top and from the bottom; onRefresh tells them apart with
		// isHeaderShown.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (refreshView.isHeaderShown()) {
							// 刷新
							num = 10;
							myRank();
						} else {
							// 加载更多
							if (length == num) {
								num = num + 10;
								myRank();
							} else {
								handler.sendEmptyMessage(1);
							}
						}
					}
				});
	}

	/**
	 * Does no real work in the background; it is there so that onPostExecute runs on the UI thread
	 * after a handler message.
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
			// Call onRefreshComplete when the list has been refreshed.
			mPullToRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * HTTP请求回调接口
	 */
	class MyHttpHandler extends AsyncHttpResponseHandler {
		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(String content) {
			// A null body returns without touching the list, the progress dialog or the refresh
			// state.
			if (content != null) {
				super.onSuccess(content);
				// The list is cleared before parsing, so a JSONException later leaves it empty or
				// partly filled, and the catch block still shows that through the handler.
				list.clear();
				JSONObject current;
				try {
					System.out
							.println("-------------------------------------------------------"
									+ content);
					// Drops a leading byte order mark (U+FEFF), which JSONObject would not parse.
					if (content != null && content.startsWith("\ufeff")) {
						content = content.substring(1);
					}
					// Expected shape: {"current":{user_name, integral, rank}, "rich":[{user_name,
					// rank, integral}, ...]}; any missing key throws JSONException.
					JSONObject root = new JSONObject(content);
					current = root.getJSONObject("current");
					String name = current.getString("user_name");
					String integral = current.getString("integral");
					String rank = current.getString("rank");
					myuser = new MyUser(rank, name, integral);
					tvRank.setText(myuser.getRank());
					tvName.setText(myuser.getName());
					tvIntegral.setText(myuser.getIntegral());

					JSONArray users = root.getJSONArray("rich");
					length = users.length();
					for (int i = 0; i < users.length(); i++) {
						JSONObject user = users.getJSONObject(i);
						String name1 = user.getString("user_name");
						String rank1 = user.getString("rank");
						String integral1 = user.getString("integral");
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("ranking", rank1);
						map.put("name", name1);
						map.put("integral", integral1);
						list.add(map);
					}
					adapter.notifyDataSetChanged();
					baseActivity.dismissProgress();
					// Ends the pull-to-refresh through GetDataTask after the list has been
					// refilled.
					handler.sendEmptyMessage(1);

				} catch (JSONException e) {
					e.printStackTrace();
					baseActivity.dismissProgress();
					handler.sendEmptyMessage(1);
				}
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			Toast.makeText(activity, "网络连接失败", Toast.LENGTH_LONG).show();
			baseActivity.dismissProgress();
			// A failed request also ends the pull, and the rows from the previous reply stay in
			// place.
			handler.sendEmptyMessage(1);
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}
	}

	/**
	 * 定义用户数据结构
	 */
	private class MyUser {
		private String rank;
		private String name;
		private String integral;

		public String getRank() {
			return rank;
		}

		public String getName() {
			return name;
		}

		public String getIntegral() {
			return integral;
		}

		/**
		 * The arguments come in the order rank, name, integral; onSuccess passes them in that
		 * order.
		 */
		public MyUser(String rank, String name, String integral) {
			super();
			this.rank = rank;
			this.name = name;
			this.integral = integral;
		}
	}
}
