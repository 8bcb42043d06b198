// The app's name for loopj android-async-http 1.4.3's RequestParams (a repackaging); adds nothing.
package com.anjoyo.net;

public class RequestParams extends com.loopj.android.http.RequestParams {
}
