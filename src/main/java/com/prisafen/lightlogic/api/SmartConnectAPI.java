/*
 * Declares the Retrofit endpoints, relative to the api base URL from ApiManager, each answering
 * asynchronously through the callback passed as its last parameter. Commands that change device
 * state take a StampedCallback and reads take a TimedCallback. The image upload reports the new
 * image id as a Number, and notification polling takes a CancellableCallback.
 */
package com.prisafen.lightlogic.api;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.TypedByteArray;

public interface SmartConnectAPI {

    @PUT("/gateway/commands/awake/{id}")
    public void wakeGateway(@Body String body, @Path("id") int gatewayId, StampedCallback cb);

    /**
     * The body is not used, and callers pass an empty string. action is "turnon" or "turnoff", and
     * duration is sent as given.
     */
    @PUT("/scenes/{id}/Force")
    public void setOn(@Body String ignore, @Path("id") int loadId, @Query("duration") int duration, @Query("action") String action, StampedCallback cb);
    @PUT("/scenes/ForceByLocation/{id}")
    public void setAllOn(@Body String ignore, @Path("id") int siteId, @Query("duration") int duration, @Query("action") String action, StampedCallback cb);

    @GET("/Users?detailed=True")
    public void getAccounts(TimedCallback cb);

    @GET("/Accounts/{id}?detailed=True")
    public void getLocations(@Path("id") int accountId, TimedCallback cb);

    @GET("/Locations/{id}?detailed=True")
    public void getScenes(@Path("id") int locationId, TimedCallback cb);

    @GET("/scenes/status/byLocation/{id}")
    public void getStatus(@Path("id") int locationId, TimedCallback cb);

    @GET("/scenes/images/{id}")
    public void getImage(@Path("id") int imageId, TimedCallback cb);
    @POST("/scenes/{id}/images?type=png")
    public void setImage(@Body TypedByteArray image, @Path("id") int sceneId, Callback<Number> cb);

    /**
     * options carries the poll window, server timeout and paging values built in
     * WebServiceHelper.checkNotifications.
     */
    @GET("/notifications/byAccount/{id}")
    public void checkNotifications(@Path("id") int accountId, @QueryMap Map<String, String> options, CancellableCallback cb);

}
