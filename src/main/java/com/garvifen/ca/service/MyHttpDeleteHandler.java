/*
 * Response handler for a server reply whose JSON body carries "msg" and "flag". On success it
 * prints the body, drops a leading byte order mark, parses it and reads both keys as strings. If
 * the body is not JSON or lacks either key, it prints the stack trace. Failure is passed only to
 * the superclass.
 */
package com.garvifen.ca.service;

import com.anjoyo.net.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

class MyHttpDeleteHandler extends AsyncHttpResponseHandler {
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onSuccess(String content) {
		// A null body is ignored, including the superclass callback.
		if (content != null) {
			super.onSuccess(content);
			try {
				System.out
						.println("-------------------------------------------------------"
								+ content);
				if (content != null && content.startsWith("\ufeff")) {
					content = content.substring(1);
				}
				JSONObject root = new JSONObject(content);
				root.getString("msg");
				root.getString("flag");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);
	}

	@Override
	public void onFinish() {
		super.onFinish();
	}
}
