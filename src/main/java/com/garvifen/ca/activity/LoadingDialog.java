/*
 * A dialog whose only content is the loading layout, styled by the theme passed to its
 * constructor.
 */
package com.garvifen.ca.activity;

import android.app.Dialog;
import android.content.Context;

/**
 * 等待对话框（转动的进度条和"加载中..."）
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_loading);
	}
}
