/*
 * Base for the app's activities. Each activity registers in a static list on creation and leaves
 * it when destroyed. Each also gets a cancelable loading dialog and shows an exit prompt on the
 * back key. The prompt's confirm button finishes every listed activity and ends the process.
 * Subclasses call showProgress before a request and dismissProgress when it ends; both do nothing
 * if the dialog is already in the wanted state.
 */
package com.garvifen.ca.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

public class BaseActivity extends Activity {

	/**
	 * Every activity adds itself on creation and is removed when destroyed; promptExit finishes
	 * all of them.
	 */
	public static ArrayList<Activity> allActivity = new ArrayList<Activity>();
	/**
	 * Created in onCreate; showProgress and dismissProgress check for null, so they do nothing if
	 * called before that.
	 */
	LoadingDialog loadingDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		allActivity.add(this);
		// 显示等待状态
		loadingDialog = new LoadingDialog(this, R.style.LoadingDialog);
		loadingDialog.setCancelable(true);
		log("onCreate");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// removeAll drops every occurrence, so an activity that was added more than once is
		// removed fully.
		allActivity.removeAll(Collections.singleton(this));
	}

	public void showProgress() {
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			try {
				loadingDialog.show();
			} catch (Exception e) {
			}
		}
	}

	public void dismissProgress() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			try {
				loadingDialog.dismiss();
			} catch (Exception e) {

			}
		}
	}

	public static Activity getActivityByName(String name) {
		for (Activity a : allActivity) {
			// indexOf > 0 matches only when name occurs after the first character of the fully
			// qualified class name, so passing the whole class name never matches; the first hit
			// in list order wins, and null means none.
			if (a.getClass().getName().indexOf(name) > 0) {
				return a;
			}
		}
		return null;
	}

	/**
	 * 返回键监听，提示退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			promptExit(this);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void promptExit(Context context) {
		// 创建退出对话框
		new AlertDialog.Builder(context).setIcon(R.drawable.menu_more)
				.setTitle(R.string.layout_title)
				.setMessage(R.string.layout_body)
				// "确定"按钮退出程序
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						for (Activity ac : allActivity) {
							if (ac != null) {
								ac.finish();
							}
						}
						System.exit(0);
					}
				})
				// "取消"按钮关闭对话框
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	protected String getLatestImage() {
		String latestImage = null;
		String[] items = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA };
		// Sorting by _ID descending puts the image with the highest id first; column 1 is DATA.
		// The method returns null when the cursor is null or has no rows.
		Cursor cursor = this.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				items, null, null, MediaStore.Images.Media._ID + " desc");
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				latestImage = cursor.getString(1);
			}
		}

		return latestImage;
	}

	public void showToast(String msg) {
		if (msg == null)
			return;
		log(msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	public void showTestToast(String msg) {
		if (msg == null)
			return;
		log(msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	public void showLongTestToast(String msg) {
		if (msg == null)
			return;
		log(msg);
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	protected void log(String msg) {
		Log.v(getClass().getName(), msg);
	}
}
