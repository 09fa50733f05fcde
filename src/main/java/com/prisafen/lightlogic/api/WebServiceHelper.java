/*
 * Wraps each SmartConnectAPI call in an asynchronous method that parses the JSON reply and stores
 * the result in model objects, AppPrefs or caches. It then reports to a CompletionCallback,
 * AccountsCallback or ResultCallback. A successful accounts request stores an id-and-token string
 * both in AppPrefs and in ApiManager, so later calls carry it and restoreSession can reuse it on a
 * later start. Failures go through reportError, which turns the error kind and HTTP status into
 * logout and retry flags. Notification polling chains one long request after another until
 * cancelled.
 */
package com.prisafen.lightlogic.api;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.prisafen.lightlogic.AppDelegate;
import com.prisafen.lightlogic.cache.AppPrefs;
import com.prisafen.lightlogic.cache.ContentCache;
import com.prisafen.lightlogic.cache.SceneImageHelper;
import com.prisafen.lightlogic.model.Load;
import com.prisafen.lightlogic.model.Project;
import com.prisafen.lightlogic.model.Site;
import com.prisafen.lightlogic.json.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class WebServiceHelper{

    /**
     * Because it extends ResultCallback, one object gets onComplete on success and
     * onResult(logout, retry) on failure.
     */
    public interface CompletionCallback extends ResultCallback{
        void onComplete();
    }

    public interface ResultCallback{
        void onResult(boolean logout, boolean retry);
    }

    public interface AccountsCallback extends ResultCallback{
        void onAccounts(List<Project> accounts);
    }

    private static WebServiceHelper instance;

    private WebServiceHelper(){

    }

    public static WebServiceHelper getInstance(){
        if(instance == null){
            instance = new WebServiceHelper();
        }
        return instance;
    }

    /**
     * Returns whether a saved token existed; it only restores the header and does not ask the
     * server whether the token is still valid.
     */
    public boolean restoreSession(){
        String auth = AppPrefs.getToken();
        if(auth != null){
            ApiManager.setAuthToken(auth);
            return true;
        }
        return false;
    }

    /**
     * Clears only the stored token, the header token and the saved account; the user name and
     * cached content are left as they are.
     */
    public void logout(){
        AppPrefs.setToken(null);
        ApiManager.setAuthToken(null);
        AppPrefs.setAccount(null);
    }
    private void reportError(String name, RetrofitError retrofitError, ResultCallback callback) {
        // Stays zero when the error carried no HTTP response, as with a network failure.
        int resultCode = 0;
        if(retrofitError.getResponse() != null) {
            resultCode = retrofitError.getResponse().getStatus();
        }
        Log.e("WebServiceHelper", name + ": " + Integer.toString(resultCode) + " " + retrofitError);
        boolean retry = true, logout = false;
        // Network errors keep retry true and logout false. A 401 gives retry false and logout true
        // and clears the token; any other status, for example 500, gives retry false and logout
        // false.
        if(retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)){
        }
        else if(resultCode == 401) {
            retry = false;
            logout = true;
            AppPrefs.setToken(null);
            ApiManager.setAuthToken(null);
        }
        else{
            retry = false;
        }
        // callback may be null, as in notification polling, where the error is only logged.
        if(callback != null){
            callback.onResult(logout, retry);
        }
    }

    public void fetchStatus(final Site site, final CompletionCallback callback){
        // Captured when the request is made and returned from both handlers, though TimedCallback
        // discards it.
        final Date now = new Date();

        ApiManager.getApi().getStatus(site.recordId, new TimedCallback(){
            @Override
            public Date handleResponse(JsonElement body, Response response) {

                // The Gson body is serialized and parsed again as an org.json array for
                // Load.applySceneStates.
                JSONArray json = JsonUtils.parseArray(body.toString());
                Load.applySceneStates(site, json);

                if(callback != null){
                    callback.onComplete();
                }
                return now;
            }

            @Override
            public Date handleError(RetrofitError retrofitError) {
                reportError("Failed To Get Status", retrofitError, callback);
                return now;
            }
        });
    }

    /**
     * Calls wakeGateway once per entry in site.loadIds and answers the caller once, after every
     * call has replied. A null or empty list completes at once.
     */
    public void wakeGateways(Site site, final CompletionCallback callback){
        final List<Integer> loadIds = site.loadIds;
        if(loadIds == null || loadIds.size() == 0){
            if(callback != null){
                callback.onComplete();
            }
            return;
        }
        // A one-element array lets the anonymous callbacks share a mutable counter.
        final int[] completed = new int[]{0};
        for(int loadId : loadIds){
            wakeGateway(loadId, new CompletionCallback(){
                @Override
                public void onComplete() {
                    completed[0]++;
                    // Successes and failures both count toward the total. For example, with three
                    // ids, two successes and one failure, the caller hears exactly once, from the
                    // third reply: onComplete if that reply succeeded, otherwise onResult with its
                    // flags. Flags from earlier failures are lost.
                    if(completed[0] == loadIds.size() && callback != null){
                        callback.onComplete();
                    }
                }

                @Override
                public void onResult(boolean logout, boolean retry) {
                    completed[0]++;
                    if(completed[0] == loadIds.size() && callback != null){
                        callback.onResult(logout, retry);
                    }
                }
            });
        }
    }

    public void login(String email, String password, final AccountsCallback callback){
        if(email != null && password != null){
            // The raw credentials become the Authorization token for the accounts request. A
            // successful reply replaces them with the id-and-token string. If either value is
            // null, whatever token is already set is used.
            String auth = "password=" + password + "&email=" + email;
            ApiManager.setAuthToken(auth);
        }
        // Passing true for login makes fetchAccounts skip the saved account selection.
        fetchAccounts(null, true, callback);
    }

    public void loadAccounts(AccountsCallback callback){
        fetchAccounts(null, false, callback);
    }

    /**
     * A non-null accounts list is handed to Project.parseProjects and also turns off the automatic
     * location fetch below.
     */
    public void fetchAccounts(final List<Project> accounts, final boolean login, final AccountsCallback callback){
        final Date now = new Date();
        ApiManager.getApi().getAccounts(new TimedCallback(){

            @Override
            public Date handleResponse(JsonElement body, Response response) {
                JSONObject obj = JsonUtils.parseObject(body.toString());

                // For example, Id 7 and Token abc give "id=7&token=abc", which is saved and used
                // for every later request.
                String auth = "id=" + JsonUtils.getString(obj, "Id") + "&token=" + JsonUtils.getString(obj, "Token");
                AppPrefs.setToken(auth);
                ApiManager.setAuthToken(auth);

                JSONArray admin = JsonUtils.getJsonArray(obj, "AccountsAdministered");
                JSONArray rep = JsonUtils.getJsonArray(obj, "AccountsRepresenting");
                // Administered and represented accounts are merged with the administered ones
                // first. When only one array is present it is used alone, and when both are
                // missing null goes on to parseProjects.
                if(admin != null && rep != null){
                    admin = JsonUtils.concatArrays(new JSONArray[]{admin, rep});
                }
                else if(admin == null){
                    admin = rep;
                }
                final List<Project> projects = Project.parseProjects(accounts, admin);
                ContentCache.getInstance().accounts = projects;

                Project selected = null;
                // A fresh login ignores the saved selection, but a lone project is selected
                // automatically either way.
                if(!login){
                    selected = AppPrefs.getAccount(projects);
                }
                if(selected == null && projects.size() == 1){
                    selected = projects.get(0);
                }
                // Locations of the selected project are fetched before the caller hears back. The
                // caller gets onAccounts whether that fetch succeeds or fails, so a location
                // failure is only logged and passed through reportError.
                if(accounts == null && selected != null){
                    fetchLocations(selected, new CompletionCallback(){
                        @Override
                        public void onComplete() {
                            if(callback != null){
                                callback.onAccounts(projects);
                            }
                        }

                        @Override
                        public void onResult(boolean logout, boolean retry) {
                            if(callback != null){
                                callback.onAccounts(projects);
                            }
                        }
                    });
                }
                else{
                    if(callback != null){
                        callback.onAccounts(projects);
                    }
                }
                return now;
            }

            @Override
            public Date handleError(RetrofitError retrofitError) {
                // Every failure here is reported under the login name, including plain account
                // reloads, and a 401 clears the token.
                reportError("Failed To Login", retrofitError, callback);
                return now;
            }
        });
    }

    public void fetchLocations(final Project account, final CompletionCallback callback){
        final Date now = new Date();
        ApiManager.getApi().getLocations(account.recordId, new TimedCallback(){

            @Override
            public Date handleResponse(JsonElement body, Response response) {

                JSONObject obj = JsonUtils.parseObject(body.toString());
                // A body that does not parse to an object skips parsing but still completes.
                if(obj != null){
                    JSONArray locationsJson = JsonUtils.getJsonArray(obj, "Locations");
                    Site.parseSites(account, locationsJson);
                }

                if(callback != null){
                    callback.onComplete();
                }

                return now;
            }

            @Override
            public Date handleError(RetrofitError retrofitError) {
                reportError("Failed To Get Locations", retrofitError, callback);
                return now;
            }
        });
    }

    public void fetchScenes(final Site site, final CompletionCallback callback){
        final Date now = new Date();
        ApiManager.getApi().getScenes(site.recordId, new TimedCallback(){

            @Override
            public Date handleResponse(JsonElement body, Response response) {

                JSONObject obj = JsonUtils.parseObject(body.toString());
                // ConnectedDevices fill the site's load ids and DeviceGroups become loads; a body
                // that does not parse to an object is skipped but still completes.
                if(obj != null){
                    JSONArray devices = JsonUtils.getJsonArray(obj, "ConnectedDevices");
                    site.readLoadIds(devices);
                    JSONArray groupsJson = JsonUtils.getJsonArray(obj, "DeviceGroups");
                    Load.parseLoads(site, groupsJson);
                }

                if(callback != null){
                    callback.onComplete();
                }

                return now;
            }

            @Override
            public Date handleError(RetrofitError retrofitError) {
                reportError("Failed To Get Scenes", retrofitError, callback);
                return now;
            }
        });
    }

    public void fetchImage(final Load load, final CompletionCallback callback){
        final Date now = new Date();
        ApiManager.getApi().getImage(load.imageId, new TimedCallback(){

            @Override
            public Date handleResponse(JsonElement body, Response response) {

                try {
                    // WhenLastUpdated carries no zone, so it is read as GMT.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                    JSONObject obj = JsonUtils.parseObject(body.toString());
                    String lastUpdated = JsonUtils.getString(obj, "WhenLastUpdated");
                    // An image is saved only when the timestamp is present, Value is present and
                    // the bytes decode to a bitmap; otherwise nothing is stored.
                    if (lastUpdated != null) {
                        Date updatedAt = sdf.parse(lastUpdated);
                        String encoded = JsonUtils.getString(obj, "Value");
                        if(encoded != null){
                            byte[] imageData = Base64.decode(encoded, Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                            if (bitmap != null) {
                                SceneImageHelper.getInstance().saveImageWithExpiry(bitmap, updatedAt, load);
                            }
                        }
                    }
                }
                catch (OutOfMemoryError err) {
                    err.printStackTrace();
                    System.gc();
                }
                catch (ParseException err) {
                }


                // Also reached after either catch, so an out-of-memory failure while decoding or
                // an unparseable timestamp still counts as completion.
                if(callback != null){
                    callback.onComplete();
                }

                return now;
            }

            @Override
            public Date handleError(RetrofitError retrofitError) {
                reportError("Failed To Get Image", retrofitError, callback);
                return now;
            }
        });
    }

    public void wakeGateway(int gatewayId, final CompletionCallback callback){
        final Date now = new Date();
        // The PUT carries an empty body.
        ApiManager.getApi().wakeGateway("", gatewayId, new StampedCallback(){

            @Override
            public Date handleResponse(JsonElement s, Response response) {

                if(callback != null){
                    callback.onComplete();
                }

                return now;
            }

            @Override
            public Date handleError(RetrofitError retrofitError) {
                reportError("Failed To Wake Gateway", retrofitError, callback);
                return now;
            }
        });
    }

    public void setSceneOn(Load load, int duration, boolean on, final CompletionCallback callback){
        final Date now = new Date();
        // The boolean maps to "turnon" or "turnoff", and duration is passed through unchanged.
        ApiManager.getApi().setOn("", load.recordId, duration, (on ? "turnon" : "turnoff"), new StampedCallback(){

            @Override
            public Date handleResponse(JsonElement s, Response response) {

                if(callback != null){
                    callback.onComplete();
                }

                return now;
            }

            @Override
            public Date handleError(RetrofitError retrofitError) {
                reportError("Failed To Set Status", retrofitError, callback);
                return now;
            }
        });
    }

    public void setLocationOn(Site site, int duration, boolean on, final CompletionCallback callback){
        final Date now = new Date();
        ApiManager.getApi().setAllOn("", site.recordId, duration, (on ? "turnon" : "turnoff"), new StampedCallback(){

            @Override
            public Date handleResponse(JsonElement s, Response response) {

                if(callback != null){
                    callback.onComplete();
                }

                return now;
            }

            @Override
            public Date handleError(RetrofitError retrofitError) {
                reportError("Failed To Set Status", retrofitError, callback);
                return now;
            }
        });
    }

    public void uploadImage(final Load load, Bitmap bitmap, final CompletionCallback callback){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        // The raw PNG bytes are sent under a form-urlencoded content type.
        ApiManager.getApi().setImage(new TypedByteArray("application/x-www-form-urlencoded", stream.toByteArray()), load.recordId, new Callback<Number>() {
            @Override
            public void success(Number imageId, Response response) {
                // The reply is the new image id, which is stored on the load before it is marked
                // as downloaded.
                load.imageId = imageId.intValue();
                SceneImageHelper.getInstance().markDownloaded(load);

                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                reportError("Failed To Upload Image", error, callback);
            }
        });

    }

    /**
     * Only the newest poll is tracked; each new check cancels the one before it.
     */
    private CancellableCallback activeNotificationCall;

    public void checkNotifications(final int accountId) {
        // Cancelling first keeps at most one poll whose reply is acted on; the old request still
        // runs, but its reply is dropped.
        cancelNotificationCheck();
        Map<String, String> options = new HashMap<String, String>();
        options.put("daysInRears", "0");
        options.put("hoursInRears", "0");
        options.put("minutesInRears", "0");
        // 299 * 1000 = 299000 ms, which ends the server's wait one second before the long-timeout
        // client's 300-second read timeout.
        options.put("timeout", String.valueOf(299 * 1000));
        options.put("start", "0");
        options.put("numberOfRecords", "10");
        activeNotificationCall = new CancellableCallback(){

            @Override
            protected void handleResponse(JsonElement body, Response response) {
                // A non-null body sends a local broadcast, and the next poll starts whether or not
                // anything arrived.
                if(body != null){
                    Intent intent = new Intent("RecievedNotification");
                    LocalBroadcastManager.getInstance(AppDelegate.getAppContext()).sendBroadcast(intent);
                }
                checkNotifications(accountId);
            }

            @Override
            protected void handleError(RetrofitError retrofitError) {
                // Only network errors restart polling; HTTP errors end the chain, and a 401 also
                // clears the token through reportError.
                if (retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)) {
                    checkNotifications(accountId);
                }
                reportError("Failed To Check Notifications", retrofitError, null);
            }
        };
        // Uses the long-timeout proxy because the server may hold this request open for up to 299
        // seconds.
        ApiManager.getLongTimeoutApi().checkNotifications(accountId, options, activeNotificationCall);
    }

    /**
     * Stops delivery of the current poll's reply, which also ends the chain, since the next poll
     * is only started from the handlers.
     */
    public void cancelNotificationCheck(){
        if(activeNotificationCall != null){
            activeNotificationCall.cancel(true);
        }
    }
}
