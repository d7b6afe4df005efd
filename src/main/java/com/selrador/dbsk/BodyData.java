/*
 * Builds the JSON request bodies, one static method per operation, each returning a new org.json
 * JSONObject typed as Object. Every body except the login one carries the connection id under
 * "id". Table operations add an "operate" name taken from OperateEnum plus the table name, and
 * attach an optional query or field list only when it is non-null. The methods share no state, so
 * they can be called in any order.
 */
package com.selrador.dbsk;

import org.json.JSONObject;

/**
 * 接口Body数据构造器
 */
public class BodyData {
	/**
	 * 构造Connect接口的Body
	 */
	public static Object getConnectBody(String connectId) throws Exception {
		JSONObject jsonMain = new JSONObject();
		jsonMain.put("id", connectId);
		return jsonMain;
	}
	
	/**
	 * 构造Login接口的Body
	 */
	public static Object getLoginBody(String userId) throws Exception {
		JSONObject jsonMain = new JSONObject();
		// The key comes from DbClient.USERID rather than a literal, so the login body follows
		// whatever that constant holds.
		jsonMain.put(DbClient.USERID, userId);
		return jsonMain;
	}

	/**
	 * 构造Query接口的Body
	 */
	public static Object getQueryBody(String connectId, String tableName, Object query, Object fields) throws Exception {
		JSONObject jsonMain = new JSONObject();
		jsonMain.put("id", connectId);
		// The operate value is the enum constant's name, so renaming a constant in OperateEnum
		// changes what is sent.
		jsonMain.put("operate", OperateEnum.query.name());
		jsonMain.put("tableName", tableName);
		if (query != null) {
			jsonMain.put("query", query);
		}
		if (fields != null) {
			jsonMain.put("fields", fields);
		}
		// Query bodies always carry a dataContent key, set to an empty string, even though a query
		// supplies no data.
		jsonMain.put("dataContent", "");
		return jsonMain;
	}

	/**
	 * 构造Insert接口的Body
	 */
	public static Object getInsertBody(String connectId, String tableName, Object dataContent) throws Exception {
		JSONObject jsonMain = new JSONObject();
		jsonMain.put("id", connectId);
		jsonMain.put("operate", OperateEnum.insert.name());
		jsonMain.put("tableName", tableName);
		jsonMain.put("dataContent", dataContent);
		return jsonMain;
	}
	
	/**
	 * 构造InsertMany接口的Body
	 */
	public static Object getInsertManyBody(String connectId, String tableName, Object dataContent) throws Exception {
		JSONObject jsonMain = new JSONObject();
		jsonMain.put("id", connectId);
		jsonMain.put("operate", OperateEnum.insertMany.name());
		jsonMain.put("tableName", tableName);
		jsonMain.put("dataContent", dataContent);
		return jsonMain;
	}
	
	/**
	 * 构造Batch接口的Body
	 */
	public static Object getBatchBody(String connectId, Object dataContent) throws Exception {
		JSONObject jsonMain = new JSONObject();
		jsonMain.put("id", connectId);
		// A batch body has no operate or tableName. The caller's dataContent is sent as-is under
		// operateList.
		jsonMain.put("operateList", dataContent);
		return jsonMain;
	}
	
	/**
	 * 构造Update接口的Body
	 */
	public static Object getUpdateBody(String connectId, String tableName, Object query, Object dataContent) throws Exception {
		JSONObject jsonMain = new JSONObject();
		jsonMain.put("id", connectId);
		jsonMain.put("operate", OperateEnum.update.name());
		jsonMain.put("tableName", tableName);
		if (query != null) {
			jsonMain.put("query", query);
		}
		jsonMain.put("dataContent", dataContent);
		return jsonMain;
	}
	
	/**
	 * 构造Delete接口的Body
	 */
	public static Object getDeleteBody(String connectId, String tableName, Object query) throws Exception {
		JSONObject jsonMain = new JSONObject();
		jsonMain.put("id", connectId);
		jsonMain.put("operate", OperateEnum.delete.name());
		jsonMain.put("tableName", tableName);
		if (query != null) {
			jsonMain.put("query", query);
		}
		return jsonMain;
	}
	
	/**
	 * 构造CustomerSql接口的Body
	 */
	public static Object getCustomerSqlBody(String connectId, String sql, Object params) throws Exception {
		JSONObject jsonMain = new JSONObject();
		jsonMain.put("id", connectId);
		jsonMain.put("sql", sql);
		// Unlike query, params is not null-checked before it is put.
		jsonMain.put("params", params);
		return jsonMain;
	}
	
	/**
	 * 构造Trans接口的Body
	 */
	public static Object getTransBody(String connectId) throws Exception {
		JSONObject jsonMain = new JSONObject();
		// Identical in shape to the connect body: only the connection id.
		jsonMain.put("id", connectId);
		return jsonMain;
	}
}
