// The app's name for loopj android-async-http 1.4.3's AsyncHttpResponseHandler (a repackaging); adds nothing.
package com.anjoyo.net;

public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
