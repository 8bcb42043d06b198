// Stand-in for ShareSDK's utils.R: only its cache folder lookup, which the app uses to write the
// image it shares.
package cn.sharesdk.framework.utils;

import android.content.Context;

import java.io.File;

public class R {
	/** A created folder under the app's cache: "<cache>/share/" or "<cache>/share/<category>/". */
	public static String getCachePath(Context context, String category) {
		File dir = new File(context.getCacheDir(), category == null ? "share" : "share/" + category);
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}
}
