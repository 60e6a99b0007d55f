/*
 * Wraps org.json values so callers can read them without handling exceptions. A wrapper holds
 * either a JSONObject or a JSONArray. Each accessor returns a default ("", 0, false, null or a new
 * wrapper) when nothing is wrapped, the key is missing or the library throws. The constructor
 * accepts another wrapper, a raw array or object, or text that it tries to parse as an array first
 * and then as an object. error() pulls a server error message out of an object response, and its
 * static overload lets callbacks pass an untyped result.
 */
package com.cylevel.ihomecontrol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON {

    /**
     * The constructor sets at most one of these two fields; both stay null when the source is
     * unparseable or of another type.
     */
    JSONObject object = null;
    JSONArray array = null;

    /**
     * Only arrays have a length here; an object-backed or empty wrapper reports 0.
     */
    int length()
    {
        return ((array != null) ? array.length() : 0);
    }

    Object get(int i)
    {
        try {
            // An out-of-range index makes the library throw, which is turned into null.
            return ((array != null) ? array.get(i) : null);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Appends only to an array-backed wrapper; on an object-backed or empty one this does nothing.
     */
    void put(JSONObject object) {
        if (this.array != null) {
            this.array.put(object);
        }
    }

    void put(String string) {
        if (this.array != null) {
            this.array.put(string);
        }
    }

    boolean has(String s)
    {
        return ((object != null) && object.has(s));
    }

    boolean contains(String s)
    {
        // A JSONException ends the scan and the method returns false.
        if (array != null) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    if (((String)array.get(i)).equals(s))
                        return true;
                }
            } catch (JSONException e) {}
        }
        return false;
    }

    JSON getJSON(String name)
    {
        try {
            // The child goes through the constructor, so a nested string is parsed again as JSON
            // text. A missing key gives a wrapper built from a blank string instead of an
            // exception.
            return (object != null ? new JSON(object.get(name)) : new JSON(""));
        } catch (JSONException e) {
            return new JSON("");
        }
    }

    String getString(String name)
    {
        try {
            return (object != null ? object.getString(name) : "");
        } catch (JSONException e) {
            return "";
        }
    }

    boolean getBoolean(String name)
    {
        if (object != null) {
            try {
                // A value that getBoolean rejects still counts as true when getString reads it as
                // "1"; anything else gives false.
                return object.getBoolean(name);
            } catch (JSONException e) {
                try {
                    return object.getString(name).equals("1");
                } catch (JSONException e2) {
                    return false;
                }
            }
        }
        return false;
    }

    int getInt(String name)
    {
        try {
            return (object != null ? object.getInt(name) : 0);
        } catch (JSONException e) {
            return 0;
        }
    }

    long getLong(String name)
    {
        try {
            return (object != null ? object.getLong(name) : 0);
        } catch (JSONException e) {
            return 0;
        }
    }

    double getDouble(String name)
    {
        try {
            return (object != null ? object.getDouble(name) : 0.0);
        } catch (JSONException e) {
            return 0.0;
        }
    }

    /**
     * Wrapping another JSON shares its containers rather than copying them. For text, "[...]"
     * becomes array-backed, and only a failed array parse leads to the object parse. Throwable is
     * caught so any parse failure leaves the fields null.
     */
    JSON(Object src)
    {
        if (src instanceof JSON) {
            JSON other = (JSON)src;
            array = other.array;
            object = other.object;
        }
        else if (src instanceof JSONArray) {
            array = (JSONArray)src;
        }
        else if (src instanceof JSONObject) {
            object = (JSONObject)src;
        }
        else if (src instanceof String) {
            try {
                array = new JSONArray((String)src);
            } catch (Throwable e) {}
            if (array == null) {
                try {
                    object = new JSONObject((String)src);
                } catch (Throwable e) {}
            }
        }
    }

    String jsonString()
    {
        // The object wins when set; null when neither field is set.
        return (object != null ? object.toString() : ((array != null) ? array.toString() : null));
    }

    String error()
    {
        // Only object responses can carry an error; array-backed and empty wrappers report none.
        if (object == null)
            return null;

        String error = null;

        // Keys are tried in order: detail, error, the first entry of errors, the first entry of
        // email, then message when success is 0. Each lookup catches its own exception, so a
        // missing key falls through to the next, and the first hit wins. Example:
        // {"success":0,"message":"X"} yields "X".
        try { error = object.getString("detail"); } catch (JSONException e) {}
        try { if (error == null) error = object.getString("error"); } catch (JSONException e) {}
        try {
            if (error == null) {
                JSONArray array = object.getJSONArray("errors");
                if (array.length() > 0) error = array.getString(0);
            }
        } catch (JSONException e) {}
        try { if (error == null) error = object.getJSONArray("email").getString(0); } catch (JSONException e) {}
        try { if (error == null) if (object.getInt("success") == 0) error = object.getString("message"); } catch (JSONException e) {}

        return error;
    }

    static String error(Object json)
    {
        // Null or any non-JSON result counts as no error.
        return ((json instanceof JSON) ? ((JSON)json).error() : null);
    }

    /**
     * These put overloads need an object-backed wrapper; a JSONException raised by the library is
     * swallowed.
     */
    void put(String name, String value)
    {
        try {
            object.put(name, value);
        } catch (JSONException e) {}
    }

    void put(String name, JSONObject value)
    {
        try {
            object.put(name, value);
        } catch (JSONException e) {}
    }

    void put(String name, Object value)
    {
        try {
            object.put(name, value);
        } catch (JSONException e) {}
    }

    void put(String name, int value)
    {
        try {
            object.put(name, value);
        } catch (JSONException e) {}
    }

    void put(String name, JSONArray value)
    {
        try {
            object.put(name, value);
        } catch (JSONException e) {}
    }

    void put(String name, boolean value)
    {
        try {
            object.put(name, value);
        } catch (JSONException e) {}
    }

    static String escapedString(String raw)
    {
        String escaped = raw;
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. Example: a"b\ becomes a\"b\\.
        escaped = escaped.replace("\\", "\\\\");
        escaped = escaped.replace("\"", "\\\"");
        return escaped;
    }
}
