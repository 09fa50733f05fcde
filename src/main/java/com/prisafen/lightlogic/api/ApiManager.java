/*
 * Lazily builds one shared pair of Retrofit proxies for SmartConnectAPI. One proxy uses 45-second
 * timeouts and the other five-minute timeouts, and both point at a base URL chosen from the
 * environment stored in AppPrefs. Both proxies share one request interceptor that reads the
 * instance's authToken when each request is sent, so setAuthToken changes the header for later
 * calls without rebuilding anything. updateServerIfChanged compares the current server with the
 * last one saved; on a change it clears the stored user, logs out through WebServiceHelper and
 * replaces the instance.
 */
package com.prisafen.lightlogic.api;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.prisafen.lightlogic.cache.AppPrefs;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class ApiManager{

    public enum Environment{
        Production,
        Beta,
        Dev;

        /**
         * Maps 0, 1 and 2 to Production, Beta and Dev; any other code gives null.
         */
        public static Environment fromCode(int code){
            switch(code){
            case 0:
                return Production;
            case 1:
                return Beta;
            case 2:
                return Dev;
            default:
                return null;
            }
        }
    }

    /**
     * The instance is replaced, not updated, when the server changes, so callers should fetch a
     * proxy through getApi each time rather than keep one.
     */
    private static ApiManager instance;

    private SmartConnectAPI api;

    private SmartConnectAPI longTimeoutApi;

    private String authToken;

    private ApiManager(){

        RequestInterceptor interceptor = new RequestInterceptor(){

            @Override
            public void intercept(RequestFacade request){
                // The token is read per request, so while it is null no Authorization header is
                // sent at all.
                if(authToken != null){
                    request.addHeader("Authorization", "Basic " + authToken);
                }
            }
        };

        OkHttpClient client = new OkHttpClient();
        // Both clients are limited to HTTP/1.1.
        client.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        client.setReadTimeout(45, TimeUnit.SECONDS);
        client.setConnectTimeout(45, TimeUnit.SECONDS);
        OkHttpClient longClient = new OkHttpClient();
        longClient.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        // Five minutes, or 300 seconds, leaves room for the notification poll, which asks the
        // server to wait up to 299 seconds.
        longClient.setReadTimeout(5 * 60, TimeUnit.SECONDS);
        longClient.setConnectTimeout(5 * 60, TimeUnit.SECONDS);
        api = new RestAdapter.Builder().setEndpoint(getApiBaseUrl()).setClient(new OkClient(client)).setRequestInterceptor(interceptor).build().create(SmartConnectAPI.class);
        longTimeoutApi = new RestAdapter.Builder().setEndpoint(getApiBaseUrl()).setClient(new OkClient(longClient)).setRequestInterceptor(interceptor).build().create(SmartConnectAPI.class);
    }

    public static String getApiBaseUrl(){
        // The server URL ends in a slash, so the result is that URL followed directly by "api/".
        return (getServerUrl() + "api/");
    }
    public static String getServerUrl(){
        Environment env = AppPrefs.getEnvironment();
        // AppPrefs.getEnvironment must not return null, because switching on a null enum throws
        // NullPointerException.
        switch(env) {
            case Beta:
                return "https://beta.lightlogicplus.com/";
            case Dev:
                // Dev can be pointed elsewhere through the lightlogic.dev.url system property.
                return System.getProperty("lightlogic.dev.url", "https://dev.lightlogicplus.com/");
            case Production:
            default:
                return "https://lightlogicplus.com/";
        }
    }

    public static SmartConnectAPI getLongTimeoutApi(){
        if(instance == null){
            instance = new ApiManager();
            // Runs after instance is set because the check may replace instance itself; the return
            // below reads instance again, so it gets the newest one.
            ApiManager.updateServerIfChanged();
        }
        return instance.longTimeoutApi;
    }
    public static boolean updateServerIfChanged(){
        String baseUrl = ApiManager.getServerUrl();
        String oldUrl = AppPrefs.getBaseUrl();
        // On first run the current URL becomes the baseline, so no server switch is detected and
        // nothing is logged out.
        if(oldUrl == null){
            AppPrefs.setBaseUrl(baseUrl);
            oldUrl = baseUrl;
        }
        if(!baseUrl.equals(oldUrl)){ //switch servers
            AppPrefs.setUserName(null);
            AppPrefs.setBaseUrl(baseUrl);
            // logout calls setAuthToken, which calls getApi; instance is already non-null here, so
            // this does not loop back into creation.
            WebServiceHelper.getInstance().logout();
            instance = new ApiManager();
            return true;
        }
        return false;
    }
    public static SmartConnectAPI getApi(){
        if(instance == null){
            instance = new ApiManager();
            ApiManager.updateServerIfChanged();
        }
        return instance.api;
    }

    public static void setAuthToken(String authtoken){
        // getApi makes sure instance exists, and runs the server check, before the token is stored
        // on it.
        getApi();
        instance.authToken = authtoken;
    }
}
