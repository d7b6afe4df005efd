/*
 * Holds a user id, access token, signature and body object, and serialises them into JSON request
 * text with org.json. getCommonRequest writes all four fields, while getLoginRequest writes only
 * the signature and body.
 */
package com.selrador.dbsk;

import org.json.JSONException;
import org.json.JSONObject;

class RequestObj {

    private String mUserId;
    private String accessToken;
    private String signature;
    /**
     * May be any value org.json can hold, such as a JSONObject, JSONArray, string or number; it is
     * placed under the "body" key as is.
     */
    private Object body;

    public RequestObj() {
    }

    public RequestObj(String userId, Object data) {
        this.mUserId = userId;
        this.body = data;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }

    public void setData(Object data) {
        this.body = data;
    }

    public Object getData() {
        return body;
    }

    /**
     * Any field that is still null is left out, because org.json's put removes a key when it is
     * given a null value. The name of the user id key comes from DbClient.USERID.
     */
    public String getCommonRequest() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(DbClient.USERID,mUserId);
        jsonObject.put("access_token",accessToken);
        jsonObject.put("signature",signature);
        jsonObject.put("body",body);
        return jsonObject.toString();
    }

    public String getLoginRequest() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("signature",signature);
        jsonObject.put("body",body);
        return jsonObject.toString();
    }
}
