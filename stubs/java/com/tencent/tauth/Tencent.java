// Stand-in for the QQ SDK's Tencent: this host has no QQ client, so no chat can be opened.
package com.tencent.tauth;

import android.app.Activity;

public class Tencent {
	/** Opens no chat and answers -1 (no QQ client here); the callers show a non-zero code. */
	public static int startWPAConversation(Activity activity, String qq, String extra) {
		return -1;
	}
}
