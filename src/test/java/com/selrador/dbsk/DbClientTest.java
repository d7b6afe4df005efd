/*
 * Tests DbClient end to end against a stub server, started once per class as a node child process
 * on a port found by briefly binding a free socket. Helpers build user1 clients, unwrap answers by
 * asserting code 1 and returning data, and seed tables with two rows. Tests cover connecting,
 * login tokens kept in shared preferences, parameterised SQL, insert, query, update, delete,
 * batch, transactions, per-call connections, token reuse, error paths and debug logging. Each test
 * uses its own table name, since a repeated CREATE TABLE would fail on the shared server.
 */
package com.selrador.dbsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.selrador.dbsk.other.SysSPF;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * 通过 stubs/server.js (替代的数据库webappserver) 测试 DbClient 的每项功能
 */
@RunWith(RobolectricTestRunner.class)
public class DbClientTest {
    /**
     * Shared by every test and destroyed after the class.
     */
    private static Process server;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // Merging stderr into stdout means the first line read below can come from either stream.
        // The chosen port reaches the script through PORT.
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true);
        builder.environment().put("PORT", String.valueOf(freePort()));
        server = builder.start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        url = "http://" + line.substring(line.lastIndexOf(' ') + 1);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * Binding port 0 lets the system pick an unused port; the socket is closed on return so the
     * caller can use that number.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Every client logs in as user1 with debug logging off.
     */
    private static DbClient client() throws Exception {
        return new DbClient(context(), url, "user1", false);
    }

    // 断言成功并返回 data
    private static Object data(String content) throws Exception {
        JSONObject answer = new JSONObject(content);
        // The raw content serves as the failure message, showing the whole answer when code is not
        // 1. opt yields null when data is absent.
        assertEquals(content, 1, answer.getInt("code"));
        return answer.opt("data");
    }

    /**
     * Pairs alternate key then value, e.g. row("name", "a", "age", 1) gives {"name":"a","age":1}.
     * Keys must be Strings, and an odd count throws.
     */
    private static JSONObject row(Object... pairs) throws Exception {
        JSONObject row = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2)
            row.put((String) pairs[i], pairs[i + 1]);
        return row;
    }

    // 建表并插入 a(1), b(2)
    private static String connectWithTable(DbClient db, String table) throws Exception {
        // Returns the id so that callers keep using the connection the table was made on.
        String id = db.getConnector();
        data(db.executeSql(id, "CREATE TABLE " + table + " (name TEXT, age INTEGER)", null));
        data(db.insertMany(id, table, new JSONArray().put(row("name", "a", "age", 1)).put(row("name", "b", "age", 2))));
        return id;
    }

    /**
     * Empty condition and field arguments fetch every row.
     */
    private static JSONArray all(DbClient db, String id, String table) throws Exception {
        return (JSONArray) data(db.query(id, table, "", ""));
    }

    @Test
    public void getConnectorConnectsAndCloses() throws Exception {
        DbClient db = client();
        String id = db.getConnector();
        assertTrue(db.isConnected());
        // getConnector also records the id as the client's current one.
        assertEquals(id, db.getConnectId());
        db.close();
        assertFalse(db.isConnected());
    }

    @Test
    public void loginKeepsToken() throws Exception {
        DbClient db = client();
        SysSPF spf = new SysSPF(context());
        // login() without an id stores a non-empty token under TOKEN_VALUE.
        assertTrue(db.login());
        String token = spf.getItemStrValue("TOKEN_VALUE", "");
        assertFalse(token.isEmpty());
        // A second login on an open connection replaces the token, and TOKEN_SN holds the
        // constructor's user name.
        assertTrue(db.login(db.getConnector()));
        assertNotEquals(token, spf.getItemStrValue("TOKEN_VALUE", ""));
        assertEquals("user1", spf.getItemStrValue("TOKEN_SN", ""));
        db.close();
    }

    @Test
    public void executeSqlWithParams() throws Exception {
        DbClient db = client();
        String id = db.getConnector();
        data(db.executeSql(id, "CREATE TABLE sql_t (name TEXT, age INTEGER)", null));
        // A data value of 1 counts the single row written.
        assertEquals(1, data(db.executeSql(id, "INSERT INTO sql_t VALUES (?, ?)", new JSONArray().put("a").put(1))));
        data(db.executeSql(id, "INSERT INTO sql_t VALUES (?, ?)", new JSONArray().put("b").put(2)));
        // Parameters bind in array order to the ? marks, and a SELECT's data is an array of row
        // objects.
        JSONArray rows = (JSONArray) data(db.executeSql(id, "SELECT name FROM sql_t WHERE age = ?", new JSONArray().put(2)));
        assertEquals(1, rows.length());
        assertEquals("b", rows.getJSONObject(0).getString("name"));
        db.close();
    }

    @Test
    public void insertThenQueryWithConditionAndFields() throws Exception {
        DbClient db = client();
        String id = db.getConnector();
        data(db.executeSql(id, "CREATE TABLE query_t (name TEXT, age INTEGER)", null));
        assertEquals(1, data(db.insert(id, "query_t", row("name", "a", "age", 1))));
        data(db.insert(id, "query_t", row("name", "b", "age", 2)));
        // The condition matches name b and the fields array keeps only age, so the one row has
        // exactly one key.
        JSONArray rows = (JSONArray) data(db.query(id, "query_t", row("name", "b"), new JSONArray().put("age")));
        assertEquals(1, rows.length());
        assertEquals(1, rows.getJSONObject(0).length());
        assertEquals(2, rows.getJSONObject(0).getInt("age"));
        db.close();
    }

    @Test
    public void insertManyAddsEachRow() throws Exception {
        DbClient db = client();
        String id = db.getConnector();
        data(db.executeSql(id, "CREATE TABLE many_t (name TEXT, age INTEGER)", null));
        // Rows may omit columns (age here); the data counts both inserted rows.
        assertEquals(2, data(db.insertMany(id, "many_t", new JSONArray().put(row("name", "a")).put(row("name", "b")))));
        assertEquals(2, all(db, id, "many_t").length());
        db.close();
    }

    @Test
    public void updateChangesOnlyMatchingRow() throws Exception {
        DbClient db = client();
        String id = connectWithTable(db, "update_t");
        // The match condition comes before the new values, so only a's age becomes 10.
        assertEquals(1, data(db.update(id, "update_t", row("name", "a"), row("age", 10))));
        JSONArray rows = all(db, id, "update_t");
        // These index checks rely on rows returning in insertion order: a, then b.
        assertEquals(10, rows.getJSONObject(0).getInt("age"));
        assertEquals(2, rows.getJSONObject(1).getInt("age"));
        db.close();
    }

    @Test
    public void deleteRemovesOnlyMatchingRow() throws Exception {
        DbClient db = client();
        String id = connectWithTable(db, "delete_t");
        assertEquals(1, data(db.delete(id, "delete_t", row("name", "a"))));
        JSONArray rows = all(db, id, "delete_t");
        assertEquals(1, rows.length());
        assertEquals("b", rows.getJSONObject(0).getString("name"));
        db.close();
    }

    @Test
    public void batchAppliesEveryOperation() throws Exception {
        DbClient db = client();
        String id = connectWithTable(db, "batch_t");
        // Each entry gives operate and tableName, plus dataContent for insert or query for delete.
        // Inserting c and deleting a leaves b, then c.
        JSONArray list = new JSONArray()
                .put(row("operate", "insert", "tableName", "batch_t", "dataContent", row("name", "c", "age", 3)))
                .put(row("operate", "delete", "tableName", "batch_t", "query", row("name", "a")));
        data(db.batch(id, list));
        JSONArray rows = all(db, id, "batch_t");
        assertEquals(2, rows.length());
        assertEquals("b", rows.getJSONObject(0).getString("name"));
        assertEquals("c", rows.getJSONObject(1).getString("name"));
        db.close();
    }

    @Test
    public void rollbackDropsAndCommitKeeps() throws Exception {
        DbClient db = client();
        String id = db.getConnector();
        data(db.executeSql(id, "CREATE TABLE trans_t (name TEXT)", null));
        data(db.beginTrans(id));
        data(db.insert(id, "trans_t", row("name", "a")));
        // Rollback discards the insert made since beginTrans, leaving 0 rows; the commit below
        // keeps its insert, leaving 1.
        data(db.rollbackTrans(id));
        assertEquals(0, all(db, id, "trans_t").length());
        data(db.beginTrans(id));
        data(db.insert(id, "trans_t", row("name", "b")));
        data(db.commitTrans(id));
        assertEquals(1, all(db, id, "trans_t").length());
        db.close();
    }

    @Test
    public void callWithoutConnectIdOpensAndClosesItsOwnSocket() throws Exception {
        DbClient db = client();
        // Without a connect id, each call opens and closes its own connection, yet the table
        // persists between calls.
        data(db.executeSql("CREATE TABLE own_t (name TEXT)", null));
        data(db.insert("own_t", row("name", "a")));
        JSONArray rows = (JSONArray) data(db.query("own_t", "", ""));
        assertEquals("a", rows.getJSONObject(0).getString("name"));
        assertFalse(db.isConnected());
    }

    @Test
    public void staleTokenIsRefreshed() throws Exception {
        DbClient db = client();
        SysSPF spf = new SysSPF(context());
        spf.setItemStrValue("TOKEN_SN", "user1");
        // The current timestamp makes the stored token look fresh for user1, so a changed value
        // shows that an unaccepted token was replaced.
        spf.setItemStrValue("TOKEN_TIME", db.getDateTimeStr1());
        spf.setItemStrValue("TOKEN_VALUE", "stale");
        data(db.executeSql("SELECT 1 AS one", null));
        assertNotEquals("stale", spf.getItemStrValue("TOKEN_VALUE", ""));
    }

    @Test
    public void storedTokenReusedOnlyWhenFreshAndSameUser() throws Exception {
        DbClient db = client();
        SysSPF spf = new SysSPF(context());
        db.login();
        String token = spf.getItemStrValue("TOKEN_VALUE", "");
        // A fresh token for the same user survives a reconnect unchanged.
        db.getConnector();
        db.close();
        assertEquals(token, spf.getItemStrValue("TOKEN_VALUE", ""));
        // A timestamp far in the past marks the stored token as expired, forcing a new one.
        spf.setItemStrValue("TOKEN_TIME", "2000-01-01 01:01:00");
        db.getConnector();
        db.close();
        assertNotEquals(token, spf.getItemStrValue("TOKEN_VALUE", ""));
        token = spf.getItemStrValue("TOKEN_VALUE", "");
        // A different stored user also forces a new token.
        spf.setItemStrValue("TOKEN_SN", "user2");
        db.getConnector();
        db.close();
        assertNotEquals(token, spf.getItemStrValue("TOKEN_VALUE", ""));
    }

    @Test
    public void errorPaths() throws Exception {
        // An empty url or an empty user name must make the constructor throw.
        for (String[] args : new String[][] {{"", "user1"}, {url, ""}}) {
            try {
                new DbClient(context(), args[0], args[1], false);
                fail("空参数应抛出异常");
            } catch (Exception expected) {
            }
        }
        try {
            // A port freed just before the call has no listener, so connecting throws with this
            // fixed message.
            new DbClient(context(), "http://127.0.0.1:" + freePort(), "user1", false).getConnector();
            fail("无服务时应抛出异常");
        } catch (Exception ex) {
            assertEquals("无法连接到远程服务，请检查服务端是否正常开启.", ex.getMessage());
        }
        DbClient db = client();
        // Database errors come back as code 0 carrying the database's message, not as exceptions.
        JSONObject answer = new JSONObject(db.executeSql(db.getConnector(), "SELECT * FROM no_such_t", null));
        assertEquals(0, answer.getInt("code"));
        assertEquals("no such table: no_such_t", answer.getString("message"));
        // 超时请求的迟到应答不能成为下一个请求的结果
        String id = connectWithTable(db, "late_t");
        db.setTimeOut(100);
        // Counting to a million under a 100 ms limit makes this call time out, returning a message
        // instead of throwing.
        answer = new JSONObject(db.executeSql(id, "WITH RECURSIVE c(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM c WHERE x < 1000000) SELECT count(*) AS n FROM c", null));
        assertEquals("连接超时，请重试.", answer.getString("message"));
        db.setTimeOut(30000);
        // Getting the 2 seeded rows proves this answer belongs to this query, since the late reply
        // would be a one-row count.
        assertEquals(2, all(db, id, "late_t").length());
        db.close();
    }

    @Test
    public void debugModeLogsResponse() throws Exception {
        DbClient db = new DbClient(context(), url, "user1", true);
        String content = db.executeSql(db.getConnector(), "SELECT 1 AS one", null);
        db.close();
        boolean logged = false;
        // With debug on, responses are logged under this tag; the check passes if any message
        // equals the returned content.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("db/executeSqlWithCon/response"))
            logged |= item.msg.equals(content);
        assertTrue(logged);
    }
}
