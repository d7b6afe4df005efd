/*
 * Maps each numeric code from 0 to 8 to a pair of request and response path strings, and the
 * static lookups turn a code back into one of those paths. Each lookup scans the constants in
 * declaration order and returns the path of the first constant whose code matches.
 */
package com.selrador.dbsk;

enum ServerTheme {
    login("api/pda/login/request", "api/pda/login/response", 0),
    getConnection("db/getConnection/request", "db/getConnection/response", 1),
    beginTrans("db/beginTrans/request", "db/beginTrans/response", 2),
    commitTrans("db/commitTrans/request", "db/commitTrans/response", 3),
    rollbackTrans("db/rollbackTrans/request", "db/rollbackTrans/response", 4),
    executeObjkWithCon("db/executeObjWithCon/request", "db/executeObjWithCon/response", 5),
    executeSqlWithCon("db/executeSqlWithCon/request", "db/executeSqlWithCon/response", 6),
    executeBatchWithCon("db/batchExecute/request", "db/batchExecute/response", 7),
    exeTcp("exeTcp/request", "exeTcp/response", 8);

    ServerTheme(String request, String response, int code) {
        mRequest = request;
        mResponse = response;
        mCode = code;
    }

    /**
     * Returns an empty string rather than null or an exception when no constant has the code, for
     * example for 9.
     */
    public static String getRequest(int code) {
        for (ServerTheme c : ServerTheme.values()) {
            if (c.getCode() == code) {
                return c.getRequest();
            }
        }
        return "";
    }

    public static String getResponse(int code) {
        for (ServerTheme c : ServerTheme.values()) {
            if (c.getCode() == code) {
                return c.getResponse();
            }
        }
        return "";
    }

    private String mRequest;
    private String mResponse;
    private int mCode;

    public String getRequest() {
        return mRequest;
    }

    public void setRequest(String request) {
        mRequest = request;
    }

    public String getResponse() {
        return mResponse;
    }

    public void setResponse(String response) {
        mResponse = response;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * Changing a code at run time alters what the static lookups find for every caller. If two
     * constants then share a code, the one declared first wins.
     */
    public void setCode(int code) {
        mCode = code;
    }
}
