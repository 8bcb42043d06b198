/*
 * Shows a pull-to-refresh list of notices fetched from the server's notice endpoint, and opens a
 * detail screen for the tapped notice. Each fetch asks for the first page notices: 10 at first,
 * then 20, 30 and so on after each pull-up. The response replaces the whole list rather than
 * adding to it. The HTTP handler fills the shared list, notifies the adapter and sends message 1
 * to handler, as do the empty, error and offline paths. That message runs GetDataTask, which calls
 * onRefreshComplete on the UI thread to stop the pull indicator.
 */
package com.garvifen.ca.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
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

public class ShowNoticeActivity extends BaseActivity {

    private ImageButton back;
    private ListView listview;
    private SimpleAdapter adapter;
    private PullToRefreshListView mPullToRefreshListView;
    /**
     * Backing data for adapter. Each map holds notice_id, title and add_time strings, and the list
     * is rebuilt from scratch on each successful non-empty response.
     */
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    /**
     * Number of notices sent as num. It starts at 10 and grows in steps of 10 on each pull-up, so
     * it is also the size a full response would have.
     */
    int page = 10;
    /**
     * Size of the last non-empty notice array. Comparing it to page shows whether the server ran
     * out: with page 20, a reply of 17 notices means there are no more.
     */
    int length;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allActivity.add(this);
        setContentView(R.layout.notice);
        back = (ImageButton) this.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        initListView();
        // initListView must run first so that the adapter exists when the response arrives and
        // calls refreshListView.
        initManager();
    }

    private void initManager() {
        // With no network no request is made, but message 1 is still sent so that a pull which
        // called this method is still finished.
        if(Utils.getNetStatement(ShowNoticeActivity.this)){
            showProgress();
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            // The server gets a count, not an offset, so each pull-up downloads everything already
            // shown plus ten more.
            params.put("num", page+"");
            client.get(Utils.SERVER_URL + "index.php/Index/notice", params, new MyHttpHandler());
        }else{
            Toast.makeText(ShowNoticeActivity.this, "网络未连接", Toast.LENGTH_LONG).show();
            handler.sendEmptyMessage(1);
        }
    }
    
    private void refreshListView(){
        // The list is changed in place, so the adapter only needs to be told to redraw.
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds list to the notice_item layout, mapping the title and add_time keys to their text
     * views, then sets up both pull directions and item taps.
     */
    private void initListView() {
        //构建适配器
        adapter = new SimpleAdapter(this,
                list,//数据来源
                R.layout.notice_item,//notice_item的XML实现
                new String[] {"title","add_time"},  //对应map的Key
                new int[] {R.id.title,R.id.add_time});  //对应R的Id


        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        listview = mPullToRefreshListView.getRefreshableView();
        listview.setDividerHeight(20);
        listview.setAdapter(adapter);
        // BOTH lets a pull-down go back to the first 10 notices and a pull-up load 10 more.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if(refreshView.isHeaderShown()){
                     page=10;
                     initManager();
                }else if(length!=page){
                    Toast.makeText(getApplicationContext(), "没有新闻了！", 2000).show();
                    handler.sendEmptyMessage(1);
                }else{
                    page+=10;
                    initManager();
               }
            }

        });
        
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
               // The pull-to-refresh list puts its header row at position 0, so data row N sits at
               // list index N-1.
               Map<String, Object> map = list.get(position-1);
               String notice_id = map.get("notice_id").toString();
               String title = map.get("title").toString();
               String add_time = map.get("add_time").toString();
                
                Intent intent = new Intent(ShowNoticeActivity.this, NoticeItemActivity.class);
                intent.putExtra("notice_id", notice_id);
                intent.putExtra("title", title);
                intent.putExtra("add_time", add_time);
                ShowNoticeActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Runs the end of a refresh on the UI thread: onPostExecute redraws the adapter and then stops
     * the pull indicator.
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
    
    /**
     * The message content is ignored; every message starts a new GetDataTask to end the current
     * refresh.
     */
    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            new GetDataTask().execute();
        }
        
    };
    
    class MyHttpHandler extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
        }


        @Override
        public void onSuccess(String content) {
            if (null != content) {
                super.onSuccess(content);
                try {
                    System.out.println("-------------------------------------------------------"
                            + content);
                    String jsonString = null;
                    // Strips a leading byte order mark, which JSONObject would otherwise reject as
                    // invalid JSON.
                    if (content != null && content.startsWith("\ufeff")) {
                        jsonString = content.substring(1);
                    } else {
                        jsonString = content;
                    }
                    JSONObject obj = new JSONObject(jsonString);
                    // An empty string under notice means there is nothing to show. Otherwise the
                    // same key is read again as an array.
                    String str = obj.getString("notice");
                    if(!"".equals(str)){
                        // Clearing before the refill makes each response replace the list, which
                        // matches the growing num request.
                        list.clear();
                        JSONArray arr = obj.getJSONArray("notice");
                        length = arr.length();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject notice = arr.getJSONObject(i);
                            String notice_id = notice.getString("notice_id");
                            String title = notice.getString("title");
                            String add_time = notice.getString("add_time");
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("notice_id", notice_id);
                                map.put("title", title);
                                map.put("add_time",add_time);
                                list.add(map);
                        }
                        refreshListView();
                        // Stops the pull gesture only after the new data is in the adapter.
                        handler.sendEmptyMessage(1);
                    }else{
                        Toast.makeText(ShowNoticeActivity.this, "没有新闻!", 2000).show();
                        handler.sendEmptyMessage(1);
                    }
                    // Dismisses the progress shown by initManager on both branches; the catch
                    // below dismisses it too.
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
            Toast.makeText(ShowNoticeActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
            dismissProgress();
            // Only a pull-up asks for more than 10 notices; a failed one asks for the same again.
            if(page>10){
                page-=10;
            }
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }
    }
}
