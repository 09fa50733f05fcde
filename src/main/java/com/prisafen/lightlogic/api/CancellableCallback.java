/*
 * Wraps a Retrofit JSON callback so that once cancel has been called, any later success or failure
 * is dropped instead of reaching handleResponse or handleError.
 */
package com.prisafen.lightlogic.api;

import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class CancellableCallback implements Callback<JsonElement> {

	private boolean cancelled = false;
	
	/**
	 * The force flag is ignored, and cancelling only sets the flag: the HTTP request itself keeps
	 * running.
	 */
	public void cancel(boolean force){
		cancelled = true;
	}

	@Override
	public void success(JsonElement body, Response response) {
		if(cancelled){
			return;
		}
		handleResponse(body, response);
	}

	@Override
	public void failure(RetrofitError retrofitError) {
		if(cancelled){
			return;
		}
		handleError(retrofitError);
	}

	protected abstract void handleResponse(JsonElement body, Response response);
	protected abstract void handleError(RetrofitError retrofitError);
}
