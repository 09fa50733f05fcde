/*
 * Forwards Retrofit success and failure for JSON responses to two abstract handlers; the Date each
 * handler returns is discarded here.
 */
package com.prisafen.lightlogic.api;

import com.google.gson.JsonElement;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class StampedCallback implements Callback<JsonElement>{

	@Override
	public void success(JsonElement s, Response response) {
		handleResponse(s, response);
	}

	@Override
	public void failure(RetrofitError retrofitError) {
		handleError(retrofitError);		
	}
	
	protected abstract Date handleResponse(JsonElement s, Response response);
	protected abstract Date handleError(RetrofitError retrofitError);
}
