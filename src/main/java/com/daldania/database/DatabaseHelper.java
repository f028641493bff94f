/*
 * Keeps one SQLiteOpenHelper per application context for a local database whose single table,
 * replymould, stores reply templates. getInstance hands out the shared helper, onCreate builds the
 * table on first open, and onUpgrade drops the table and builds it again when DB_VERSION rises.
 */
package com.daldania.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库，保存回复模板（replymould 表，DatabaseManager 按列顺序插入）
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "daldania_doctor.db";
	/**
	 * Raising this makes onUpgrade run on the next open, which drops replymould and every stored
	 * template.
	 */
	private static final int DB_VERSION = 1;

	private static DatabaseHelper instance;
	private final Context appContext;

	private DatabaseHelper(Context appContext) {
		super(appContext, DB_NAME, null, DB_VERSION);
		this.appContext = appContext;
	}

	/**
	 * 每个 Application 一个实例
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.appContext != app) {
			instance = new DatabaseHelper(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS replymould(id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "templateId TEXT, userId TEXT, title TEXT, content TEXT, addTime TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS replymould");
		onCreate(db);
	}
}
