/*
 * Holds app-wide mutable state as public static fields that any screen reads and writes: the
 * server addresses, the logged-in user's id, bind flag, invite code and phone number, and the
 * current tab. It also provides helpers for MD5 hex strings, a connectivity check and a blocking
 * JPEG upload.
 */
package com.garvifen.ca.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 全局设置与工具方法
 */
public class Utils {
	/** 服务器地址，以"/"结尾，调用处追加 "index.php/..." */
	public static String SERVER_URL = "http://localhost/";
	/** 短信网关地址 */
	public static String SMS_URL = "http://www.lcqxt.com/sms.aspx?action=send";
	/** 登录用户id，-1 表示未登录 */
	public static int uid = -1;
	/** "1" 表示已绑定银行卡 */
	public static String bind = "";
	/** 邀请码 */
	public static String salt = "";
	public static String mobile = "";
	/** 当前选中的标签："left"、"center"、"right" */
	public static String currentTab = "left";

	/** 小写十六进制的 MD5 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns the signed byte into 0-255, so %02x gives exactly two
				// hex digits. For example, byte -1 becomes ff rather than ffffffff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure is rethrown unchecked, so callers never handle a checked exception.
			throw new RuntimeException(e);
		}
	}

	/** 网络是否已连接 */
	public static boolean getNetStatement(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as offline.
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 上传图片（在工作线程调用）。图片以 JPEG 作为请求体发送，回复交给 handler；
	 * 网络失败时 handler 收到 null。
	 */
	public static void uploadRentImg(Bitmap bitmap, ResponseHandler<?> handler,
			Context context) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The image is compressed to JPEG at quality 80 and held fully in memory before sending.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		// The uid goes into the query string, so a logged-out upload sends -1.
		HttpPost post = new HttpPost(SERVER_URL + "index.php/Index/upload?uid="
				+ uid);
		ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
		entity.setContentType("image/jpeg");
		post.setEntity(entity);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			client.execute(post, handler);
		} catch (IOException e) {
			Log.e("Utils", "上传图片失败", e);
			try {
				// Only an IOException reaches this point. The handler gets null so it can treat
				// the call as failed, and anything it throws is only logged.
				handler.handleResponse(null);
			} catch (Exception e1) {
				Log.e("Utils", "上传图片失败", e1);
			}
		} finally {
			// Each call builds a new client, so that client is shut down on every path.
			client.getConnectionManager().shutdown();
		}
	}
}
