/*
 * Wraps a Socket.IO connection to a database web-app server and turns its asynchronous events into
 * blocking calls. Each public data method goes through executeChannel. When no connection id is
 * given, executeChannel opens a socket, fetches or reuses a cached access token, opens a database
 * connection when the operation's type is 1, runs the request and closes the socket afterwards.
 * assembleAndExecute picks the request body for the operation, and execute signs it, emits it and
 * waits on mAsyncObject until the matching response event arrives or the timeout passes. Listener
 * callbacks and waiting callers share mContent, mMsg and the received flags through that monitor,
 * so these fields hold the state of only the latest request.
 */
package com.selrador.dbsk;

import android.content.Context;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import com.selrador.dbsk.other.AESCBC128;
import com.selrador.dbsk.other.CommonMethod;
import com.selrador.dbsk.other.EncryptMethod;
import com.selrador.dbsk.other.SysSPF;

import io.socket.emitter.Emitter;
import io.socket.engineio.client.EngineIOException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class DbClient  {

    /**
     * Milliseconds that each blocking wait on mAsyncObject lasts, both for the connect in
     * getSocket and for every reply in execute; 30000 is 30 seconds.
     */
    private int mTimeOut = 30000;
    private String mSocketUrl;
    /**
     * Set true only by the connect event and false by connect_error or reconnect_error; getSocket
     * reads it after its wait to choose between returning the socket and throwing.
     */
    private boolean mBStatus = false;
    private Context mContext;
    private Socket mSocket;
    /**
     * Reply text of the latest request: execute presets it to a timeout JSON and the response
     * listener replaces it.
     */
    private String mContent;
    /**
     * Error text from connect_error or reconnect_error, mapped to a user message in getSocket when
     * the connect fails.
     */
    private String mMsg;
    /**
     * Monitor shared by every listener and both waiting methods; each listener sets its flags
     * first and then notifies it.
     */
    private Object mAsyncObject = new Object();
    /**
     * mHasReceivedConnect ends the connect wait and mHasReceived ends the reply wait; a disconnect
     * sets both, so a dropped socket wakes either waiter before its timeout.
     */
    private boolean mHasReceived, mHasReceivedConnect;
    /**
     * When true, execute writes each request and response, cut to 1000 characters, through LogSys.
     */
    private boolean mIsDebugMode;

    /**
     * Token attached to every request; empty until set from the cache or from a login reply, and
     * cleared again when a one-shot call releases its socket.
     */
    private String mAccessToken;
    private String mUserId;
    /**
     * Encoded salt; the constructor turns it into mSalt through CommonMethod.decrypt, and every
     * request signature includes that result.
     */
    private static final String SALT = "03438303465336530353030313036656935333675707f696e604d637e22616e6b60344533403";
    private String mSalt;
    private final String TAG = "DBCLIENT";
    protected static String USERID = "userId";


    /**
     * Preference keys under which the token's owner, issue time and value are cached through
     * SysSPF, so a later DbClient for the same user can reuse the token.
     */
    private final String TOKEN_TIME = "TOKEN_TIME";
    private final String TOKEN_VALUE = "TOKEN_VALUE";
    private final String TOKEN_SN = "TOKEN_SN";
    /**
     * Fragments searched for in socket error text. Going by the messages getSocket throws, the
     * first marks a network or polling failure and the other two a server that cannot be reached.
     */
    private final String SOCKET_IO_CONNECT_ECPT_MSG = "xhr poll error";
    private final String SOCKET_IO_CONNECT_ECPT_MSG2 = "websocket error";
    private final String SOCKET_IO_CONNECT_ECPT_MSG3 = "Connection error";
    /**
     * 构造函数
     * @param context
     * 安卓运行环境的上下文对象
     * @param url
     * 数据库webappserver服务器的ip和端口
     * @param userId
     * 当前登录人或当前连接序列号
     * @throws Exception
     */
    public DbClient(Context context, String url, String userId, boolean debugMode) throws Exception {
        // Rejects a null context, an empty url and an empty userId before the client is usable;
        // the userId check reports the field as sn.
        if (context == null)
            throw new Exception("Context参数不能为空.");
        mContext = context;
        if (isNullOrEmpty(url))
            throw new Exception("url参数不能为空.");
        mSocketUrl = url;
        if (isNullOrEmpty(userId))
            throw new Exception("sn参数不能为空.");
        // A cached token is loaded later, only by needToFetchToken, so a new client starts with
        // none.
        mAccessToken = "";
        mUserId = userId;
        mSpf = new SysSPF(mContext);
        mIsDebugMode = debugMode;
        // The salt is decoded once here and reused for every signature in execute.
        mSalt = new CommonMethod().decrypt(SALT);
    }

    /**
     * Affects only later waits; Object.wait treats 0 as no limit and throws on a negative value.
     */
    public void setTimeOut(int timeOut) {
        this.mTimeOut = timeOut;
    }

    /**
     * 初始化
     *
     * @return
     */
    public String getConnector() throws Exception {
        // Opens or reuses the socket and uses its id as the connection id. It fetches or reuses
        // the token and opens a database connection on the server, then returns the id. Calls that
        // pass this id skip the per-call close in executeChannel, so the caller ends the session
        // with close().
        mSocket = getSocket();
        String id = getConnectId();

        //判断时间是否需要重新获取
        StringBuilder sbContent = new StringBuilder();
        getToken(id, false, sbContent);
        getDbConnect(id);
        return id;
    }

    private Socket getSocket() throws Exception{

        // A live socket is reused as-is, so its listeners and id stay the same.
        if (mSocket != null && mSocket.connected())
            return mSocket;

        IO.Options options = new IO.Options();
        // Only the websocket transport is used, with up to 30 reconnection attempts.
        options.transports = new String[] { "websocket" };
        options.reconnectionAttempts = 30;
        Socket socket = IO.socket(mSocketUrl, options);
        // Cleared before connecting, so the wait below ends only on an event from this attempt.
        mBStatus = false;
        mHasReceivedConnect = false;
        // The connect listener marks success and wakes the waiter in this method.
        socket.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                mHasReceivedConnect = true;
                mBStatus = true;
                synchronized (mAsyncObject) {
                    mAsyncObject.notify();
                }
            }
        }).on("connect_error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Records the error text so the failure branch below can map it to a message.
                mHasReceivedConnect = true;
                mBStatus = false;
                if (args != null  && args.length > 0)
                    mMsg = args[0].toString();
                synchronized (mAsyncObject) {
                    mAsyncObject.notify();
                }
            }
        }).on("reconnect_error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                mHasReceivedConnect = true;
                mBStatus = false;
                if (args != null  && args.length > 0)
                    mMsg = args[0].toString();
                synchronized (mAsyncObject) {
                    mAsyncObject.notify();
                }
            }
        }).on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // A disconnect does not change mBStatus, so during the initial connect it ends the
                // wait without making it succeed.
                mHasReceivedConnect = true;
                mHasReceived = true;
                synchronized (mAsyncObject) {
                    mAsyncObject.notify();
                }
            }
        }).on("error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // A socket error ends only a pending reply wait; the reply text stays as it was
                // preset or last set.
                mHasReceived = true;
                synchronized (mAsyncObject) {
                    mAsyncObject.notify();
                }
            }
        });
        // connect returns at once; the outcome arrives through the listeners above.
        socket.connect();

        // Checking the flag under the monitor keeps the wait from starting once the event has
        // already fired. The wait can also end by timeout with nothing received, which leaves
        // mBStatus false.
        synchronized (mAsyncObject) {
            if (!mHasReceivedConnect)
                mAsyncObject.wait(this.mTimeOut);
        }

        if (mBStatus) {
            return socket;
        } else {
            // On failure the socket is closed and the error text is mapped. websocket error or
            // Connection error becomes a server-unreachable message, xhr poll error a network
            // message, and any other text is thrown unchanged. With no text, a generic message is
            // used.
            socket.close();
            if (isNullOrEmpty(mMsg))
                mMsg = "连接服务端时发生未知异常.";
            if (mMsg.indexOf(SOCKET_IO_CONNECT_ECPT_MSG2) >= 0 ||
                    mMsg.indexOf(SOCKET_IO_CONNECT_ECPT_MSG3) >= 0)
                throw new Exception("无法连接到远程服务，请检查服务端是否正常开启.");
            else if (mMsg.indexOf(SOCKET_IO_CONNECT_ECPT_MSG) >= 0)
                throw new Exception("网络或连接异常,请检查设备网络连接.");
            else
                throw new Exception(mMsg);
        }
    }

    /**
     * 是否已连接
     * @return
     * 已经连接返回true,否则false
     */
    public boolean isConnected() {
        if (null != mSocket && mSocket.connected())
            return true;
        return false;
    }

    /**
     * A socket has an id only while it is connected, so a closed or never-opened client throws
     * here.
     */
    private String getSocketId() throws Exception {
        if (null != mSocket && mSocket.connected())
            return mSocket.id();
        else
            throw new Exception("未连接异常.");
    }

    public String getConnectId() throws Exception {
        return getSocketId();
    }

    /**
     * Asks the server to open a database connection for connectId and accepts only code 1; any
     * other code throws the server's message. It goes through executeChannel with a non-empty id,
     * so the socket stays open afterwards.
     */
    private boolean getDbConnect(String connectId) throws Exception{
        String returnContent = executeChannel(connectId, ServerTheme.getConnection.getRequest(),
               ServerTheme.getConnection.getResponse(), OperateEnum.connect, "", "", "", "");
        JSONObject jsonObject = new JSONObject(returnContent);
        int code = jsonObject.getInt("code");
        String message = jsonObject.getString("message");
        if (code == 1)
            return true;
        else
            throw new Exception(message);
    }

    /**
     * 登录
     * @return 成功返回true, 否则false
     */
    public boolean login() throws Exception{
        // With an empty id, executeChannel opens a socket, skips its token step for login and
        // closes the socket before returning. parseLogin then sets mAccessToken and the cache from
        // the reply.
        final String content = executeChannel("", ServerTheme.login.getRequest(), ServerTheme.login.getResponse(), OperateEnum.login, "", "", "", "");
        return parseLogin(content);
    }

    /**
     * 登录
     * @param connectId 当前连接ID
     * @return
     * @throws Exception
     */
    public boolean login(String connectId) throws Exception{
        // With a live connection id, the socket stays open after the login.
        final String content = executeChannel(connectId, ServerTheme.login.getRequest(), ServerTheme.login.getResponse(), OperateEnum.login, "", "", "", "");
        return parseLogin(content);
    }

    //登录对应的解析方法
    private boolean parseLogin(String content) throws Exception {
        // Code 1 stores the token in memory and in the cache, and any other code throws the
        // server's message. org.json's getJSONObject throws when data is missing or not an object,
        // so such a reply ends in an exception.
        JSONObject jsContent = new JSONObject(content);
        int code = jsContent.getInt("code");
        String message = jsContent.getString("message");
        if (code == 1) {
            JSONObject jsonData = jsContent.getJSONObject("data");
            if (jsonData != null) {
                mAccessToken = jsonData.getString("access_token");
                // Storing the owner and the time with the token lets needToFetchToken check both
                // who it belongs to and how old it is.
                mSpf.setItemStrValue(TOKEN_SN, mUserId);
                mSpf.setItemStrValue(TOKEN_TIME, getDateTimeStr1());
                mSpf.setItemStrValue(TOKEN_VALUE, mAccessToken);
            } else
                mAccessToken = "";
            return true;
        } else {
            throw new Exception(message);
        }
    }

    /**
     * Local time in 24-hour form; getDate must parse exactly this pattern when reading TOKEN_TIME
     * back.
     */
    public String getDateTimeStr1(){
        // 获取当前时间
        Date now_date = new Date();
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return fmt.format(now_date);
    }

    /**
     * Returns null when the text does not match the pattern; the stack trace is printed and not
     * rethrown.
     */
    private Date getDate(String dateStr) {

        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = fmt.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    private SysSPF mSpf;
    /**
     * Decides whether a new token is needed; a forced fetch skips every check. When nothing is
     * cached, the default time lies far in the past, so the age test alone requires a fetch.
     */
    private boolean needToFetchToken(boolean forceFetch) {
        if (forceFetch)
            return true;
        String tokenTime = mSpf.getItemStrValue(TOKEN_TIME, "2000-01-01 01:01:00");
        String tokenValue = mSpf.getItemStrValue(TOKEN_VALUE, "");
        String tokenSN = mSpf.getItemStrValue(TOKEN_SN, "");
        Date dateToken = getDate(tokenTime);
        Date dateNow = new Date();
        // Age in whole hours by integer division: a token stored 22 h 59 min ago gives 82740000 /
        // 3600000 = 22 and is reused, while one stored 23 h ago gives 23 and is refetched.
        long nh = 1000 * 60 * 60; //一小时的毫秒数
        long diff = dateNow.getTime() - dateToken.getTime();
        long hour = diff / nh; //相差的小时数
        // The token value is masked in the log; only whether one exists is shown.
        LogSys.writeSysLog(TAG, "" + hour + " --- UserId:" + tokenSN
                + " --- tokeTime:" + tokenTime + " --- token Value:"
                + (isNullOrEmpty(tokenValue) ? "" : "******"));

        // Refetch when the cached owner differs from this user (ignoring case), the value is
        // empty, or the token is 23 or more hours old. Otherwise the cached token becomes the
        // current one.
        if (tokenSN.equalsIgnoreCase(mUserId) == false
                || isNullOrEmpty(tokenValue)
                || hour >= 23) {
            return true;
        }
        else {
            mAccessToken = tokenValue;
            return false;
        }
    }

    //获取token --本地存储
    private boolean getToken(String connectId, boolean forceFetch,
                             StringBuilder sbContent) throws Exception {

        // A token is requested on an existing connection, so a connection id is required.
        if (isNullOrEmpty(connectId))
            throw new Exception("连接状态异常，未连接.");

        boolean bToFetch = needToFetchToken(forceFetch);
        LogSys.writeSysLog(TAG, " --- bToFetch:" + bToFetch);
        if (bToFetch == false)
            return true;

        // Sent through assembleAndExecute instead of executeChannel, so it runs on the current
        // socket without the retry or the close. The login body is built from mUserId.
        final String content = assembleAndExecute(connectId,
                ServerTheme.login.getRequest(), ServerTheme.login.getResponse(),
                OperateEnum.login, mUserId, "", "",  "");

        if (isNullOrEmpty(content) == false) {
            // Any non-empty reply resets sbContent to the connection id before its code is
            // checked.
            sbContent.delete(0, sbContent.length());
            sbContent.append(connectId);
            JSONObject jsContent = new JSONObject(content);
            int code = jsContent.getInt("code");
            String message = jsContent.getString("message");
            if (code == 1) {
                JSONObject jsonData = jsContent.getJSONObject("data");
                if (jsonData != null) {
                    mAccessToken = jsonData.getString("access_token");
                    mSpf.setItemStrValue(TOKEN_SN, mUserId);
                    mSpf.setItemStrValue(TOKEN_TIME, getDateTimeStr1());
                    mSpf.setItemStrValue(TOKEN_VALUE, mAccessToken);
                } else
                    mAccessToken = "";
                return true;
            } else {
                throw new Exception(message);
            }
        } else {
            // execute presets a timeout JSON, so a timed-out login reaches the branch above as
            // code 0 and throws its timeout message rather than ending here.
            throw new Exception("无法获取token.");
        }
    }


    /**
     * 开启事务
     *
     * @return
     * 返回服务端返回的数据
     * @throws Exception 失败 异常信息
     */
    public String beginTrans(String connectId) throws Exception {
        // Pass the id from getConnector: with an empty id, executeChannel opens and closes its own
        // socket around this single call.
        return  executeChannel(connectId, ServerTheme.beginTrans.getRequest(),
                ServerTheme.beginTrans.getResponse(),
                OperateEnum.beginTrans,"","","","");
    }
    /**
     * 提交事务
     *
     * @param connectId
     * 连接id
     * @return
     * 返回服务端返回的数据
     * @throws Exception 失败 异常信息
     */
    public String commitTrans(String connectId) throws Exception {
        return  executeChannel(connectId, ServerTheme.commitTrans.getRequest(),
                ServerTheme.commitTrans.getResponse(),
                OperateEnum.commitTrans,"","","","");
    }

    /**
     * 回滚事务
     *
     * @param connectId
     * 连接id
     * @return
     * 返回服务端返回的数据
     * @throws Exception 失败 异常信息
     */
    public String rollbackTrans(String connectId) throws Exception {
        return  executeChannel(connectId, ServerTheme.rollbackTrans.getRequest(),
                ServerTheme.rollbackTrans.getResponse(),
                OperateEnum.rollbackTrans,"","","","");
    }

    /**
     * 查询数据
     *
     * @param tableName
     * 表名
     * @param queryCondition
     * 查询条件
     * @param fieldCondition
     * 字段条件
     * @return
     * 返回服务端返回的数据
     * @throws Exception 失败 返回异常信息
     */
    public String query(String tableName, Object queryCondition,
                        Object fieldCondition) throws Exception {
        // The empty id makes this a one-shot call on a socket opened and closed by executeChannel.
        return query("", tableName, queryCondition, fieldCondition);
    }
    /**
     * 查询数据
     * @param connectId
     * 指定当前连接ID
     * @param tableName
     * 表名
     * @param queryCondition
     * 查询条件
     * @param fieldCondition
     * 字段条件
     * @return
     * 返回服务端返回的数据
     * @throws Exception 失败 返回异常信息
     */
    public String query(String connectId, String tableName, Object queryCondition,
                        Object fieldCondition) throws Exception {
        // queryCondition goes in the query slot and fieldCondition in the fields slot; the data
        // slot stays empty.
        return executeChannel(connectId, ServerTheme.executeObjkWithCon.getRequest(),
                ServerTheme.executeObjkWithCon.getResponse(), OperateEnum.query,
                tableName, queryCondition, "", fieldCondition);
    }

    /**
     * 单条数据添加
     * @param tableName
     * 表名
     * @param dataContent
     * 数据
     * @return
     * 返回服务端返回的数据
     * @throws Exception 失败 返回异常信息
     */
    public String insert(String tableName, Object dataContent) throws Exception {
        return insert("", tableName, dataContent);
    }


    /**
     * 单条数据添加
     *
     * @param connectId
     * 连接ID
     * @param tableName
     * 表名
     * @param dataContent
     * 数据
     * @return
     * 返回服务端返回的数据
     * @throws Exception 失败 返回异常信息
     */
    public String insert(String connectId, String tableName, Object dataContent) throws Exception {
        // The row goes in the data slot; the condition and field slots stay empty.
        return executeChannel(connectId, ServerTheme.executeObjkWithCon.getRequest(),
                ServerTheme.executeObjkWithCon.getResponse(), OperateEnum.insert,
                tableName, "", dataContent, "");
    }
    /**
     * 修改数据
     * @param tableName
     * 表名
     * @param queryCondition
     * 查询条件
     * @param dataContent
     * 数据
     * @return
     * 返回服务端返回的数据
     * @throws Exception 失败 返回异常信息
     */
    public String update(String tableName, Object queryCondition,
                         Object dataContent) throws Exception {
        return update("", tableName, queryCondition, dataContent);
    }
    /**
     * 修改数据
     * @param connectId
     * 连接ID
     * @param tableName
     * 表名
     * @param queryCondition
     * 查询条件
     * @param dataContent
     * 数据
     * @return
     * 返回服务端返回的数据
     * @throws Exception 失败 返回异常信息
     */
    public String update(String connectId, String tableName, Object queryCondition,
                         Object dataContent) throws Exception {
        // Both the condition and the new values are sent, in the query and data slots.
        return executeChannel(connectId, ServerTheme.executeObjkWithCon.getRequest(),
                ServerTheme.executeObjkWithCon.getResponse(), OperateEnum.update,
                tableName, queryCondition, dataContent, "");
    }


    /**
     * 批量数据添加
     * @param tableName
     * @param arrayData
     * @return
     * @throws Exception
     */
    public String insertMany(String tableName, Object arrayData)  throws Exception {
        return insertMany("", tableName, arrayData);
    }


    /**
     * 批量数据添加
     * @param connectId
     * @param tableName
     * @param arrayData
     * @return
     * @throws Exception
     */
    public String insertMany(String connectId, String tableName, Object arrayData)  throws Exception {
        return executeChannel(connectId, ServerTheme.executeObjkWithCon.getRequest(),
                ServerTheme.executeObjkWithCon.getResponse(), OperateEnum.insertMany,
                tableName, "", arrayData, "");
    }


    /**
     * 批量数据操作
     * @param connectId
     * @param arrayData
     * @throws Exception
     */
    public String batch(String connectId, Object arrayData) throws Exception{
        // Uses its own request and response event pair and the operateList body, which carries
        // only the connection id and the array. There is no overload without an id.
        return executeChannel(connectId, ServerTheme.executeBatchWithCon.getRequest(),
                ServerTheme.executeBatchWithCon.getResponse(), OperateEnum.operateList,
                "", "", arrayData, "");
    }


    /**
     * 数据删除
     * @param tableName
     * 表名
     * @param queryCondition
     * 查询条件
     * @return
     * 返回服务端返回的数据
     * @throws Exception 失败 返回异常信息
     */
    public String delete(String tableName, Object queryCondition) throws Exception {
        return delete("", tableName, queryCondition);
    }
    /**
     * 数据删除
     * @param connectId
     * 连接ID
     * @param tableName
     * 表名
     * @param queryCondition
     * 查询条件
     * @return
     * 返回服务端返回的数据
     * @throws Exception 失败 返回异常信息
     */
    public String delete(String connectId, String tableName, Object queryCondition) throws Exception {
        // Only the table and the condition are sent; the data and field slots stay empty.
        return executeChannel(connectId, ServerTheme.executeObjkWithCon.getRequest(),
                ServerTheme.executeObjkWithCon.getResponse(), OperateEnum.delete,
                tableName, queryCondition, "", "");
    }


    /**
     * 执行自定义的SQL语句
     * @param sqlContent
     * sql内容
     * @param paramArr
     * 参数值数组,比如: ['value0', 123, 'value2']
     * @return
     * 返回服务端返回的数据
     * @throws Exception 失败 返回异常信息
     */
    public String executeSql(String sqlContent, Object paramArr) throws Exception {
        return executeSql("", sqlContent, paramArr);
    }
    /**
     * 执行自定义的SQL语句
     * @param connectId
     * 连接ID
     * @param sqlContent
     * sql内容
     * @param paramArr
     * 参数值数组,比如: ['value0', 123, 'value2']
     * @return
     * 返回服务端返回的数据
     * @throws Exception 失败 返回异常信息
     */
    public String executeSql(String connectId, String sqlContent, Object paramArr) throws Exception {
        // The SQL text travels in the tableName slot and the parameter array in the query slot,
        // and assembleAndExecute passes them to getCustomerSqlBody in that order.
        return executeChannel(connectId,
                ServerTheme.executeSqlWithCon.getRequest(),
                ServerTheme.executeSqlWithCon.getResponse(),
                OperateEnum.customerSql,
                sqlContent,  paramArr, "", "");

    }

    /**
     * Shared path for every request: it prepares the socket, token and database connection, sends
     * the request, retries once on a token error, and translates network errors.
     */
    private String executeChannel(final String connectId, final String request,
                                  final String response, final OperateEnum operate,
                                  final String tableName, final Object query,
                                  final Object iData, final Object fields) throws Exception {

        String content;
        // An empty connectId means a one-shot call: the client borrows or opens the socket here
        // and closes it in finally.
        boolean needToRelease = isNullOrEmpty(connectId);

        try {

            String id = connectId;
            if (needToRelease && (mSocket != null && mSocket.connected()))
                id = mSocket.id();
            else if(needToRelease && (mSocket == null || !mSocket.connected())) {
                mAccessToken = "";
                mSocket = getSocket();
                id = mSocket.id();
            }

            // Also reached with a caller-supplied id; only the socket's state is checked, not
            // whether the id belongs to it.
            if (mSocket == null || !mSocket.connected())
                throw new Exception("当前连接已断开，请重新连接.");

            if (needToRelease) {
                // Login produces the token itself, so the token step is skipped for it.
                if (operate != OperateEnum.login) {
                    StringBuilder sbContent = new StringBuilder();
                    getToken(id, false, sbContent);
                }
                // Operations whose type is 1 first need a database connection opened on the server
                // for this id.
                if (operate.getType() == 1) {
                    getDbConnect(id);
                }
            }

            content = assembleAndExecute(id, request,response, operate,
                    tableName, query, iData, fields);
            // Login replies are returned raw, because parseLogin checks their code.
            if (request.equalsIgnoreCase(ServerTheme.login.getRequest()))
                return content;

            JSONObject jsonObject = new JSONObject(content);
            int code = jsonObject.getInt("code");
            String message = jsonObject.getString("message");
            // Codes -21 to -29 inclusive mean a token problem. The token is refetched with
            // forceFetch and the request is sent once more, and the retried reply is returned
            // without its code being checked. For example, -25 triggers the retry, while -20 or
            // -30 are returned unchanged.
            if (code <= -21 && code >= -29) { //-21~-29 token相关异常
                //这里强制刷新token
                StringBuilder sbContent = new StringBuilder();
                boolean bVal = getToken(id, true, sbContent);
                if (bVal) {
                    content = assembleAndExecute(id, request, response, operate,
                            tableName, query, iData, fields);
                    return content;
                }
                else
                    throw new Exception(message);
            }

            return content;
        } catch (EngineIOException ioex) {
            Log.i(TAG, ioex.toString());
            if (SOCKET_IO_CONNECT_ECPT_MSG.equalsIgnoreCase(ioex.getMessage()))
                throw new Exception("网络或连接异常.");
            else
                throw ioex;
        } catch (Exception ex) {
            Log.i(TAG, ex.toString());
            if (SOCKET_IO_CONNECT_ECPT_MSG.equalsIgnoreCase(ex.getMessage()))
                throw new Exception("网络或连接异常.");
            else
                throw ex;
        } finally {
            // Runs on success and on failure alike, so a one-shot call never leaves its socket or
            // token behind.
            if (needToRelease) {
                close();
                mAccessToken = "";
            }
        }
    }

    /**
     * Builds the request body that matches the operation; an operation not listed sends iData
     * as-is.
     */
    private String assembleAndExecute(String connectId, String request, String response,
                                      OperateEnum operate, String tableName,
                                      Object query, Object iData, Object fields)
            throws Exception {
        Object body;
        if (operate == OperateEnum.login) {
            body = BodyData.getLoginBody(mUserId);
        } else if (operate == OperateEnum.connect) {
            body = BodyData.getConnectBody(connectId);
        } else if (operate == OperateEnum.query) {
            body = BodyData.getQueryBody(connectId, tableName, query, fields);
        } else if (operate == OperateEnum.insert) {
            body = BodyData.getInsertBody(connectId, tableName, iData);
        } else if (operate == OperateEnum.insertMany) {
            body = BodyData.getInsertManyBody(connectId, tableName, iData);
        }else if (operate == OperateEnum.update) {
            body = BodyData.getUpdateBody(connectId, tableName, query, iData);
        } else if (operate == OperateEnum.delete) {
            body = BodyData.getDeleteBody(connectId, tableName, query);
        } else if (operate == OperateEnum.beginTrans) {
            // All three transaction operations use the same body, so only the request event name
            // tells them apart.
            body = BodyData.getTransBody(connectId);
        } else if (operate == OperateEnum.commitTrans) {
            body = BodyData.getTransBody(connectId);
        } else if (operate == OperateEnum.rollbackTrans) {
            body = BodyData.getTransBody(connectId);
        } else if (operate == OperateEnum.customerSql) {
            body = BodyData.getCustomerSqlBody(connectId, tableName, query);
        } else if (operate == OperateEnum.operateList) {
            body = BodyData.getBatchBody(connectId, iData);
        } else {
            body =  iData;
        }

        // The request always goes over mSocket, whichever socket the caller prepared.
        return execute(connectId, mSocket, request,
                response, body);
    }

    private String execute(String connectId, Socket socket,
                           String request, String response, Object body) throws Exception {

        if (socket == null || !socket.connected())
            throw new Exception("连接已断开，请重新连接.");

        // A null body is sent as an empty string, so both toString and the signature always have
        // text.
        if (body == null)
            body = "";

        // The signature joins the AES-encoded body text, the salt and today's date as yyyy-MM-dd,
        // then takes a 32-character MD5 of the result. The encoded text is used here only for the
        // hash, and the signature changes each calendar day.
        String encryptedData = AESCBC128.getInstance().getAESEncode(body.toString());
        String contentToMd5 = encryptedData + mSalt + getDate();
        String md5 = EncryptMethod.get32MD5(contentToMd5);

        RequestObj requestObj = new RequestObj(mUserId, body);
        requestObj.setSignature(md5);
        requestObj.setAccessToken(mAccessToken);

        // Takes the first argument as the reply text; if there is none, a fixed message is used,
        // and any exception turns into a code 0 JSON. finally always raises the flag and wakes the
        // waiter.
        Emitter.Listener listener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    if (args != null && args.length > 0)
                        mContent = args[0].toString();
                    else
                        mContent = "未知错误.";
                    Thread.sleep(0);
                }catch (Exception ex) {
                    mContent = String.format("{\"code\":%d, \"message\":\"%s\"}", 0, ex.getMessage());
                } finally {
                    mHasReceived = true;
                    synchronized (mAsyncObject) {
                        mAsyncObject.notify();
                    }
                }
            }
        };
        // The listener is registered before the emit, so a fast reply cannot arrive with no
        // listener in place.
        socket.once(response, listener);

        // The flag is reset and a timeout JSON is preset before sending, so a wait that expires
        // returns code 0 with a timeout message.
        mHasReceived = false;
        mContent = String.format("{\"code\":%d, \"message\":\"%s\"}", 0, "连接超时，请重试.");
        // Login requests use a separate envelope from RequestObj; every other request uses the
        // common one.
        if (request.equalsIgnoreCase( ServerTheme.login.getRequest())) {
            String requestBody = requestObj.getLoginRequest();
            socket.emit(request, requestBody);
        } else {
            String requestBody = requestObj.getCommonRequest();
            socket.emit(request, requestBody);
        }

        if (this.mIsDebugMode) {
            // Cuts text longer than 1024 characters to its first 1000.
            LogSys.writeSysLog("Request" + request, (mContent.length() > 1024 ? mContent.substring(0, 1000) : mContent) + "\r\n");
        }

        // Checking the flag under the monitor skips the wait when the reply has already arrived.
        synchronized (mAsyncObject) {
            if (!mHasReceived)
                mAsyncObject.wait(mTimeOut);
        }
        // Removes the listener if it is still attached after a timeout, so a late reply no longer
        // changes mContent.
        socket.off(response, listener);
        if (this.mIsDebugMode) {
            // Cuts text longer than 1014 characters to its first 1000.
            LogSys.writeSysLog(response, mContent.length() > 1014 ? mContent.substring(0, 1000) : mContent);
        }
        return mContent;
    }

    /**
     * Date only, in local time, so the signature's date part changes at local midnight.
     */
    private String getDate(){
        // 获取当前日期
        Date now_date = new Date();
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        return fmt.format(now_date);
    }

    /**
     * Only null and the empty string count; whitespace-only text is treated as a value.
     */
    private boolean isNullOrEmpty(String str) {
        if (str == null)
            return true;
        if (str.equals(""))
            return true;
        else
            return false;
    }

    /**
     * 关闭当前socket连接
     */
    public void close() {
        // off() removes every listener before close, so the resulting disconnect no longer touches
        // the shared flags. Setting the field to null makes the next call build a new socket.
        // Errors are only logged.
        try {
            if (null != mSocket) {
                mSocket.off();
                mSocket.close();
                mSocket = null;
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            Log.i(TAG, ex.toString());
        }
    }
}
