/*
 * Helpers for camera photos: a time-stamped file name, a camera directory on external storage, and
 * decoding an image shrunk to fit the screen.
 */
package com.garvifen.ca.activity.comm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 拍照用的文件名、目录和缩放
 */
public class InfoHelper {

	/** 以当前时间生成的文件名 */
	public static String getFileName() {
		// Names have millisecond precision, so two names made within the same millisecond are
		// equal.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA)
				.format(new Date());
	}

	/** 拍照图片目录，不存在时创建，以"/"结尾 */
	public static String getCamerPath() {
		File dir = new File(Environment.getExternalStorageDirectory(),
				"ca/camera");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + "/";
	}

	/** 按屏幕大小缩小读取图片 */
	public static Bitmap getScaleBitmap(Context context, String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the image's width and height, without allocating any pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The screen size is clamped to at least 1, so the loop always compares against a positive
		// size.
		int width = Math.max(dm.widthPixels, 1);
		int height = Math.max(dm.heightPixels, 1);
		int sample = 1;
		// The sample factor doubles until both sides fit the screen. For example, a 4000x3000
		// photo on a 1080x1920 screen tries 1 (4000 > 1080), then 2 (2000 > 1080), then 4 (1000
		// and 750 both fit), so it is decoded at a quarter size.
		while (opts.outWidth / sample > width
				|| opts.outHeight / sample > height) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
