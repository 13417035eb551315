/*
 * Wraps an org.json JSONObject to give chained writes and reads with defaults that never throw
 * JSONException to the caller. The constructors and setJSONObject always leave mJSONObject
 * non-null, replacing null, empty or unparsable input with an empty object. A passed object is
 * kept by reference, so writes through the helper show up in the caller's object. The put methods
 * log and swallow JSONException and return this for chaining. The get methods log and fall back to
 * a default when a key is missing or cannot be coerced, while the opt methods use org.json's own
 * quiet fallbacks.
 */
package com.selteto.common.helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
    private String TAG = JSONHelper.class.getSimpleName();
    private JSONObject mJSONObject;

    public JSONHelper() {
        mJSONObject = new JSONObject();
    }

    public JSONHelper(String message) {
        // An empty string is treated like null and gives an empty object.
        if(message != null && message.length() > 0){
            try {
                mJSONObject = new JSONObject(message);
            } catch (JSONException e) {
                e.printStackTrace();
                mJSONObject = new JSONObject();
            }
        }else{
            mJSONObject = new JSONObject();
        }
    }

    public JSONHelper(JSONObject jsonObject) {
        if(jsonObject == null) {
            mJSONObject = new JSONObject();
        } else {
            // Kept by reference, not copied.
            mJSONObject = jsonObject;
        }
    }

    public void setJSONObject(JSONObject jsonObject) {
        if(jsonObject == null) {
            mJSONObject = new JSONObject();
        } else {
            mJSONObject = jsonObject;
        }
    }

    public JSONHelper put(String key) {
        try {
            // Stores an empty string, not JSON null, so the key is present afterwards.
            mJSONObject.put(key, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONHelper put(String key, String value) {
        try {
            // org.json's put removes the key when given null, so null or empty input is stored as
            // "" to keep the key.
            if (value == null || value.length() < 1) {
                value = "";
            }
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONHelper put(String key, int value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONHelper put(String key, double value) {
        try {
            // org.json rejects NaN and infinite doubles with JSONException, which is caught here,
            // so such a key is not stored.
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONHelper put(String key, boolean value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONHelper put(String key, long value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONHelper put(String key, JSONArray value) {
        try {
            if(value == null) {
                value = new JSONArray();
            }
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONHelper put(String key, JSONObject value) {
        try {
            if(value == null) {
                value = new JSONObject();
            }
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public boolean has(String key) {
        return mJSONObject.has(key);
    }

    public String getString(String name) {
        // A missing key leaves "". Present non-string values are coerced to their string form.
        String ret = "";
        if (mJSONObject != null) {
            try {
                ret = mJSONObject.getString(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        boolean ret = defaultValue;
        if (mJSONObject != null) {
            try {
                // Accepts a Boolean or the strings "true" and "false" in any case; any other value
                // logs and returns defaultValue.
                ret = mJSONObject.getBoolean(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public int getInt(String name, int defaultValue) {
        int ret = defaultValue;
        if (mJSONObject != null) {
            try {
                // Numbers and numeric strings are coerced, e.g. 3.9 becomes 3; missing or
                // non-numeric values return defaultValue.
                ret = mJSONObject.getInt(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public long getLong(String name, long defaultValue) {
        long ret = defaultValue;
        if (mJSONObject != null) {
            try {
                ret = mJSONObject.getLong(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public double getDouble(String name, double defaultValue) {
        double ret = defaultValue;
        if (mJSONObject != null) {
            try {
                ret = mJSONObject.getDouble(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public JSONHelper getJSONObject(String name) {
        try {
            // opt returns null for a missing key, so both a missing key and a non-object value
            // give an empty helper. A found object is wrapped by reference.
            Object opt = mJSONObject.opt(name);
            if (opt instanceof JSONObject) {
                return new JSONHelper((JSONObject) opt);
            }
            return new JSONHelper();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new JSONHelper();
    }

    public JSONArray getJSONArray(String name) {
        JSONArray value = null;
        try {
            // Unlike the other getters this returns null, not an empty value, when the key is
            // missing or is not an array.
            value = mJSONObject.getJSONArray(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    public String opt(String name, String defaultValue) {
        // Each opt overload coerces the value when it can and returns defaultValue otherwise,
        // without logging.
        return mJSONObject.optString(name, defaultValue);
    }

    public int opt(String name, int defaultValue) {
        return mJSONObject.optInt(name, defaultValue);
    }

    public boolean opt(String name, boolean defaultValue) {
        return mJSONObject.optBoolean(name, defaultValue);
    }

    public double opt(String name, double defaultValue) {
        return mJSONObject.optDouble(name, defaultValue);
    }

    public long opt(String name, long defaultValue) {
        return mJSONObject.optLong(name, defaultValue);
    }

    public JSONObject jsonObject() {
        // Returns the internal object itself, so changes to it change this helper.
        return mJSONObject;
    }

    public boolean isEmpty() {
        // Empty means the object holds no keys.
        if (mJSONObject.length() <= 0) {
            return true;
        }
        return false;
    }

    public boolean notEmpty() {
        return !isEmpty();
    }

    @Override
    public String toString() {
        // "{}" is returned if toString throws.
        String ret ="{}";
        try {
            ret = mJSONObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
