/*
 * Hosts the main screen, where three tab buttons swap FragmentFirst, FragmentMall or
 * FragmentRanking into the fg_rightFragment container. The static Utils.currentTab ("left",
 * "center" or "right") records which tab is shown, so a tap on the current tab does nothing. The
 * ranking tab opens only when Utils.uid is not -1, a value LoginActivity sets after a successful
 * login; otherwise the tap starts LoginActivity. onCreate also initialises ShareSDK, sets the
 * window gravity, starts a short delay thread and asks UpdateManager to check for a newer version.
 */
package com.garvifen.ca.activity;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import cn.sharesdk.framework.ShareSDK;

import com.szy.update.UpdateManager;
import com.garvifen.ca.fragment.FragmentFirst;
import com.garvifen.ca.fragment.FragmentMall;
import com.garvifen.ca.fragment.FragmentRanking;
import com.garvifen.ca.utils.Utils;

@SuppressLint("NewApi")
public class HomeActivity extends BaseActivity {
	private ImageButton first;
	private ImageButton mall;
	private ImageButton ranking;

	private FragmentManager manager;
	private FragmentTransaction transation;
	private Fragment newFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before content is set, so it comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_main);
		allActivity.add(this);
		ShareSDK.initSDK(this);
		// Anchors the window's gravity to its bottom end corner.
		getWindow().setGravity(Gravity.END | Gravity.BOTTOM);
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		// 设置x,y坐标
		lp.x = 30; // 新位置X坐标
		lp.y = -500; // 新位置Y坐标

		first = (ImageButton) findViewById(R.id.first);
		mall = (ImageButton) findViewById(R.id.mall);
		ranking = (ImageButton) findViewById(R.id.ranking);

		onClickListener();
		thread.start();
		// Shows the first tab on start and resets currentTab to "left", since the static value may
		// still hold a tab from an earlier instance.
		initFragmentShow();
		UpdateManager updateManager = new UpdateManager(this);
		// 检查软件更新版本
		updateManager.initManager();
		
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	private void initFragmentShow() {
		Utils.currentTab = "left";
		manager = getFragmentManager();
		transation = manager.beginTransaction();
		newFragment = new FragmentFirst();
		// replace removes whatever fragment is in the container. Because of addToBackStack(null),
		// Back first pops this transaction and restores the previous fragment before it leaves the
		// activity.
		transation.replace(R.id.fg_rightFragment, newFragment);
		transation.addToBackStack(null);
		transation.setTransition(FragmentTransaction.TRANSIT_NONE);
		transation.commit();
	}

	private void onClickListener() {
		first.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The currentTab guard skips the transaction when this tab is already shown, so
				// repeated taps don't add duplicate back stack entries.
				if (!"left".equals(Utils.currentTab)) {
					mall.setBackgroundResource(R.drawable.tab1);
					ranking.setBackgroundResource(R.drawable.tab2);
					first.setBackgroundResource(R.drawable.tab0pressed);
					Utils.currentTab = "left";
					manager = getFragmentManager();
					transation = manager.beginTransaction();
					newFragment = new FragmentFirst();
					transation.replace(R.id.fg_rightFragment, newFragment);
					transation.addToBackStack(null);
					transation.setTransition(FragmentTransaction.TRANSIT_NONE);
					transation.commit();
				}

			}
		});

		mall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!"center".equals(Utils.currentTab)) {
					mall.setBackgroundResource(R.drawable.tab1pressed);
					ranking.setBackgroundResource(R.drawable.tab2);
					first.setBackgroundResource(R.drawable.tab0);
					Utils.currentTab = "center";
					manager = getFragmentManager();
					transation = manager.beginTransaction();
					newFragment = new FragmentMall();
					transation.replace(R.id.fg_rightFragment, newFragment);
					transation.addToBackStack(null);
					transation.setTransition(FragmentTransaction.TRANSIT_NONE);
					transation.commit();
				}
			}
		});
		ranking.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!"right".equals(Utils.currentTab)) {
					// A uid of -1 sends the user to login and leaves tab state and backgrounds
					// unchanged, so the ranking tab needs another tap after logging in.
					if (Utils.uid != -1) {
						mall.setBackgroundResource(R.drawable.tab1);
						ranking.setBackgroundResource(R.drawable.tab2pressed);
						first.setBackgroundResource(R.drawable.tab0);
						Utils.currentTab = "right";
						manager = getFragmentManager();
						transation = manager.beginTransaction();
						newFragment = new FragmentRanking();
						transation.replace(R.id.fg_rightFragment, newFragment);
						transation.addToBackStack(null);
						transation
								.setTransition(FragmentTransaction.TRANSIT_NONE);
						transation.commit();
					} else {
						startActivity(new Intent(getApplicationContext(),
								LoginActivity.class));
					}
				}
			}
		});
	}

	/**
	 * Sleeps 100 ms, then sends an empty Message to handler. The Thread object is created with the
	 * activity and started once from onCreate.
	 */
	private Thread thread = new Thread() {
		@Override
		public void run() {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Message msg = new Message();
			handler.sendMessage(msg);
		}
	};

	/**
	 * handleMessage only calls the Handler default, so the message from the thread causes no
	 * further work here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		ShareSDK.initSDK(this);
		super.onDestroy();
	}
}
