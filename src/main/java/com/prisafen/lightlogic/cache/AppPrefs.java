/*
 * Stores session settings in one private SharedPreferences file: the chosen API environment, base
 * URL, user name, auth token, and the selected account and site. Each setter writes a single key
 * with apply(), so later getters see the value at once while the disk write happens in the
 * background. Account and site are kept only as record ids. getAccount and getLocation turn those
 * ids back into objects by scanning a list the caller supplies.
 */
package com.prisafen.lightlogic.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisafen.lightlogic.AppDelegate;
import com.prisafen.lightlogic.api.ApiManager;
import com.prisafen.lightlogic.model.Project;
import com.prisafen.lightlogic.model.Site;

import java.util.List;

public class AppPrefs {

    /**
     * These strings are the on-disk key names, so renaming one leaves values already stored under
     * the old name unreachable.
     */
    private static String BASE_URL_KEY = "CurrentBaseAPIURL";
    private static String API_URL_KEY = "api_url";
    private static String USER_NAME_KEY = "CurrentUserName";
    private static String TOKEN_KEY = "LightLogicToken";
    private static String ACCOUNT_KEY = "CurrentAccount";
    private static String LOCATION_KEY = "currentLocation";

    /**
     * Stores the enum's ordinal, so reordering the ApiManager.Environment constants changes which
     * environment an existing install reads back.
     */
    public static void setEnvironment(ApiManager.Environment environmentType) {
        getPrefs().edit().putInt(API_URL_KEY, environmentType.ordinal()).apply();
    }

    public static String getBaseUrl() {
        return getPrefs().getString(BASE_URL_KEY, null);
    }

    public static void setToken(String authToken) {
        if (authToken == null) {
            getPrefs().edit().remove(TOKEN_KEY).apply();
        } else {
            getPrefs().edit().putString(TOKEN_KEY, authToken).apply();
        }
    }

    public static String getUserName() {
        // The default is a single space rather than null, so callers can use the result without a
        // null check.
        return getPrefs().getString(USER_NAME_KEY, " ");
    }

    public static SharedPreferences getPrefs() {
        return AppDelegate.getAppContext().getSharedPreferences("com.prisafen.lightlogic", Context.MODE_PRIVATE);
    }

    public static ApiManager.Environment getEnvironment() {
        // When nothing is stored, Production's ordinal is passed to fromCode as the default.
        return ApiManager.Environment.fromCode(getPrefs().getInt(API_URL_KEY, ApiManager.Environment.Production.ordinal()));
    }

    public static String getToken() {
        return getPrefs().getString(TOKEN_KEY, null);
    }

    public static void setBaseUrl(String baseUrl) {
        getPrefs().edit().putString(BASE_URL_KEY, baseUrl).apply();
    }

    public static void setUserName(String userName) {
        getPrefs().edit().putString(USER_NAME_KEY, userName).apply();
    }

    /**
     * Passing null clears the selection, after which getAccountId returns -1.
     */
    public static void setAccount(Project selectedAccount) {
        if (selectedAccount == null) {
            getPrefs().edit().remove(ACCOUNT_KEY).apply();
        } else {
            getPrefs().edit().putInt(ACCOUNT_KEY, selectedAccount.recordId).apply();
        }
    }

    public static Site getLocation(List<Site> locations) {
        int recordId = getLocationId();
        // Any negative id, including the -1 default, means no selection, and the scan is skipped.
        if (recordId < 0) {
            return null;
        }
        // The linear scan returns the first site with the stored id, or null if the supplied list
        // no longer holds it.
        for (Site l : locations) {
            if (l.recordId == recordId) {
                return l;
            }
        }
        return null;
    }

    public static int getLocationId() {
        return getPrefs().getInt(LOCATION_KEY, -1);
    }

    public static int getAccountId() {
        return getPrefs().getInt(ACCOUNT_KEY, -1);
    }

    /**
     * Resolves the stored account the same way getLocation resolves the site: no stored id or no
     * match gives null.
     */
    public static Project getAccount(List<Project> accounts) {
        int recordId = getAccountId();
        if (recordId < 0) {
            return null;
        }
        for (Project a : accounts) {
            if (a.recordId == recordId) {
                return a;
            }
        }
        return null;
    }

    public static void setLocation(Site selectedLocation) {
        if (selectedLocation == null) {
            getPrefs().edit().remove(LOCATION_KEY).apply();
        } else {
            getPrefs().edit().putInt(LOCATION_KEY, selectedLocation.recordId).apply();
        }
    }
}
