// Stand-in for UnionPay's UPPayAssistEx: there is no payment plugin on this host and nothing is
// paid; startPay always answers -1 (plugin missing) and installing does nothing.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class UPPayAssistEx {
	/** Starts nothing; -1 means the payment plugin is missing. */
	public static int startPay(Activity activity, String spId, String sysProvider, String orderInfo, String mode) {
		return -1;
	}

	public static void installUPPayPlugin(Context context) {
		Log.w("UPPayAssistEx", "no UnionPay plugin to install on this host");
	}
}
