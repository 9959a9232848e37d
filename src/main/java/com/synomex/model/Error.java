package com.synomex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error of a request: the code is the reply's statusCode (or a local code), the message its
 * "message".
 */
public class Error {

    private final int code;
    private final String msg;

    public Error(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public Error(String msg) {
        this(-1, msg);
    }

    /**
     * Reads a reply of the server: "statusCode" (else "errorMessage"."code", else -1) and
     * "message" (else "msg"). A null reply gives code -1.
     */
    public static Error createError(JSONObject obj) {
        if (obj == null) {
            return new Error(-1, null);
        }
        JSONObject nested = obj.optJSONObject("errorMessage");
        int code = obj.optInt("statusCode", nested == null ? -1 : nested.optInt("code", -1));
        String msg = obj.isNull("message") ? obj.optString("msg", null) : obj.optString("message");
        return new Error(code, msg);
    }

    /** The reply shape createError reads back: {"statusCode": code, "message": msg}. */
    public JSONObject createJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("statusCode", code);
            obj.put("message", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return code + ": " + msg;
    }
}
