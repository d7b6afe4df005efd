/*
 * Runs one DbClient session against a running stub server. It connects, creates the person table
 * if it is absent, inserts two rows in one call and queries them back with empty condition and
 * field arguments. It then closes the connection, printing each raw response along the way.
 */
package com.selrador.dbsk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 示例: 先启动 node stubs/server.js, 再运行 mvn -q test -Dtest=DbClientExample (-Ddbsk.url=... 改变地址)
 */
@RunWith(RobolectricTestRunner.class)
public class DbClientExample {
    @Test
    public void run() throws Exception {
        // The dbsk.url system property overrides this local default address.
        String url = System.getProperty("dbsk.url", "http://127.0.0.1:3000");
        DbClient db = new DbClient(RuntimeEnvironment.getApplication(), url, "example", false);
        String connectId = db.getConnector();
        System.out.println(db.executeSql(connectId, "CREATE TABLE IF NOT EXISTS person (name TEXT, age INTEGER)", null));
        JSONArray rows = new JSONArray()
                .put(new JSONObject().put("name", "张三").put("age", 30))
                .put(new JSONObject().put("name", "李四").put("age", 25));
        System.out.println(db.insertMany(connectId, "person", rows));
        System.out.println(db.query(connectId, "person", "", ""));
        db.close();
    }
}
