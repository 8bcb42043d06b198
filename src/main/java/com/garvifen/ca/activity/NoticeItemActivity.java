/*
 * Shows one notice. The title and time come from intent extras, and the body is loaded into a
 * WebView from a server URL built from notice_id. With no extras the fields keep their empty
 * defaults. A missing key returns null, which the concatenation writes into the URL as "null".
 * JavaScript is enabled for the loaded page, and the back button finishes the activity.
 */
package com.garvifen.ca.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvifen.ca.utils.Utils;

// ////////////////////////////////////////////////////////////////////////////
//
// 说明
// 公告
//
//
// ////////////////////////////////////////////////////////////////////////////

public class NoticeItemActivity extends BaseActivity {

   
    private WebView webView;
    private String notice_id = "";
    private String title = "";
    private String add_time = "";

    private TextView tvTitle; // 标题
    private TextView tvadd_time; // 时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_id_item);

        tvTitle = (TextView) findViewById(R.id.title); // 标题
        tvadd_time = (TextView) findViewById(R.id.add_time); // 时间
    
        webView = (WebView) findViewById(R.id.webView);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            notice_id = bundle.getString("notice_id");
            title = bundle.getString("title");
            add_time = bundle.getString("add_time");

            tvTitle.setText(title);
            tvadd_time.setText(add_time);
        }

        webView.loadUrl(Utils.SERVER_URL + "index.php/Index/context/notice_id/" + notice_id);
        // A WebViewClient keeps link taps inside this WebView instead of handing them to an
        // outside browser.
        webView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        ImageButton back=(ImageButton)findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

    }
}
