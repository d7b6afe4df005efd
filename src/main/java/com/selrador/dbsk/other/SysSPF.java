/*
 * Reads and writes string values by key in one private SharedPreferences file.
 */
package com.selrador.dbsk.other;

import android.content.Context;
import android.content.SharedPreferences;

//本地存储
public class SysSPF {
	private static final String SPF_NAME = "dbsk_spf";
	private SharedPreferences mSpf;

	public SysSPF(Context context) {
		mSpf = context.getSharedPreferences(SPF_NAME, Context.MODE_PRIVATE);
	}

	public String getItemStrValue(String key, String defaultValue) {
		return mSpf.getString(key, defaultValue);
	}

	public void setItemStrValue(String key, String value) {
		// commit() saves synchronously, so the value is persisted before this method returns.
		mSpf.edit().putString(key, value).commit();
	}
}
