/*
 * Passes the JSON body or the error of read requests to abstract handlers, and ignores the Date
 * those handlers return.
 */
package com.prisafen.lightlogic.api;

import com.google.gson.JsonElement;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class TimedCallback implements Callback<JsonElement>{

	@Override
	public void success(JsonElement body, Response response) {
		handleResponse(body, response);
	}

	@Override
	public void failure(RetrofitError retrofitError) {
		handleError(retrofitError);		
	}
	
	protected abstract Date handleResponse(JsonElement body, Response response);
	protected abstract Date handleError(RetrofitError retrofitError);
}
