/*
 * Wraps org.json reads so that each helper catches JSONException and returns null instead, except
 * getBoolean, which returns false. concatArrays copies the elements of several arrays into a new
 * one in argument order.
 */
package com.prisafen.lightlogic.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtils {

    /**
     * Example: [1,2] and [3] give [1,2,3]; an element whose read throws is skipped.
     */
    public static JSONArray concatArrays(JSONArray... arrs) {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            for (int i = 0; i < arr.length(); i++) {
                try {
                    result.put(arr.get(i));
                } catch (JSONException e) {

                }
            }
        }
        return result;
    }

    public static JSONObject parseObject(String jsonStr) {
        JSONObject ret = null;
        try {
            // Expects an object at the top level of jsonStr; malformed text gives null.
            ret = (JSONObject) new JSONTokener(jsonStr).nextValue();
        } catch (JSONException e) {

        }
        return ret;
    }

    public static JSONArray getJsonArray(JSONObject json, String name) {
        JSONArray ret = null;
        try {
            ret = json.getJSONArray(name);
        } catch (JSONException e) {

        }
        return ret;
    }

    public static JSONObject getJsonObject(JSONArray json, int pos) {
        JSONObject ret = null;
        try {
            ret = json.getJSONObject(pos);
        } catch (JSONException e) {

        }
        return ret;
    }

    public static String getString(JSONObject json, String name) {
        String ret = null;
        try {
            ret = json.getString(name);
        } catch (JSONException e) {

        }
        return ret;
    }

    public static Boolean getBoolean(JSONObject json, String name) {
        // Starting from false means a missing key and a stored false look the same to the caller.
        Boolean ret = false;
        try {
            ret = json.getBoolean(name);
        } catch (JSONException e) {

        }
        return ret;
    }

    public static Integer getInteger(JSONObject json, String name) {
        // The boxed result lets a missing or non-numeric key come back as null rather than 0.
        Integer ret = null;
        try {
            ret = json.getInt(name);
        } catch (JSONException e) {

        }
        return ret;
    }

    public static Double getDouble(JSONObject json, String name) {
        Double ret = null;
        try {
            ret = json.getDouble(name);
        } catch (JSONException e) {

        }
        return ret;
    }

    public static JSONArray parseArray(String str) {
        JSONArray ret = null;
        try {
            // Expects an array at the top level of str; malformed text gives null.
            ret = (JSONArray) new JSONTokener(str).nextValue();
        } catch (JSONException e) {

        }
        return ret;
    }
}
