/*
 * Checks the server for a newer app build and offers to install it. initManager requests the
 * version route when online. The reply handler compares the returned number with the installed
 * versionCode and, if it is higher and a url is given, shows a prompt. Accepting opens a progress
 * dialog and starts a download thread; that thread writes the file to app storage and posts
 * progress, finish or failure to a main-looper handler, which updates the bar, dismisses the
 * dialog and launches the installer. apkUrl, apkFile, mProgress and cancelUpdate are shared
 * between the UI thread and the download thread.
 */
package com.szy.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.AsyncHttpResponseHandler;
import com.garvifen.ca.activity.R;
import com.garvifen.ca.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 软件更新：检查版本，提示，下载并安装
 */
@SuppressLint("HandlerLeak")
public class UpdateManager {
	/**
	 * Message codes for mHandler. Only DOWNLOAD carries data: the percent, in arg1.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int DOWNLOAD_FAILED = 3;

	private Context mContext;
	/** 新版本下载地址 */
	private String apkUrl;
	private File apkFile;
	/** 取消下载 */
	private volatile boolean cancelUpdate = false;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;

	/**
	 * The handler is bound to the main looper, so messages posted from the download thread touch
	 * views on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				if (mProgress != null)
					mProgress.setProgress(msg.arg1);
				break;
			case DOWNLOAD_FINISH:
				// mDownloadDialog is assigned before the thread starts, so FINISH and FAILED only
				// arrive once it exists.
				mDownloadDialog.dismiss();
				installApk();
				break;
			case DOWNLOAD_FAILED:
				mDownloadDialog.dismiss();
				Toast.makeText(mContext, R.string.download_faield,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/** 检查软件更新 */
	public void initManager() {
		// When offline, nothing is requested and no prompt appears.
		if (Utils.getNetStatement(mContext)) {
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(Utils.SERVER_URL + "index.php/Index/version",
					new VersionHttpHandler());
		}
	}

	/** 服务器版本的回调，只有版本更新时才提示 */
	class VersionHttpHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(String content) {
			// A null reply is ignored before the base class sees it.
			if (content == null)
				return;
			super.onSuccess(content);
			// A leading byte-order mark would make the JSON parser reject the text, so it is
			// stripped first.
			if (content.startsWith("\uFEFF")) {
				content = content.substring(1);
			}
			try {
				JSONObject obj = new JSONObject(content);
				// The version arrives as a string and is trimmed before parsing. A non-number
				// lands in the catch, and no prompt is shown.
				int version = Integer.parseInt(obj.getString("version").trim());
				apkUrl = obj.getString("url");
				// For example, server 5 against installed 4 with a non-empty url prompts; equal
				// versions or an empty url do not.
				if (version > getVersionCode() && apkUrl.length() > 0) {
					showNoticeDialog();
				}
			} catch (Exception e) {
				Log.e("UpdateManager", "版本信息错误", e);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// If the package lookup fails, the installed version counts as 0, so any positive
			// server version prompts.
			return 0;
		}
	}

	/** 更新提示 */
	private void showNoticeDialog() {
		// No prompt is attached to an activity that is already finishing.
		if (mContext instanceof Activity && ((Activity) mContext).isFinishing())
			return;
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.soft_update_title)
				.setMessage(R.string.soft_update_info)
				.setPositiveButton(R.string.soft_update_updatebtn,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								showDownloadDialog();
							}
						})
				.setNegativeButton(R.string.soft_update_later,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/** 下载进度对话框 */
	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(
				R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.soft_updating)
				.setView(v)
				.setNegativeButton(R.string.soft_update_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// This only sets the flag. The loop stops at its next check, and
								// the partial file is then deleted.
								cancelUpdate = true;
							}
						}).create();
		mDownloadDialog.show();
		// The flag is reset before the thread starts, so a cancel from an earlier download does
		// not stop this one.
		cancelUpdate = false;
		new DownloadApkThread().start();
	}

	/** 下载安装包 */
	private class DownloadApkThread extends Thread {
		@Override
		public void run() {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl)
						.openConnection();
				// Any status other than 200 becomes an exception and follows the failure path.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode());
				}
				// The length is -1 or 0 when the server does not send it; progress then stays at
				// 0.
				int length = conn.getContentLength();
				// Falls back to the internal cache directory when external app storage is
				// unavailable.
				File dir = mContext.getExternalFilesDir(null);
				if (dir == null)
					dir = mContext.getCacheDir();
				dir.mkdirs();
				// The file is named after the URL's last path segment, or update.apk if there is
				// none.
				String name = Uri.parse(apkUrl).getLastPathSegment();
				apkFile = new File(dir, name == null || name.length() == 0
						? "update.apk" : name);
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(apkFile);
				byte[] buf = new byte[4096];
				int count = 0, last = -1;
				boolean done = false;
				try {
					while (!cancelUpdate) {
						int n = is.read(buf);
						if (n < 0) {
							done = true;
							break;
						}
						fos.write(buf, 0, n);
						count += n;
						// The long arithmetic keeps count*100 from overflowing past about 21 MB.
						// For example, 512000 of 2048000 bytes gives 25.
						int progress = length > 0 ? (int) (count * 100L / length) : 0;
						// A message is posted only when the percent changes, rather than once per
						// 4 KB read.
						if (progress != last) {
							last = progress;
							mHandler.obtainMessage(DOWNLOAD, progress, 0).sendToTarget();
						}
					}
				} finally {
					// The streams and connection are closed even when a read or write throws.
					fos.close();
					is.close();
					conn.disconnect();
				}
				// done is true only when the end of the stream was reached. A cancel leaves it
				// false, so the partial file is deleted.
				if (done) {
					mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
				} else {
					apkFile.delete();
				}
			} catch (Exception e) {
				Log.e("UpdateManager", "下载失败", e);
				// A failure after a cancel is only logged, with no toast.
				if (!cancelUpdate)
					mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
			}
		}
	}

	/** 安装下载的APK */
	private void installApk() {
		// Nothing happens if no file was downloaded or the file is gone.
		if (apkFile == null || !apkFile.exists())
			return;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		// NEW_TASK lets the start work even when mContext is not an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
