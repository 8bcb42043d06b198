// The app's name for loopj android-async-http 1.4.3's AsyncHttpClient (a repackaging); adds nothing.
package com.anjoyo.net;

public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}
