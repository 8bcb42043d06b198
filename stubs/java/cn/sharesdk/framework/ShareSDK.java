// Stand-in for ShareSDK's framework entry: sharing goes through Android's own share sheet
// (OnekeyShare), so there is no service to set up.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	private static Context appContext;

	/** Records the application context; nothing else to do. */
	public static void initSDK(Context context) {
		Context app = context.getApplicationContext();
		appContext = app != null ? app : context;
	}
}
