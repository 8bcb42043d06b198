/*
 * Shows the shop as a web page inside a fragment, using a WebView that runs JavaScript and loads
 * the shop route under the configured server address.
 */
package com.garvifen.ca.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvifen.ca.activity.R;
import com.garvifen.ca.utils.Utils;

/**
 * 商城页面
 */
@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class FragmentMall extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mall, container, false);
		WebView webView = (WebView) view.findViewById(R.id.webView);
		// 页面内的链接在本 WebView 中打开
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// The URL is built when the view is created. A later change to Utils.SERVER_URL only
		// affects views created after it.
		webView.loadUrl(Utils.SERVER_URL + "index.php/Index/mall");
		return view;
	}
}
