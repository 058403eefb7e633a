/*
 * Callback contract through which HttpUtils reports each request's outcome, identified by the
 * caller's tag.
 */
package com.evlalio.httpmanager;

import org.json.JSONException;
import org.json.JSONObject;

public interface OnHttpListener {

	void onResponse(int tag, JSONObject json) throws JSONException;

	void onError(String error, int status, int tag);

	void onFailed(int tag, String errorCode);

}
